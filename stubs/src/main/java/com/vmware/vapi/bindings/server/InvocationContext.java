// Stand-in for the vAPI server type com.vmware.vapi.bindings.server.InvocationContext (written from this project's calls).
package com.vmware.vapi.bindings.server;

public class InvocationContext {
}

// Stand-in for the vAPI std error com.vmware.vapi.std.errors.Unsupported (written from this project's calls).
package com.vmware.vapi.std.errors;

public class Unsupported extends Error {
   private static final long serialVersionUID = 1L;
}

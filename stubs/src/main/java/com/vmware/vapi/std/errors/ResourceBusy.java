// Stand-in for the vAPI std error com.vmware.vapi.std.errors.ResourceBusy (written from this project's calls).
package com.vmware.vapi.std.errors;

public class ResourceBusy extends Error {
   private static final long serialVersionUID = 1L;
}

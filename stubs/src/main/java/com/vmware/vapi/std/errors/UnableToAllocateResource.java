// Stand-in for the vAPI std error com.vmware.vapi.std.errors.UnableToAllocateResource (written from this project's calls).
package com.vmware.vapi.std.errors;

public class UnableToAllocateResource extends Error {
   private static final long serialVersionUID = 1L;
}

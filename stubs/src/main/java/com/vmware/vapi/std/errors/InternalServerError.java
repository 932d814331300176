// Stand-in for the vAPI std error com.vmware.vapi.std.errors.InternalServerError (written from this project's calls).
package com.vmware.vapi.std.errors;

public class InternalServerError extends Error {
   private static final long serialVersionUID = 1L;
}

// Stand-in for the vAPI binding structure com.vmware.transfer.TransferError (written from this project's calls).
package com.vmware.transfer;

import com.vmware.vapi.bindings.StructBase;

public class TransferError extends StructBase {
   public String getMessage() { return (String) _get("message"); }
   public void setMessage(String message) { _set("message", message); }
}

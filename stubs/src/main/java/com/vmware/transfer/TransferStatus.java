// Stand-in for the vAPI binding enumeration com.vmware.transfer.TransferStatus (written from this project's calls).
package com.vmware.transfer;

import com.vmware.vapi.bindings.ApiEnumeration;

// Values are ordered from the least to the most settled state: an ERROR source outranks the others.
public final class TransferStatus extends ApiEnumeration<TransferStatus> {
   public enum Values { ERROR, WAITING, TRANSFERRING, DONE, _UNKNOWN }

   public static final TransferStatus ERROR = new TransferStatus("ERROR");
   public static final TransferStatus WAITING = new TransferStatus("WAITING");
   public static final TransferStatus TRANSFERRING = new TransferStatus("TRANSFERRING");
   public static final TransferStatus DONE = new TransferStatus("DONE");

   private TransferStatus(String name) { super(name); }

   public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }

   public static TransferStatus valueOf(String name) { return _lookup(TransferStatus.class, name); }
}

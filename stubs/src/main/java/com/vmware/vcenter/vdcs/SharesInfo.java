// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.SharesInfo (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;

public class SharesInfo extends StructBase {
   public SharesInfo.SharesLevel getLevel() { return (SharesInfo.SharesLevel) _get("level"); }
   public void setLevel(SharesInfo.SharesLevel level) { _set("level", level); }
   public Long getShares() { return (Long) _get("shares"); }
   public void setShares(Long shares) { _set("shares", shares); }
   public static final class SharesLevel extends ApiEnumeration<SharesLevel> {
      public enum Values { CUSTOM, HIGH, LOW, NORMAL, _UNKNOWN }
      public static final SharesLevel CUSTOM = new SharesLevel("CUSTOM");
      public static final SharesLevel HIGH = new SharesLevel("HIGH");
      public static final SharesLevel LOW = new SharesLevel("LOW");
      public static final SharesLevel NORMAL = new SharesLevel("NORMAL");
      private SharesLevel(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static SharesLevel valueOf(String name) { return _lookup(SharesLevel.class, name); }
   }
}

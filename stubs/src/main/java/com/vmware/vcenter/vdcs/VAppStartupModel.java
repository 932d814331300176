// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.VAppStartupModel (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;

public class VAppStartupModel extends StructBase {
   public VAppStartupModel.StartAction getStartAction() { return (VAppStartupModel.StartAction) _get("start_action"); }
   public void setStartAction(VAppStartupModel.StartAction startAction) { _set("start_action", startAction); }
   public Long getStartDelaySeconds() { return (Long) _get("start_delay_seconds"); }
   public void setStartDelaySeconds(Long startDelaySeconds) { _set("start_delay_seconds", startDelaySeconds); }
   public Long getStartOrder() { return (Long) _get("start_order"); }
   public void setStartOrder(Long startOrder) { _set("start_order", startOrder); }
   public VAppStartupModel.StopAction getStopAction() { return (VAppStartupModel.StopAction) _get("stop_action"); }
   public void setStopAction(VAppStartupModel.StopAction stopAction) { _set("stop_action", stopAction); }
   public Long getStopDelaySeconds() { return (Long) _get("stop_delay_seconds"); }
   public void setStopDelaySeconds(Long stopDelaySeconds) { _set("stop_delay_seconds", stopDelaySeconds); }
   public Boolean getWaitingForGuest() { return (Boolean) _get("waiting_for_guest"); }
   public void setWaitingForGuest(Boolean waitingForGuest) { _set("waiting_for_guest", waitingForGuest); }
   public static final class StartAction extends ApiEnumeration<StartAction> {
      public enum Values { NONE, POWER_ON, _UNKNOWN }
      public static final StartAction NONE = new StartAction("NONE");
      public static final StartAction POWER_ON = new StartAction("POWER_ON");
      private StartAction(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static StartAction valueOf(String name) { return _lookup(StartAction.class, name); }
   }
   public static final class StopAction extends ApiEnumeration<StopAction> {
      public enum Values { GUEST_SHUTDOWN, NONE, POWER_OFF, SUSPEND, _UNKNOWN }
      public static final StopAction GUEST_SHUTDOWN = new StopAction("GUEST_SHUTDOWN");
      public static final StopAction NONE = new StopAction("NONE");
      public static final StopAction POWER_OFF = new StopAction("POWER_OFF");
      public static final StopAction SUSPEND = new StopAction("SUSPEND");
      private StopAction(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static StopAction valueOf(String name) { return _lookup(StopAction.class, name); }
   }
}

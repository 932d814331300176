// Stand-in for the vAPI binding types holder com.vmware.vcenter.ovf.ProbeImportSessionTypes (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;
import java.util.List;

/**
 * Info here is set-only: errors, files, information, state and warnings have setters but no
 * getters, unlike the real structure.
 */
public class ProbeImportSessionTypes {
   public static class Info extends StructBase {
      public void setErrors(List<OvfError> errors) { _set("errors", errors); }
      public void setFiles(List<OvfFileInfo> files) { _set("files", files); }
      public void setInformation(List<OvfInfo> information) { _set("information", information); }
      public void setState(ProbeImportSessionTypes.State state) { _set("state", state); }
      public void setWarnings(List<OvfWarning> warnings) { _set("warnings", warnings); }
   }
   public static final class State extends ApiEnumeration<State> {
      public enum Values { PROBE_IMPORT_ERROR, PROBE_IMPORT_MSG_BUNDLES_TRANSFER, PROBE_IMPORT_OVF_TRANSFER, PROBE_IMPORT_SELECTING_OVF_PARAMS, _UNKNOWN }
      public static final State PROBE_IMPORT_ERROR = new State("PROBE_IMPORT_ERROR");
      public static final State PROBE_IMPORT_MSG_BUNDLES_TRANSFER = new State("PROBE_IMPORT_MSG_BUNDLES_TRANSFER");
      public static final State PROBE_IMPORT_OVF_TRANSFER = new State("PROBE_IMPORT_OVF_TRANSFER");
      public static final State PROBE_IMPORT_SELECTING_OVF_PARAMS = new State("PROBE_IMPORT_SELECTING_OVF_PARAMS");
      private State(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static State valueOf(String name) { return _lookup(State.class, name); }
   }
}

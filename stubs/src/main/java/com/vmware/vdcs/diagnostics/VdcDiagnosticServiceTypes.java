// Stand-in for the vAPI binding types holder com.vmware.vdcs.diagnostics.VdcDiagnosticServiceTypes (written from this project's calls).
package com.vmware.vdcs.diagnostics;

import com.vmware.vapi.bindings.StructBase;
import com.vmware.vapi.std.errors.Error;

public class VdcDiagnosticServiceTypes {
   public static class TestDescription extends StructBase {
      public void setDescription(String description) { _set("description", description); }
      public void setKey(String key) { _set("key", key); }
   }
   public static class TestResult extends StructBase {
      public void setError(Error error) { _set("error", error); }
      public void setMsg(String msg) { _set("msg", msg); }
      public void setSuccess(Boolean success) { _set("success", success); }
   }
}

// Stand-in for the vAPI binding structure com.vmware.vdcs.diagnostics.model.SampledValue (written from this project's calls).
package com.vmware.vdcs.diagnostics.model;

import com.vmware.vapi.bindings.StructBase;

public class SampledValue extends StructBase {
}

// Stand-in for the vCDE diagnostics component types com.vmware.vsphere.vcde.diagnostics.ComponentType (written from this project's calls).
package com.vmware.vsphere.vcde.diagnostics;

public enum ComponentType {
   API_CALL_PROFILE,
   BACKGROUND_JOBS
}

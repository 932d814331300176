// Stand-in for the vCDE diagnostics unit com.vmware.vsphere.vcde.diagnostics.Unit (written from this project's calls).
package com.vmware.vsphere.vcde.diagnostics;

public enum Unit {
   COUNTER
}

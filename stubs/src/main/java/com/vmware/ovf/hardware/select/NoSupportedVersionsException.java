// Stand-in for the OVF library's checked com.vmware.ovf.hardware.select.NoSupportedVersionsException.
package com.vmware.ovf.hardware.select;

import java.util.Collection;

import com.vmware.ovf.OvfError;
import com.vmware.ovf.OvfIssue;
import com.vmware.ovf.OvfMessage;

public class NoSupportedVersionsException extends Exception {
   private static final long serialVersionUID = 1L;
   private final Collection<String> versions;

   public NoSupportedVersionsException(Collection<String> versions) {
      super("None of the hardware versions " + versions + " is supported");
      this.versions = versions;
   }

   public Collection<String> getVersions() {
      return versions;
   }

   public OvfIssue getAsOvfIssue() {
      return new OvfIssue(OvfError.VALIDATION_ERROR, OvfMessage.NO_SUPPORTED_VERSIONS, versions);
   }
}

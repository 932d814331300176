// Stand-in for the vCDE interface com.vmware.vsphere.vcde.scm.ScmConfigDefinition (written from this project's calls).
package com.vmware.vsphere.vcde.scm;

import com.vmware.vim.binding.sca.configuration.ConfigurationDefinition;

/** The definition of a service's configuration properties, and a check of the values set. */
public interface ScmConfigDefinition {
   ConfigurationDefinition getDefintion();

   boolean validate(String key, Object value);
}

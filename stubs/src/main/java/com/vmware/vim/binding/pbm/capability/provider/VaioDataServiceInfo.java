// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.pbm.capability.provider.VaioDataServiceInfo (written from this project's calls).
package com.vmware.vim.binding.pbm.capability.provider;

public interface VaioDataServiceInfo extends LineOfServiceInfo { }

// Stand-in for the vSphere binding enum com.vmware.vim.binding.pbm.profile.ResourceTypeEnum (written from this project's calls).
package com.vmware.vim.binding.pbm.profile;

public enum ResourceTypeEnum { STORAGE }

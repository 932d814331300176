/*
 * Pairs a VM's vSphere configuration with its storage profile configuration so both travel
 * together as one serializable value; both references are final and set once in the constructor.
 */
package com.vmware.vdcs.vm;

import com.vmware.vdcs.storagefabric.api.ProfileConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigInfo;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Stores a Policy based Virtual Machine info which include ConfigInfo and ProfileConfigInfo.
 *
 */
public class PolicyBasedVmInfo implements Serializable {
   /**
    * Default serialVersionUID
    */
   private static final long serialVersionUID = 1L;

   private final ConfigInfo configInfo;
   private final ProfileConfigInfo profileConfigInfo;

   public PolicyBasedVmInfo(final ConfigInfo configInfo, final ProfileConfigInfo profileConfigInfo) {
      this.configInfo = configInfo;
      this.profileConfigInfo = profileConfigInfo;
   }

   public ProfileConfigInfo getProfileConfigInfo() {
      return this.profileConfigInfo;
   }

   public ConfigInfo getConfigInfo() {
      return this.configInfo;
   }

   @Override
   public String toString() {
      // Uses the commons-lang default style, which gives the class name and identity hash followed
      // by both fields in brackets.
      return new ToStringBuilder(this)
            .append("configInfo", this.configInfo)
            .append("profileConfigInfo", this.profileConfigInfo)
            .toString();
   }
}

package com.vmware.ovfs;

import com.vmware.vcenter.ovf.CapabilityTypes;

/**
 * Interface for OVF capability manager which provide calling user capability based on user
 * operation.
 *
 */
public interface OvfCapabilityManager {

   /**
    * Fetch capability information based on user authorization case.
    *
    * @param operation
    *           user operation case that will be passed to get all the capability information
    * @return CapabilityInfo which provides all the corresponding capability information
    */
   public CapabilityTypes.CapabilityInfo get(final String operation);

}

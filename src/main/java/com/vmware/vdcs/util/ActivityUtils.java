/*
 * Static factories for new identifiers: handles and entity ids both come from IdUtils.
 */
package com.vmware.vdcs.util;

import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.UUID;

public class ActivityUtils {
   public static URI newHandle() {
      return IdUtils.createNoSchemeURI();
   }

   public static URI newEntityId() {
      return IdUtils.createNoSchemeURI();
   }

   /**
    * Client tokens are random UUID strings.
    */
   public static String newClientToken() {
      return UUID.randomUUID().toString();
   }
}

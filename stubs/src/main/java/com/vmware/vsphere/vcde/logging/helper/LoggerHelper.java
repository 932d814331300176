// Stand-in for the vCDE logger factory com.vmware.vsphere.vcde.logging.helper.LoggerHelper (written from this project's calls).
package com.vmware.vsphere.vcde.logging.helper;

import com.vmware.vsphere.vcde.logging.Logger;

public class LoggerHelper {

   public static Logger getLogger(Class<?> clazz) {
      return new Logger(clazz.getName());
   }

   public static Logger getLogger(String name) {
      return new Logger(name);
   }
}

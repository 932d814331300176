// Stand-in for the activity toolkit logger factory com.vmware.vcloud.activity.logging.helper.LoggerHelper (written from this project's calls).
package com.vmware.vcloud.activity.logging.helper;

import com.vmware.vcloud.activity.logging.Logger;

public class LoggerHelper {

   public static Logger getLogger(Class<?> clazz) {
      return new Logger(clazz.getName());
   }

   public static Logger getLogger(String name) {
      return new Logger(name);
   }
}

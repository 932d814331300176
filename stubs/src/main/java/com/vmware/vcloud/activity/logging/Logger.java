// Stand-in for the activity toolkit logger com.vmware.vcloud.activity.logging.Logger (written from this project's calls).
package com.vmware.vcloud.activity.logging;

public class Logger extends com.vmware.vsphere.vcde.logging.Logger {

   public Logger(String name) {
      super(name);
   }
}

// Stand-in for the OVF library's com.vmware.ovf.Constants (written from this project's calls).
package com.vmware.ovf;

import javax.xml.namespace.QName;

import com.vmware.ovf.impl.XNode;

public final class Constants {
   public static final QName RASD_HOST_RESOURCE = new QName(XNode.RASD, "HostResource", "rasd");

   private Constants() {
   }
}

// Stand-in for the OVF library's com.vmware.ovf.handler.properties.OvfPassword (a password property type).
package com.vmware.ovf.handler.properties;

public class OvfPassword extends OvfType<String> {
   private static final long serialVersionUID = 1L;

   public OvfPassword() {
      super("password");
   }
}

// Stand-in for the OVF library's com.vmware.ovf.hardware.builder.ConnectedAwareBuilder (written from this project's calls).
package com.vmware.ovf.hardware.builder;

public interface ConnectedAwareBuilder {
   void setStartConnected(boolean startConnected);
}

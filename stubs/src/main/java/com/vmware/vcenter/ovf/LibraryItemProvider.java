// Stand-in for the vAPI binding provider interface com.vmware.vcenter.ovf.LibraryItemProvider (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.server.AsyncContext;

public interface LibraryItemProvider {
   void deploy(String clientToken, String ovfLibraryItemId, LibraryItemTypes.DeploymentTarget target, LibraryItemTypes.ResourcePoolDeploymentSpec deploymentSpec, AsyncContext<LibraryItemTypes.DeploymentResult> asyncContext);
   void filter(String ovfLibraryItemId, LibraryItemTypes.DeploymentTarget target, AsyncContext<LibraryItemTypes.OvfSummary> asyncContext);
   void create(String clientToken, LibraryItemTypes.DeployableIdentity source, LibraryItemTypes.CreateTarget target, LibraryItemTypes.CreateSpec createSpec, AsyncContext<LibraryItemTypes.CreateResult> asyncContext);
}

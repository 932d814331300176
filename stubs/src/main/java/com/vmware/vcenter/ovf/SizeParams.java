// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.SizeParams (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.StructBase;

/**
 * All fields here are set-only, whereas the real structure has a getter for each.
 */
public class SizeParams extends StructBase {
   public void setApproximateDownloadSize(Long approximateDownloadSize) { _set("approximate_download_size", approximateDownloadSize); }
   public void setApproximateFlatDeploymentSize(Long approximateFlatDeploymentSize) { _set("approximate_flat_deployment_size", approximateFlatDeploymentSize); }
   public void setApproximateSparseDeploymentSize(Long approximateSparseDeploymentSize) { _set("approximate_sparse_deployment_size", approximateSparseDeploymentSize); }
   public void setType(String type) { _set("type", type); }
   public void setVariableDiskSize(Boolean variableDiskSize) { _set("variable_disk_size", variableDiskSize); }
}

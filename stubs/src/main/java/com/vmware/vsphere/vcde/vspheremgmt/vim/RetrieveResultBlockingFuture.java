// Stand-in for com.vmware.vsphere.vcde.vspheremgmt.vim.RetrieveResultBlockingFuture (written from this project's calls).
package com.vmware.vsphere.vcde.vspheremgmt.vim;

import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveResult;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

/**
 * The future of a PropertyCollector.retrievePropertiesEx call. The result (null when no object
 * matched) comes in one piece: the stand-in property collector does not page its results.
 */
public class RetrieveResultBlockingFuture extends BlockingFuture<RetrieveResult> {

   public RetrieveResultBlockingFuture(PropertyCollector propertyCollector) {
   }
}

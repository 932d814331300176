// Stand-in for the stub factories behind VcVimHandle.getSvc().getStubFactory() and friends (the project never names their types).
package com.vmware.vsphere.vcde.vspheremgmt.session;

import com.vmware.vcloud.vlsi.vim.VimServiceInstanceContentAccessor;
import com.vmware.vim.binding.vim.CustomizationSpecManager;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.FileManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.client.Client;

/**
 * Typed stubs of one vCenter: for given objects, and for the managers named in its
 * service-instance content (keys propertyCollector, fileManager, customizationSpecManager).
 */
public class VimStubFactory implements VimServiceInstanceContentAccessor {

   private final VimServiceLocator locator;

   VimStubFactory(VimServiceLocator locator) {
      this.locator = locator;
   }

   @Override
   public Client getClient() {
      return locator;
   }

   public Datacenter getDatacenter(ManagedObjectReference ref) {
      return locator.createStub(Datacenter.class, ref);
   }

   public Datastore getDatastore(ManagedObjectReference ref) {
      return locator.createStub(Datastore.class, ref);
   }

   public EnvironmentBrowser getEnvironmentBrowser(ManagedObjectReference ref) {
      return locator.createStub(EnvironmentBrowser.class, ref);
   }

   public PropertyCollector getPropertyCollector() {
      return service(PropertyCollector.class, "propertyCollector");
   }

   public FileManager getFileManager() {
      return service(FileManager.class, "fileManager");
   }

   public CustomizationSpecManager getCustomizationSpecManager() {
      return service(CustomizationSpecManager.class, "customizationSpecManager");
   }

   private <T> T service(Class<T> type, String contentKey) {
      ManagedObjectReference ref = locator.getServiceInstanceContent()._get(contentKey);
      return locator.createStub(type, ref);
   }
}

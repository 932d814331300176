// Stand-in for the vCenter server: answers the managed-object calls of the project's stubs from the in-memory inventory.
package com.vmware.vcenter.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.vmware.vim.binding.impl.vim.option.OptionValueImpl;
import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.CustomizationSpecItem;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.KeyAnyValue;
import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vim.fault.InvalidDatastorePath;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.NotSupported;
import com.vmware.vsphere.vcde.vspheremgmt.session.VimServiceLocator;

/**
 * Holds the in-memory inventory and the helper objects that act for each vCenter manager. It
 * routes every managed-object call by method name to those helpers, and falls back to a property
 * read for a get call with no arguments.
 */
final class Server extends Endpoint implements VimServiceLocator {

   final Inventory inv = new Inventory();
   final Path dataDir;
   String serverGuid;
   final Data.About about = new Data.About();
   final Data.Content content = new Data.Content();
   final Mo rootFolder;
   final Map<String, CustomizationSpecItem> customizationSpecs = new ConcurrentHashMap<>();
   /** The events logged by the event manager, oldest first. */
   final List<Event> events = new CopyOnWriteArrayList<>();
   final Tasks tasks = new Tasks(this);
   final Leases leases = new Leases(this);
   final Retriever retriever = new Retriever(this);
   final Imports imports = new Imports(this);
   final Exports exports = new Exports(this);
   final EnvBrowser envBrowser = new EnvBrowser(this);
   final Placement placement = new Placement(this);
   final InventoryService inventoryService = new InventoryService();
   final Spbm spbm = new Spbm(this, inventoryService);
   final VService vService = new VService();

   Server(Path dataDir) {
      super("vcenter-stub");
      this.dataDir = dataDir;
      rootFolder = inv.add("Folder", "group-d1", "group-d");
      rootFolder.set("name", "Datacenters");
      rootFolder.set("childEntity", new ManagedObjectReference[0]);
      content.setRootFolder(rootFolder.ref);
      content.setOvfManager(inv.add("OvfManager", "OvfManager", null).ref);
      content.setStorageResourceManager(inv.add("StorageResourceManager", "StorageResourceManager", null).ref);
      content._set("propertyCollector", inv.add("PropertyCollector", "propertyCollector", null).ref);
      content._set("fileManager", inv.add("FileManager", "FileManager", null).ref);
      content._set("customizationSpecManager", inv.add("CustomizationSpecManager", "CustomizationSpecManager", null).ref);
      content.setEventManager(inv.add("EventManager", "EventManager", null).ref);
      content._set("about", about);
   }

   @Override
   public ServiceInstanceContent getServiceInstanceContent() {
      return copy(content);
   }

   @Override
   public AboutInfo getAboutInfo() {
      return copy(about);
   }

   @Override
   public String getUri() {
      return "https://127.0.0.1/sdk";
   }

   @Override
   String typeOf(ManagedObjectReference ref) {
      Mo mo = inv.find(ref);
      return mo == null ? null : mo.type();
   }

   /** One managed-object call: a property read or an operation, as vCenter would answer it. */
   @Override
   Object call(ManagedObjectReference ref, String name, Object[] args) {
      Mo mo = inv.get(ref);
      if ("HttpNfcLease".equals(mo.type())) {
         leases.expire(mo);
      }
      switch (name) {
         case "retrievePropertiesEx":
            return retriever.retrieve((com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec[]) args[0]);
         case "importVApp":
            return imports.importVApp(mo, (com.vmware.vim.binding.vim.ImportSpec) args[0], (ManagedObjectReference) args[1], (ManagedObjectReference) args[2]);
         case "createImportSpec":
            return imports.createImportSpec((String) args[0], (ManagedObjectReference) args[1], (ManagedObjectReference) args[2], (com.vmware.vim.binding.vim.OvfManager.CreateImportSpecParams) args[3]);
         case "progress":
            leases.progress(mo, (Integer) args[0]);
            return null;
         case "complete":
            leases.complete(mo);
            return null;
         case "abort":
            leases.abort(mo, (Exception) args[0]);
            return null;
         case "createSnapshot":
            return exports.createSnapshot(mo, (String) args[0], (String) args[1]);
         case "remove":
            return exports.removeSnapshot(mo, args[1] == null || Boolean.TRUE.equals(args[1]));
         case "exportVm":
         case "exportVApp":
         case "exportSnapshot":
            return exports.exportEntity(mo);
         case "cancel":
            tasks.cancel(mo);
            return null;
         case "copy":
            return tasks.copyFile((ManagedObjectReference) args[0], (String) args[1], (ManagedObjectReference) args[2], (String) args[3], Boolean.TRUE.equals(args[4]));
         case "rename":
            return tasks.rename(mo, (String) args[0]);
         case "queryConfigOptionDescriptor":
            return envBrowser.descriptors(mo);
         case "queryConfigOption":
            return envBrowser.configOption(mo, (String) args[0], (ManagedObjectReference) args[1]);
         case "get":
            return Customization.get(this, (String) args[0]);
         case "xmlToSpecItem":
            return Customization.fromXml((String) args[0]);
         case "checkCustomizationSpec":
            Customization.check(this, mo, (CustomizationSpecItem.Spec) args[0]);
            return null;
         case "customize":
            return Customization.customize(this, mo, (CustomizationSpecItem.Spec) args[0]);
         case "updateVAppConfig":
            imports.updateVAppConfig(mo, (com.vmware.vim.binding.vim.vApp.VAppConfigSpec) args[0]);
            return null;
         case "placeVm":
            return placement.placeVm(mo, (com.vmware.vim.binding.vim.cluster.PlacementSpec) args[0]);
         case "recommendDatastores":
            return placement.recommendDatastores((com.vmware.vim.binding.vim.storageDrs.StoragePlacementSpec) args[0]);
         case "postEvent":
            postEvent((Event) args[0]);
            return null;
         case "cancelRecommendation":
            placement.cancelRecommendation((String[]) args[0]);
            return null;
         default:
      }
      if (name.startsWith("get") && args.length == 0) {
         return copy(mo.get(Character.toLowerCase(name.charAt(3)) + name.substring(4)));
      }
      // A method not routed above throws NotSupported here, where vCenter would carry it out.
      throw new NotSupported(mo.type() + "." + name + " is not supported by this vCenter");
   }

   /** EventManager.postEvent: logs the event with its key and time, and its message if it has none. */
   private void postEvent(Event posted) {
      Event event = copy(posted);
      // Key and chainId are both the event's position in the log. A missing message becomes the
      // event type id followed by key=value arguments, whereas vCenter formats it from its message
      // catalog.
      event._set("key", events.size() + 1);
      event._set("chainId", events.size() + 1);
      event._set("createdTime", System.currentTimeMillis());
      if (event._get("fullFormattedMessage") == null) {
         StringBuilder message = new StringBuilder(String.valueOf((Object) event._get("eventTypeId")));
         for (KeyAnyValue argument : event._get("arguments") == null ? new KeyAnyValue[0] : (KeyAnyValue[]) event._get("arguments")) {
            message.append(' ').append(argument.getKey()).append('=').append(argument.getValue());
         }
         event._set("fullFormattedMessage", message.toString());
      }
      events.add(event);
   }

   /** A deep copy of a value, as a server hands out a serialized copy of its state. */
   @SuppressWarnings("unchecked")
   static <T> T copy(T value) {
      if (!(value instanceof DataObject || value instanceof Object[] || value instanceof ManagedObjectReference)) {
         return value;
      }
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
         }
         try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (T) in.readObject();
         }
      } catch (IOException | ClassNotFoundException e) {
         return value; // holds something of the caller's that cannot be serialized: kept as it is
      }
   }

   /** The local file behind a datastore path "[datastore] folder/file". */
   Path pathOf(String datastorePath) {
      int end = datastorePath == null ? -1 : datastorePath.indexOf(']');
      if (!datastorePath.startsWith("[") || end < 0) {
         throw new InvalidDatastorePath("Invalid datastore path '" + datastorePath + "'");
      }
      String dsName = datastorePath.substring(1, end);
      if (inv.ofType("Datastore").stream().noneMatch(ds -> dsName.equals(ds.name()))) {
         throw new InvalidDatastorePath("Invalid datastore path '" + datastorePath + "'");
      }
      // The file sits under dataDir in a folder named after the datastore, rather than on the
      // datastore's own storage.
      return dataDir.resolve(dsName).resolve(datastorePath.substring(end + 1).trim());
   }

   /** Makes sure the file behind a datastore path exists. */
   void touch(String datastorePath) {
      Path file = pathOf(datastorePath);
      try {
         Files.createDirectories(file.getParent());
         if (!Files.exists(file)) {
            Files.createFile(file);
         }
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   /**
    * Gives a VM its home on a datastore, as vCenter creates it: the folder named after the VM
    * with its .vmx path in files.vmPathName, and an NVRAM file named by extraConfig "nvram".
    */
   void createVmHome(ConfigInfo config, Mo datastore) {
      String dir = config.getName().replace("/", "%2f");
      DataObjectImpl files = new DataObjectImpl();
      files._set("vmPathName", "[" + datastore.name() + "] " + dir + "/" + dir + ".vmx");
      config._set("files", files);
      List<OptionValue> extraConfig = new ArrayList<>(List.of(config.getExtraConfig() == null ? new OptionValue[0] : config.getExtraConfig()));
      if (extraConfig.stream().noneMatch(o -> "nvram".equals(o.getKey()))) {
         OptionValueImpl nvram = new OptionValueImpl();
         nvram.setKey("nvram");
         nvram.setValue(dir + ".nvram");
         extraConfig.add(nvram);
      }
      config.setExtraConfig(extraConfig.toArray(new OptionValue[0]));
      touch(nvramPath(config));
   }

   /** The datastore path of a VM's NVRAM file (in the folder of its .vmx), or null if it has none. */
   static String nvramPath(ConfigInfo config) {
      DataObject files = config._get("files");
      String vmx = files == null ? null : files._get("vmPathName");
      for (OptionValue option : config.getExtraConfig() == null ? new OptionValue[0] : config.getExtraConfig()) {
         if ("nvram".equals(option.getKey()) && vmx != null) {
            return vmx.substring(0, vmx.lastIndexOf('/') + 1) + option.getValue();
         }
      }
      return null;
   }

   Mo datastoreNamed(String name) {
      return inv.ofType("Datastore").stream().filter(ds -> name.equals(ds.name())).findFirst().orElse(null);
   }

   static VirtualMachine.PowerState powerState(Mo vm) {
      return (VirtualMachine.PowerState) ((DataObject) vm.get("runtime"))._get("powerState");
   }

   static String macAddress(ManagedObjectReference vm, int deviceKey) {
      // The address is derived from a hash of the VM reference and device key, so the same pair
      // always gets the same address, unlike vCenter, which allocates generated addresses.
      int h = (vm.getValue() + "/" + deviceKey).hashCode();
      return String.format("00:50:56:%02x:%02x:%02x", (h >> 16) & 0x3f, (h >> 8) & 0xff, h & 0xff);
   }

   static CustomizationSpecItem specItem(String name, String description, String type) {
      Data.Spec spec = new Data.Spec();
      spec._set("type", type);
      Data.SpecItem item = new Data.SpecItem();
      item._set("name", name);
      item._set("description", description);
      item.setSpec(spec);
      return item;
   }

   @Override
   void close() {
      super.close();
      inventoryService.close();
      spbm.close();
      vService.close();
      tasks.close();
      leases.close();
   }
}

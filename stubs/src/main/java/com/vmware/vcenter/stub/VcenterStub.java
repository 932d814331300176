// Stand-in for a vCenter server: an in-memory inventory loaded from JSON, reached through VcVimHandleFactory handles.
package com.vmware.vcenter.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.json.JSONObject;

import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.query.client.provider.ProviderClient;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.session.VimServiceLocator;

/**
 * The entry point of the vCenter stand-in. Load an inventory (see vcenter/inventory.json for the
 * format), then hand {@link #getHandleFactory()} to the code that talks to vCenter. Datastore files
 * live under a local directory, one folder per datastore.
 */
public final class VcenterStub implements AutoCloseable {

   private final Server server;
   private final VcVimHandleFactory handleFactory;

   private VcenterStub(Server server) {
      this.server = server;
      this.handleFactory = new VcVimHandleFactory(server);
   }

   /** Loads an inventory; the datastores' files go to a new temporary directory. */
   public static VcenterStub load(InputStream json) {
      try {
         return load(json, Files.createTempDirectory("vcenter-stub"));
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   public static VcenterStub load(InputStream json, Path dataDir) {
      try {
         Server server = new Server(dataDir);
         new Loader(server).load(new JSONObject(new String(json.readAllBytes(), StandardCharsets.UTF_8)));
         return new VcenterStub(server);
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   /** Loads an inventory from a class-path resource, e.g. "vcenter/inventory.json" (for a Spring factory-method). */
   public static VcenterStub loadResource(String resource) {
      try (InputStream in = VcenterStub.class.getClassLoader().getResourceAsStream(resource)) {
         if (in == null) {
            throw new IllegalArgumentException("No resource " + resource);
         }
         return load(in);
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   public VcVimHandleFactory getHandleFactory() {
      return handleFactory;
   }

   public VimServiceLocator getLocator() {
      return server;
   }

   /** The storage policy service (SPBM) of this vCenter, for SpbmHandleFactory. */
   public Client getSpbmClient() {
      return server.spbm;
   }

   /** The vService manager of this vCenter, for VServiceHandleFactory. */
   public Client getVServiceClient() {
      return server.vService;
   }

   /** The inventory service (tagging, privilege checks) of this vCenter. */
   public ProviderClient getInventoryServiceClient() {
      return server.inventoryService;
   }

   /** Clients of the inventory service, for PooledAutoCloseFactory. */
   public Supplier<ProviderClient> getInventoryServiceClients() {
      return this::getInventoryServiceClient;
   }

   public String getServerGuid() {
      return server.serverGuid;
   }

   /** The local directory that holds the datastores' files, one folder per datastore name. */
   public Path getDataDir() {
      return server.dataDir;
   }

   /** The local file behind a datastore path such as "[sharedDs] web01/web01.vmdk". */
   public Path resolveDatastorePath(String datastorePath) {
      return server.pathOf(datastorePath);
   }

   /**
    * The local file behind a datastore URL: the datastore's URL (its summary.url, e.g.
    * "ds:///vmfs/volumes/sharedDs/") followed by a file path, which may be URL-encoded.
    */
   public Path resolveDatastoreUrl(URI url) {
      String path = URLDecoder.decode(url.getRawPath(), StandardCharsets.UTF_8);
      String prefix = "/vmfs/volumes/";
      if (!path.startsWith(prefix) || path.indexOf('/', prefix.length()) < 0) {
         throw new IllegalArgumentException("Not a datastore URL: " + url);
      }
      int end = path.indexOf('/', prefix.length());
      return server.pathOf("[" + path.substring(prefix.length(), end) + "] " + path.substring(end + 1).replaceFirst("^/+", ""));
   }

   /**
    * The network a VM's NIC is on, for the network service: the VM by its instance UUID, the NIC by
    * its device key; the backing's network, else the network named by its device name; null if none.
    */
   public ManagedObjectReference getNicNetwork(String vmInstanceUuid, int deviceKey) {
      for (Mo vm : server.inv.ofType("VirtualMachine")) {
         ConfigInfo config = (ConfigInfo) vm.get("config");
         if (config == null || !vmInstanceUuid.equals(config.getInstanceUuid())) {
            continue;
         }
         for (VirtualDevice device : config.getHardware().getDevice()) {
            if (device.getKey() == deviceKey && device.getBacking() instanceof VirtualEthernetCard.NetworkBackingInfo) {
               VirtualEthernetCard.NetworkBackingInfo backing = (VirtualEthernetCard.NetworkBackingInfo) device.getBacking();
               return backing.getNetwork() != null ? backing.getNetwork() : getNetworks(server.inv.computeOf(vm.ref).ref).entrySet().stream()
                     .filter(e -> e.getValue().equals(backing.getDeviceName())).map(Map.Entry::getKey).findFirst().orElse(null);
            }
         }
      }
      return null;
   }

   /** The networks the hosts of a compute resource are connected to, with their names (none for an unknown one). */
   public Map<ManagedObjectReference, String> getNetworks(ManagedObjectReference computeResource) {
      Map<ManagedObjectReference, String> networks = new LinkedHashMap<>();
      Mo cr = server.inv.find(computeResource);
      for (ManagedObjectReference net : cr == null ? new ManagedObjectReference[0] : cr.refs("network")) {
         networks.put(net, server.inv.get(net).name());
      }
      return networks;
   }

   /** The events logged in vCenter (those the service posts through the event manager), oldest first. */
   public List<Event> getEvents() {
      return server.events.stream().map(Server::copy).collect(Collectors.toList());
   }

   @Override
   public void close() {
      server.close();
   }
}

// Stand-in for vCenter's inventory database: builds the in-memory inventory from a small JSON description.
package com.vmware.vcenter.stub;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

import com.vmware.vim.binding.impl.pbm.capability.CapabilityInstanceImpl;
import com.vmware.vim.binding.impl.pbm.capability.CapabilityMetadataImpl;
import com.vmware.vim.binding.impl.pbm.capability.ConstraintInstanceImpl;
import com.vmware.vim.binding.impl.pbm.capability.PropertyInstanceImpl;
import com.vmware.vim.binding.impl.pbm.capability.types.DiscreteSetImpl;
import com.vmware.vim.binding.impl.pbm.profile.ProfileIdImpl;
import com.vmware.vim.binding.impl.pbm.profile.ResourceTypeImpl;
import com.vmware.vim.binding.impl.pbm.profile.SubProfileCapabilityConstraintsImpl;
import com.vmware.vim.binding.impl.vim.DescriptionImpl;
import com.vmware.vim.binding.impl.vim.vApp.EntityConfigInfoImpl;
import com.vmware.vim.binding.impl.vim.vApp.IPAssignmentInfoImpl;
import com.vmware.vim.binding.impl.vim.vm.ConfigInfoImpl;
import com.vmware.vim.binding.impl.vim.vm.VirtualHardwareImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualDeviceImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualDiskImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualEthernetCardImpl;
import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.capability.provider.LineOfServiceInfo;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.cluster.DrsConfigInfo;
import com.vmware.vim.binding.vim.vApp.EntityConfigInfo;
import com.vmware.vim.binding.vim.vApp.IPAssignmentInfo;
import com.vmware.vim.binding.vim.vApp.ProductInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualController;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * The JSON format (see vcenter/inventory.json): serverGuid, about, customizationSpecs[{name, type}],
 * datacenters[{id, name, vmFolders[], networks[], datastores[{id, name, type, capacity, freeSpace}],
 * storagePods[{id, name, sdrsEnabled, datastores[]}], clusters[{id, name, drs, spbmEnabled,
 * hosts[{id, name, version, build, datastores[], networks[]}], resourcePool{id, name, pools[]}}],
 * computeResources[{..., host}], vms[{id, name, pool, folder, host, powerState, guestId, version,
 * numCpu, memoryMB, devices[{type, key, controllerKey, unitNumber, busNumber, capacityInKB,
 * datastore, fileName, network, macAddress}]}], vApps[{id, name, pool, annotation, vms[], vApps[] (child
 * vApps, without pool), startup[{vm | vApp, tag, startOrder, ...}]}]}], tags[{category, tag, objects[]}],
 * storagePolicies[{id, name, category, datastores[] | ruleSets[{name, rules[{namespace, id,
 * properties}]}]}], capabilitySchemas[{namespace, lineOfService, dataService}],
 * vServiceProviders[{key, vServiceType, privilegeId}], deniedPrivileges["privilege[@user]"].
 */
final class Loader {

   private static final String DEVICE_IMPL_PACKAGE = "com.vmware.vim.binding.impl.vim.vm.device.";

   private final Server server;
   private final Inventory inv;

   Loader(Server server) {
      this.server = server;
      this.inv = server.inv;
   }

   void load(JSONObject root) {
      // Without serverGuid in the JSON, each load makes a new random instance UUID. A real vCenter
      // keeps the same instance UUID across restarts, so anything keyed on it here changes from
      // one load to the next.
      server.serverGuid = root.optString("serverGuid", UUID.randomUUID().toString());
      JSONObject about = root.optJSONObject("about");
      if (about != null) {
         for (String key : about.keySet()) {
            server.about._set(key, about.get(key));
         }
      }
      server.about.setInstanceUuid(server.serverGuid);
      JSONArray specs = root.optJSONArray("customizationSpecs");
      for (int i = 0; specs != null && i < specs.length(); i++) {
         JSONObject spec = specs.getJSONObject(i);
         server.customizationSpecs.put(spec.getString("name"), Server.specItem(spec.getString("name"), spec.optString("description"), spec.optString("type", "Linux")));
      }
      JSONArray dcs = root.optJSONArray("datacenters");
      for (int i = 0; dcs != null && i < dcs.length(); i++) {
         loadDatacenter(dcs.getJSONObject(i));
      }
      for (JSONObject t : list(root, "tags")) {
         for (Object id : t.getJSONArray("objects")) {
            server.inventoryService.attach(t.getString("category"), t.getString("tag"), inv.get(new ManagedObjectReference(null, (String) id)).ref);
         }
      }
      for (JSONObject p : list(root, "storagePolicies")) {
         storagePolicy(p);
      }
      for (JSONObject c : list(root, "capabilitySchemas")) {
         Data.SchemaNamespace namespace = new Data.SchemaNamespace();
         namespace.setNamespace(c.getString("namespace"));
         LineOfServiceInfo lineOfService = c.optBoolean("dataService", false) ? new Data.VaioLineOfService() : new Data.LineOfService();
         lineOfService.setLineOfService(c.getString("lineOfService"));
         Data.Schema schema = new Data.Schema();
         schema.setNamespaceInfo(namespace);
         schema.setLineOfService(lineOfService);
         server.spbm.schemas.add(schema);
      }
      for (JSONObject v : list(root, "vServiceProviders")) {
         Data.Provider provider = new Data.Provider();
         provider.setKey(v.getString("key"));
         provider.setVServiceType(v.getString("vServiceType"));
         provider.setPrivilegeId(v.optString("privilegeId", null));
         server.vService.providers.add(provider);
      }
      for (Object denied : root.optJSONArray("deniedPrivileges", new JSONArray())) {
         server.inventoryService.denied.add((String) denied);
      }
   }

   /** A storage policy: rule sets of capabilities with their properties, or the datastores it names. */
   private void storagePolicy(JSONObject json) {
      List<SubProfileCapabilityConstraints.SubProfile> ruleSets = new ArrayList<>();
      for (JSONObject r : list(json, "ruleSets")) {
         List<CapabilityInstance> rules = new ArrayList<>();
         for (JSONObject rule : list(r, "rules")) {
            CapabilityMetadataImpl.UniqueIdImpl id = new CapabilityMetadataImpl.UniqueIdImpl();
            id.setNamespace(rule.getString("namespace"));
            id.setId(rule.getString("id"));
            List<PropertyInstance> properties = new ArrayList<>();
            JSONObject props = rule.optJSONObject("properties", new JSONObject());
            for (String key : props.keySet()) {
               PropertyInstanceImpl property = new PropertyInstanceImpl();
               property.setId(key);
               Object value = props.get(key);
               if (value instanceof JSONArray) {
                  DiscreteSetImpl set = new DiscreteSetImpl();
                  set.setValues(((JSONArray) value).toList().toArray());
                  value = set;
               }
               property.setValue(value);
               properties.add(property);
            }
            ConstraintInstanceImpl constraint = new ConstraintInstanceImpl();
            constraint.setPropertyInstance(properties.toArray(new PropertyInstance[0]));
            CapabilityInstanceImpl capability = new CapabilityInstanceImpl();
            capability.setId(id);
            capability.setConstraint(new ConstraintInstance[] { constraint });
            rules.add(capability);
         }
         SubProfileCapabilityConstraintsImpl.SubProfileImpl ruleSet = new SubProfileCapabilityConstraintsImpl.SubProfileImpl();
         ruleSet.setName(r.optString("name", "Rule-Set " + (ruleSets.size() + 1)));
         ruleSet.setCapability(rules.toArray(new CapabilityInstance[0]));
         ruleSets.add(ruleSet);
      }
      SubProfileCapabilityConstraintsImpl constraints = new SubProfileCapabilityConstraintsImpl();
      constraints.setSubProfiles(ruleSets.toArray(new SubProfileCapabilityConstraints.SubProfile[0]));
      ProfileIdImpl id = new ProfileIdImpl();
      id.setUniqueId(json.optString("id", UUID.randomUUID().toString()));
      Data.Profile profile = new Data.Profile();
      profile.setProfileId(id);
      profile.setName(json.getString("name"));
      profile._set("description", json.optString("description", ""));
      profile._set("resourceType", new ResourceTypeImpl(json.optString("resourceType", "STORAGE")));
      profile._set("profileCategory", json.optString("category", "REQUIREMENT"));
      profile.setConstraints(constraints);
      JSONArray datastores = json.optJSONArray("datastores");
      server.spbm.add(profile, datastores == null ? null : datastores.toList().stream().map(Object::toString).collect(Collectors.toSet()));
   }

   private void loadDatacenter(JSONObject json) {
      Mo dc = entity("Datacenter", json, "datacenter", server.rootFolder);
      Mo vmFolder = folder(json.optString("vmFolder", null), "group-v", "vm", dc);
      Mo hostFolder = folder(json.optString("hostFolder", null), "group-h", "host", dc);
      Mo dsFolder = folder(json.optString("datastoreFolder", null), "group-s", "datastore", dc);
      Mo netFolder = folder(json.optString("networkFolder", null), "group-n", "network", dc);
      dc.set("vmFolder", vmFolder.ref);
      dc.set("hostFolder", hostFolder.ref);
      dc.set("datastoreFolder", dsFolder.ref);
      dc.set("networkFolder", netFolder.ref);
      dc.set("datastore", new ManagedObjectReference[0]);
      dc.set("network", new ManagedObjectReference[0]);
      for (JSONObject f : list(json, "vmFolders")) {
         entity("Folder", f, "group-v", vmFolder).set("childEntity", new ManagedObjectReference[0]);
      }
      for (JSONObject n : list(json, "networks")) {
         Mo net = entity(n.optString("type", "Network"), n, "network", netFolder);
         DataObjectImpl summary = new DataObjectImpl();
         summary._set("network", net.ref);
         summary._set("name", net.name());
         // Every network reports accessible as true, whatever hosts it is attached to. vCenter
         // derives this flag from whether the network is actually reachable.
         summary._set("accessible", true);
         net.set("summary", summary);
         net.set("host", new ManagedObjectReference[0]);
         net.set("vm", new ManagedObjectReference[0]);
         dc.addRef("network", net.ref);
      }
      for (JSONObject d : list(json, "datastores")) {
         dc.addRef("datastore", datastore(d, dsFolder).ref);
      }
      for (JSONObject p : list(json, "storagePods")) {
         storagePod(p, dsFolder);
      }
      for (JSONObject c : list(json, "clusters")) {
         compute("ClusterComputeResource", c, hostFolder);
      }
      for (JSONObject c : list(json, "computeResources")) {
         compute("ComputeResource", c, hostFolder);
      }
      for (JSONObject v : list(json, "vms")) {
         Mo folder = v.has("folder") ? inv.get(new ManagedObjectReference("Folder", v.getString("folder"))) : vmFolder;
         vm(v, folder, inv.get(new ManagedObjectReference("ResourcePool", v.getString("pool"))), null);
      }
      for (JSONObject a : list(json, "vApps")) {
         vApp(a, vmFolder, inv.get(new ManagedObjectReference("ResourcePool", a.getString("pool"))));
      }
   }

   private Mo folder(String id, String prefix, String name, Mo parent) {
      Mo folder = inv.add("Folder", id, prefix);
      folder.set("name", name);
      folder.set("parent", parent.ref);
      folder.set("childEntity", new ManagedObjectReference[0]);
      return folder;
   }

   /** A managed entity with its name, linked under its parent folder. */
   private Mo entity(String type, JSONObject json, String idPrefix, Mo parent) {
      Mo mo = inv.add(type, json.optString("id", null), idPrefix);
      mo.set("name", json.optString("name", mo.ref.getValue()));
      if (parent != null) {
         mo.set("parent", parent.ref);
         parent.addRef("childEntity", mo.ref);
      }
      return mo;
   }

   private Mo datastore(JSONObject json, Mo dsFolder) {
      Mo ds = entity("Datastore", json, "datastore", dsFolder);
      Data.DatastoreSummary summary = new Data.DatastoreSummary();
      summary.setDatastore(ds.ref);
      summary.setName(ds.name());
      summary.setUrl("ds:///vmfs/volumes/" + ds.name() + "/");
      summary.setType(json.optString("type", "VMFS"));
      summary.setAccessible(json.optBoolean("accessible", true));
      summary.setMaintenanceMode(json.optString("maintenanceMode", "normal"));
      // Without capacity or freeSpace in the JSON, every datastore reports fixed sizes rather than
      // measured ones: 1L << 40 is 1,099,511,627,776 bytes (1 TiB) and 1L << 39 is half that (512
      // GiB). Nothing here lowers freeSpace when disks are added.
      summary._set("capacity", json.optLong("capacity", 1L << 40));
      summary._set("freeSpace", json.optLong("freeSpace", 1L << 39));
      ds.set("summary", summary);
      Data.DatastoreInfo info = new Data.DatastoreInfo();
      info.setUrl(summary.getUrl());
      info._set("name", ds.name());
      ds.set("info", info);
      ds.set("host", new Data.HostMount[0]);
      ds.set("vm", new ManagedObjectReference[0]);
      try {
         // Each datastore is backed by a plain local directory named after it under dataDir, not
         // by a storage volume, so two datastores with the same name share one directory.
         Files.createDirectories(server.dataDir.resolve(ds.name()));
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
      return ds;
   }

   private void storagePod(JSONObject json, Mo dsFolder) {
      Mo pod = entity("StoragePod", json, "group-p", dsFolder);
      pod.set("childEntity", new ManagedObjectReference[0]);
      for (Object id : json.optJSONArray("datastores")) {
         Mo ds = inv.get(new ManagedObjectReference("Datastore", (String) id));
         dsFolder.removeRef("childEntity", ds.ref);
         ds.set("parent", pod.ref);
         pod.addRef("childEntity", ds.ref);
      }
      Data.PodConfig podConfig = new Data.PodConfig();
      podConfig.setEnabled(json.optBoolean("sdrsEnabled", true));
      podConfig._set("defaultVmBehavior", json.optString("defaultVmBehavior", "automated"));
      Data.SdrsConfig sdrsConfig = new Data.SdrsConfig();
      sdrsConfig.setPodConfig(podConfig);
      Data.PodEntry entry = new Data.PodEntry();
      entry.setStorageDrsConfig(sdrsConfig);
      pod.set("podStorageDrsEntry", entry);
   }

   private void compute(String type, JSONObject json, Mo hostFolder) {
      Mo cr = entity(type, json, "ClusterComputeResource".equals(type) ? "domain-c" : "domain-s", hostFolder);
      cr.set("host", new ManagedObjectReference[0]);
      cr.set("datastore", new ManagedObjectReference[0]);
      cr.set("network", new ManagedObjectReference[0]);
      Data.ComputeConfig plainConfig = new Data.ComputeConfig();
      if ("ClusterComputeResource".equals(type)) {
         JSONObject drs = json.optJSONObject("drs");
         Data.DrsConfig drsConfig = new Data.DrsConfig();
         drsConfig.setEnabled(drs != null && drs.optBoolean("enabled", true));
         drsConfig.setDefaultVmBehavior(DrsConfigInfo.DrsBehavior.valueOf(drs == null ? "fullyAutomated" : drs.optString("defaultVmBehavior", "fullyAutomated")));
         Data.ClusterConfig config = new Data.ClusterConfig();
         config.setDrsConfig(drsConfig);
         config.setSpbmEnabled(json.optBoolean("spbmEnabled", true));
         cr.set("configurationEx", config);
      } else {
         plainConfig.setSpbmEnabled(json.optBoolean("spbmEnabled", true));
         cr.set("configurationEx", plainConfig);
      }
      Mo eb = inv.add("EnvironmentBrowser", "envbrowser-" + cr.ref.getValue().replaceAll("^domain-[a-z]", ""), "envbrowser");
      eb.set("compute", cr.ref);
      cr.set("environmentBrowser", eb.ref);
      JSONArray hosts = json.has("hosts") ? json.getJSONArray("hosts") : new JSONArray().put(json.getJSONObject("host"));
      for (int i = 0; i < hosts.length(); i++) {
         host(hosts.getJSONObject(i), cr);
      }
      JSONObject rp = json.optJSONObject("resourcePool");
      pool(rp == null ? new JSONObject().put("name", "Resources") : rp, cr, cr);
   }

   private void host(JSONObject json, Mo cr) {
      Mo host = inv.add("HostSystem", json.optString("id", null), "host");
      host.set("name", json.optString("name", host.ref.getValue()));
      host.set("parent", cr.ref);
      cr.addRef("host", host.ref);
      DataObjectImpl product = new DataObjectImpl();
      product._set("name", "VMware ESXi");
      // Hosts without version or build in the JSON all report the same fixed ESXi product values,
      // whereas real hosts report what they actually run.
      product._set("version", json.optString("version", "8.0.2"));
      product._set("build", json.optString("build", "22380479"));
      product._set("fullName", "VMware ESXi " + product._get("version") + " build-" + product._get("build"));
      DataObjectImpl config = new DataObjectImpl();
      config._set("name", host.name());
      config._set("product", product);
      DataObjectImpl summary = new DataObjectImpl();
      summary._set("host", host.ref);
      summary._set("config", config);
      host.set("summary", summary);
      host.set("datastore", new ManagedObjectReference[0]);
      host.set("network", new ManagedObjectReference[0]);
      host.set("vm", new ManagedObjectReference[0]);
      for (Object id : json.optJSONArray("datastores", new JSONArray())) {
         Mo ds = inv.get(new ManagedObjectReference("Datastore", (String) id));
         host.addRef("datastore", ds.ref);
         cr.addRef("datastore", ds.ref);
         Data.Mount mountInfo = new Data.Mount();
         mountInfo.setAccessible(true);
         mountInfo.setAccessMode("readWrite");
         mountInfo._set("path", "/vmfs/volumes/" + ds.name());
         Data.HostMount mount = new Data.HostMount();
         mount.setKey(host.ref);
         mount.setMountInfo(mountInfo);
         Data.HostMount[] mounts = (Data.HostMount[]) ds.get("host");
         mounts = java.util.Arrays.copyOf(mounts, mounts.length + 1);
         mounts[mounts.length - 1] = mount;
         ds.set("host", mounts);
      }
      for (Object id : json.optJSONArray("networks", new JSONArray())) {
         Mo net = inv.get(new ManagedObjectReference("Network", (String) id));
         host.addRef("network", net.ref);
         cr.addRef("network", net.ref);
         net.addRef("host", host.ref);
      }
   }

   private Mo pool(JSONObject json, Mo parent, Mo owner) {
      Mo rp = inv.add("ResourcePool", json.optString("id", null), "resgroup");
      rp.set("name", json.optString("name", rp.ref.getValue()));
      rp.set("parent", parent.ref);
      rp.set("owner", owner.ref);
      rp.set("resourcePool", new ManagedObjectReference[0]);
      rp.set("vm", new ManagedObjectReference[0]);
      if (parent == owner) {
         owner.set("resourcePool", rp.ref);
      } else {
         parent.addRef("resourcePool", rp.ref);
      }
      for (JSONObject child : list(json, "pools")) {
         pool(child, rp, owner);
      }
      return rp;
   }

   private void vApp(JSONObject json, Mo vmFolder, Mo parentPool) {
      Mo vapp = inv.add("VirtualApp", json.optString("id", null), "resgroup-v");
      vapp.set("name", json.optString("name", vapp.ref.getValue()));
      vapp.set("parent", parentPool.ref);
      vapp.set("owner", parentPool.ref("owner"));
      vapp.set("resourcePool", new ManagedObjectReference[0]);
      vapp.set("vm", new ManagedObjectReference[0]);
      parentPool.addRef("resourcePool", vapp.ref);
      if (vmFolder != null) {
         vapp.set("parentFolder", vmFolder.ref);
         vmFolder.addRef("childEntity", vapp.ref);
      } else {
         vapp.set("parentVApp", parentPool.ref);
      }
      boolean started = false;
      for (JSONObject v : list(json, "vms")) {
         Mo vm = vm(v, null, vapp, vapp);
         started |= VirtualMachine.PowerState.poweredOn == Server.powerState(vm);
      }
      for (JSONObject child : list(json, "vApps")) {
         vApp(child, null, vapp);
      }
      Data.VAppConfig config = new Data.VAppConfig();
      config.setAnnotation(json.optString("annotation", ""));
      config.setIpAssignment(ipAssignment());
      config.setProduct(new ProductInfo[0]);
      // The vApp's instance UUID is random on every load, unlike vCenter, where it stays fixed for
      // the life of the vApp.
      config._set("instanceUuid", UUID.randomUUID().toString());
      config.setEntityConfig(list(json, "startup").stream().map(this::entityConfig).toArray(EntityConfigInfo[]::new));
      vapp.set("vAppConfig", config);
      Data.VAppSummary summary = new Data.VAppSummary();
      summary.setVAppState(started ? VirtualApp.VAppState.started : VirtualApp.VAppState.stopped);
      summary._set("name", vapp.name());
      vapp.set("summary", summary);
   }

   /** vCenter's IP allocation of a new vApp config: fixed, IPv4. */
   static IPAssignmentInfo ipAssignment() {
      IPAssignmentInfoImpl ip = new IPAssignmentInfoImpl();
      ip.setIpAllocationPolicy(IPAssignmentInfo.IpAllocationPolicy.fixedPolicy.name());
      ip.setIpProtocol(IPAssignmentInfo.Protocols.IPv4.name());
      ip.setSupportedIpProtocol(new String[] { IPAssignmentInfo.Protocols.IPv4.name() });
      return ip;
   }

   private EntityConfigInfo entityConfig(JSONObject json) {
      EntityConfigInfoImpl config = new EntityConfigInfoImpl();
      config.setKey(inv.get(json.has("vApp") ? new ManagedObjectReference("VirtualApp", json.getString("vApp"))
            : new ManagedObjectReference("VirtualMachine", json.getString("vm"))).ref);
      config.setTag(json.optString("tag", null));
      config.setStartOrder(json.optInt("startOrder", 1));
      config.setStartDelay(json.optInt("startDelay", 0));
      config.setWaitingForGuest(json.optBoolean("waitingForGuest", false));
      config.setStartAction(json.optString("startAction", "powerOn"));
      config.setStopAction(json.optString("stopAction", "powerOff"));
      config.setStopDelay(json.optInt("stopDelay", 0));
      return config;
   }

   private Mo vm(JSONObject json, Mo folder, Mo pool, Mo vapp) {
      Mo vm = inv.add("VirtualMachine", json.optString("id", null), "vm");
      String name = json.optString("name", vm.ref.getValue());
      vm.set("name", name);
      inv.placeVm(vm, folder, pool, vapp);
      Mo host = json.has("host") ? inv.get(new ManagedObjectReference("HostSystem", json.getString("host"))) : null;
      DataObjectImpl runtime = new DataObjectImpl();
      runtime._set("powerState", VirtualMachine.PowerState.valueOf(json.optString("powerState", "poweredOff")));
      if (host != null) {
         runtime._set("host", host.ref);
         host.addRef("vm", vm.ref);
      }
      vm.set("runtime", runtime);
      vm.set("datastore", new ManagedObjectReference[0]);
      vm.set("network", new ManagedObjectReference[0]);
      Mo compute = inv.computeOf(pool.ref);
      vm.set("environmentBrowser", compute.ref("environmentBrowser"));

      JSONArray devices = json.optJSONArray("devices", new JSONArray());
      VirtualDevice[] hardwareDevices = new VirtualDevice[devices.length()];
      for (int i = 0; i < devices.length(); i++) {
         hardwareDevices[i] = device(devices.getJSONObject(i), vm);
      }
      VirtualHardwareImpl hardware = new VirtualHardwareImpl();
      hardware.setDevice(hardwareDevices);
      hardware.setNumCPU(json.optInt("numCpu", 1));
      hardware.setNumCoresPerSocket(json.optInt("coresPerSocket", 1));
      hardware.setMemoryMB(json.optInt("memoryMB", 1024));
      ConfigInfoImpl config = new ConfigInfoImpl();
      config.setName(name);
      config.setAnnotation(json.optString("annotation", ""));
      // Without instanceUuid or uuid in the JSON, a VM gets new random UUIDs on every load, unlike
      // vCenter, where both persist in the VM's configuration.
      config.setInstanceUuid(json.optString("instanceUuid", UUID.randomUUID().toString()));
      config.setUuid(json.optString("uuid", UUID.randomUUID().toString()));
      config.setGuestId(json.optString("guestId", "otherGuest64"));
      config.setGuestFullName(EnvBrowser.guestFullName(config.getGuestId()));
      config.setVersion(json.optString("version", "vmx-13"));
      config.setFirmware(json.optString("firmware", "bios"));
      config._set("template", false);
      config.setHardware(hardware);
      Data.Tools tools = new Data.Tools();
      tools.setToolsVersion(json.optInt("toolsVersion", 12352));
      config.setTools(tools);
      ManagedObjectReference[] datastores = vm.refs("datastore");
      if (datastores.length == 0 && host != null && host.refs("datastore").length > 0) {
         datastores = new ManagedObjectReference[] { host.refs("datastore")[0] };
      }
      if (datastores.length > 0) {
         server.createVmHome(config, inv.get(datastores[0]));
      }
      Data.VmVAppConfig vAppConfig = new Data.VmVAppConfig();
      vAppConfig.setIpAssignment(ipAssignment());
      vAppConfig.setProduct(new ProductInfo[0]);
      config.setVAppConfig(vAppConfig);
      vm.set("config", config);
      return vm;
   }

   private VirtualDevice device(JSONObject json, Mo vm) {
      String type = json.getString("type");
      VirtualDevice device;
      try {
         device = (VirtualDevice) Class.forName(DEVICE_IMPL_PACKAGE + type + "Impl").getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
         throw new IllegalArgumentException("Unknown device type " + type, e);
      }
      device.setKey(json.getInt("key"));
      device.setDeviceInfo(new DescriptionImpl(json.optString("label", type + " " + json.getInt("key")), type));
      if (json.has("controllerKey")) {
         device.setControllerKey(json.getInt("controllerKey"));
      }
      if (json.has("unitNumber")) {
         device.setUnitNumber(json.getInt("unitNumber"));
      }
      if (device instanceof VirtualController) {
         ((VirtualController) device).setBusNumber(json.optInt("busNumber", 0));
      }
      if (device instanceof VirtualDisk) {
         VirtualDisk disk = (VirtualDisk) device;
         disk.setCapacityInKB(json.getLong("capacityInKB"));
         disk.setCapacityInBytes(json.getLong("capacityInKB") * 1024);
         Mo ds = inv.get(new ManagedObjectReference("Datastore", json.getString("datastore")));
         VirtualDiskImpl.FlatVer2BackingInfoImpl backing = new VirtualDiskImpl.FlatVer2BackingInfoImpl();
         backing.setFileName(json.optString("fileName", "[" + ds.name() + "] " + vm.name() + "/" + vm.name() + ".vmdk"));
         backing.setDatastore(ds.ref);
         backing.setDiskMode(json.optString("diskMode", "persistent"));
         backing.setThinProvisioned(json.optBoolean("thinProvisioned", false));
         backing.setEagerlyScrub(false);
         backing.setSplit(false);
         backing.setWriteThrough(false);
         // The disk backing UUID is random on every load. On vCenter a disk's UUID is kept with
         // the disk and stays the same, so matching disks by UUID across loads does not work here.
         backing._set("uuid", UUID.randomUUID().toString());
         disk.setBacking(backing);
         vm.addRef("datastore", ds.ref);
         ds.addRef("vm", vm.ref);
         server.touch(backing.getFileName());
      }
      if (device instanceof VirtualEthernetCard) {
         VirtualEthernetCard nic = (VirtualEthernetCard) device;
         Mo net = inv.get(new ManagedObjectReference("Network", json.getString("network")));
         VirtualEthernetCardImpl.NetworkBackingInfoImpl backing = new VirtualEthernetCardImpl.NetworkBackingInfoImpl();
         backing.setDeviceName(net.name());
         backing.setNetwork(net.ref);
         backing.setUseAutoDetect(false);
         nic.setBacking(backing);
         nic.setAddressType(json.has("macAddress") ? "manual" : "generated");
         nic.setMacAddress(json.optString("macAddress", Server.macAddress(vm.ref, device.getKey())));
         nic.setWakeOnLanEnabled(true);
         VirtualDeviceImpl.ConnectInfoImpl connect = new VirtualDeviceImpl.ConnectInfoImpl();
         connect.setStartConnected(true);
         connect.setAllowGuestControl(true);
         // Every NIC is built connected with wake-on-LAN enabled, even when the VM is powered off.
         // On vCenter the connected flag is false while the VM is off.
         connect.setConnected(true);
         nic.setConnectable(connect);
         vm.addRef("network", net.ref);
         net.addRef("vm", vm.ref);
      }
      return device;
   }

   private static List<JSONObject> list(JSONObject json, String key) {
      List<JSONObject> result = new ArrayList<>();
      JSONArray array = json.optJSONArray(key);
      for (int i = 0; array != null && i < array.length(); i++) {
         result.add(array.getJSONObject(i));
      }
      return result;
   }
}

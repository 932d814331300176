/*
 * Translates between a virtual machine's parallel port devices and a model map keyed by ids made
 * of "parallel" plus a number. Each constructor gathers the known devices and the parallel ports
 * among them, from a device array, a config info or a list of device specs. getParallelPorts turns
 * those ports into models. getParallelPortSpecsForUpdate compares a requested model map against
 * the same ports and returns add, then edit, then remove device specs. Backings are converted both
 * ways: a file or device backing is read into a spec, and a spec is turned back into a backing,
 * with a default device backing that uses auto detect.
 */
package com.vmware.vdcs.vm.hardware;

import com.vmware.vapi.std.DynamicID;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.vdcs.ParallelPortModel;
import com.vmware.vcenter.vdcs.ParallelPortSpec;
import com.vmware.vcenter.vdcs.ParallelPortSpec.Type;
import com.vmware.vdcs.vm.MessageKeys;
import com.vmware.vim.binding.impl.vim.DescriptionImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualParallelPortImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualParallelPortImpl.DeviceBackingInfoImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualParallelPortImpl.FileBackingInfoImpl;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualController;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice.BackingInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice.ConnectInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualParallelPort;
import com.vmware.vim.binding.vim.vm.device.VirtualParallelPort.DeviceBackingInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualParallelPort.FileBackingInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

public class ParallelPortHandler
      extends DeviceHandler {

   /**
    * Base for the temporary keys of new ports: the id's key number is subtracted from it, so
    * "parallel2" gets key -10002 and each new id gets its own negative key.
    */
   private final static int PARALLEL_PORT_CREATE_KEY = -10000;

   /**
    * Prefix of every device id; it is also passed to the base helpers that sort, validate and
    * parse ids.
    */
   public final static String PARALLEL_PORT = "parallel";

   /**
    * Subtracted from an existing port's key when building its model id, so a port with key 10001
    * is reported as "parallel1".
    */
   private final static int PARALLEL_PORT_KEY_OFFSET = 10000;

   /**
    * The id's key number is appended to this name by plain concatenation, so "parallel2" yields
    * "/dev/char/parallel/uart12".
    */
   private final static String PARALLEL_PORT_DEVICE_NAME =
         "/dev/char/parallel/uart1";

   /**
    * Only the parallel ports among the known devices, in input order; edit specs are built by
    * changing these same objects in place.
    */
   private final List<VirtualParallelPort> virtualParallelPorts;

   /**
    * Every known device, parallel ports included, kept so getParallelPortSpecsForAdd can look up
    * the SIO controller among them.
    */
   private final List<VirtualDevice> virtualDevices;

   /**
    * A null array leaves both lists empty rather than failing.
    */
   public ParallelPortHandler(VirtualDevice[] existingDevices) {
      virtualParallelPorts = new ArrayList<VirtualParallelPort>();
      virtualDevices = new ArrayList<VirtualDevice>();
      if (existingDevices != null) {
         for (VirtualDevice device : existingDevices) {
            if (device instanceof VirtualParallelPort) {
               virtualParallelPorts.add((VirtualParallelPort) device);
            }
         }
         virtualDevices.addAll(Arrays.asList(existingDevices));
      }
   }

   /**
    * configInfo and its hardware must be non-null; a null device array inside them is handled by
    * the delegated constructor.
    */
   public ParallelPortHandler(ConfigInfo configInfo) {
      this(configInfo.getHardware().getDevice());
   }

   /**
    * Takes the device of every spec whatever its operation, so devices being added or removed are
    * treated as present; a null list leaves both lists empty.
    */
   public ParallelPortHandler(List<VirtualDeviceSpec> existingDeviceSpecList) {
      virtualDevices = new ArrayList<VirtualDevice>();
      virtualParallelPorts = new ArrayList<VirtualParallelPort>();
      if (existingDeviceSpecList != null) {
         for (VirtualDeviceSpec vds : existingDeviceSpecList) {
            VirtualDevice device = vds.getDevice();
            virtualDevices.add(device);
            if (device instanceof VirtualParallelPort) {
               virtualParallelPorts.add((VirtualParallelPort) device);
            }
         }
      }
   }

   /**
    * Each port's connectable and device info must be non-null, and a backing that is neither file
    * nor device makes setParallelPortTypeAndBacking throw InvalidArgument. Ids come from key minus
    * offset, so two ports that map to the same id leave only the later one in the map.
    */
   public Map<String, ParallelPortModel> getParallelPorts() {
      Map<String, ParallelPortModel> parallelPortMap =
            new HashMap<String, ParallelPortModel>();
      for (VirtualParallelPort parallelPortDevice : virtualParallelPorts) {
         ParallelPortModel parallelPort = new ParallelPortModel();
         parallelPort.setConnected(parallelPortDevice.getConnectable()
               .isConnected());
         parallelPort.setStartConnected(parallelPortDevice.getConnectable()
               .isStartConnected());
         parallelPort.setLabel(parallelPortDevice.getDeviceInfo().getLabel());
         parallelPort.setDeviceId(PARALLEL_PORT
               + (parallelPortDevice.getKey() - PARALLEL_PORT_KEY_OFFSET));
         parallelPort.setSpec(setParallelPortTypeAndBacking(parallelPortDevice));
         parallelPortMap.put(parallelPort.getDeviceId(), parallelPort);
      }
      return parallelPortMap;
   }

   /**
    * Existing ports are matched by ids built from their unit numbers. A null model under a known
    * id removes that port, a non-null model under an unknown id adds one, and a null model under
    * an unknown id is ignored. Known ports missing from the request get no spec, and a null
    * request yields an empty list.
    */
   public List<VirtualDeviceSpec> getParallelPortSpecsForUpdate(
         Map<String, ParallelPortModel> parallelPorts) {

      if (parallelPorts == null) {
         parallelPorts = new HashMap<String, ParallelPortModel>();
      }
      List<VirtualDeviceSpec> parallelPortsConfigSpecs =
            new ArrayList<VirtualDeviceSpec>();
      Map<String, ParallelPortModel> additionParallelPortsMap =
            new HashMap<String, ParallelPortModel>();
      Map<ParallelPortModel, VirtualParallelPort> editParallelPortMap =
            new HashMap<ParallelPortModel, VirtualParallelPort>();
      List<VirtualParallelPort> deleteParallelPorts =
            new ArrayList<VirtualParallelPort>();

      Map<String, VirtualParallelPort> virtualParallelPorts =
            getVirtualParallelPorts();

      Set<String> virtualParallelPortIds = virtualParallelPorts.keySet();

      Set<String> parallelPortDeviceIds = parallelPorts.keySet();
      for (String deviceId : parallelPortDeviceIds) {
         ParallelPortModel parallelPort = parallelPorts.get(deviceId);
         if (!virtualParallelPortIds.contains(deviceId) && !isParallelPortRemoved(parallelPort)) {
            additionParallelPortsMap.put(deviceId, parallelPort);
         }
         if (virtualParallelPortIds.contains(deviceId)) {
            VirtualParallelPort virtualParallelPort = virtualParallelPorts.get(deviceId);
            // A port whose model matches its current state produces no spec at all, so resending
            // an unchanged map is a no-op.
            if (!isParallelPortRemoved(parallelPort) && isParallelPortRequiresUpdate(parallelPort, virtualParallelPort)) {
               editParallelPortMap.put(parallelPort, virtualParallelPort);
            } else if (isParallelPortRemoved(parallelPort)){
               deleteParallelPorts.add(virtualParallelPorts.get(deviceId));
            }
         }
      }

      // The result always lists additions first, then edits, then removals.
      parallelPortsConfigSpecs.addAll(getParallelPortSpecsForAdd(additionParallelPortsMap));
      parallelPortsConfigSpecs.addAll(getParallelPortsSpecsForEdit(editParallelPortMap));
      parallelPortsConfigSpecs.addAll(getParallelPortsSpecsForRemove(deleteParallelPorts));
      return parallelPortsConfigSpecs;
   }

   /**
    * Public so callers can create ports directly; a null map returns an empty list without
    * touching the controller lookup.
    */
   public List<VirtualDeviceSpec> getParallelPortSpecsForAdd(
         Map<String, ParallelPortModel> parallelPorts) {

      List<VirtualDeviceSpec> parallelPortConfigSpecs =
            new ArrayList<VirtualDeviceSpec>();

      if (parallelPorts == null) {
         logger.debug("No parallel ports ports to create", new Object[] {});
         return parallelPortConfigSpecs;
      }
      // Keys are sorted by the base helper so new ports are built in id order rather than hash map
      // order.
      SortedSet<String> keys = sortDeviceKeys(parallelPorts.keySet(), PARALLEL_PORT);
      // The whole request is rejected with InvalidArgument before any spec is built when the
      // sorted ids fail the base validation.
      if (!validateDeviceIdsForCreate(keys,PARALLEL_PORT)) {
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_device_ids,
               new Object[] { "Parallel Port devices" });
      }
      // The output list is handed to the controller lookup before any port spec is added to it.
      VirtualController controller = getSIOConroller(virtualDevices, parallelPortConfigSpecs);
      String key;
      for (Iterator<String> iterator = keys.iterator(); iterator.hasNext();) {
         key = iterator.next();
         ParallelPortModel parallelPort = parallelPorts.get(key);
         // Every new port is attached to the same controller key.
         VirtualParallelPort virtualParallelPort =
               createParallelPort(parallelPort,controller.getKey());
         parallelPortConfigSpecs.add(
           deviceToDeviceSpec(virtualParallelPort, DeviceOperation.ADD));
      }
      return parallelPortConfigSpecs;
   }

   /**
    * Only non-null model fields overwrite the device; a non-null spec replaces the entire backing.
    * Exactly one EDIT spec is produced per entry, and a null map yields an empty list.
    */
   private List<VirtualDeviceSpec> getParallelPortsSpecsForEdit(
         Map<ParallelPortModel, VirtualParallelPort> parallelPorts) {

      List<VirtualDeviceSpec> parallelPortsConfigSpecs =
            new ArrayList<VirtualDeviceSpec>();
      if (parallelPorts == null) {
         logger.debug("No parallel ports to update", new Object[] {});
         return parallelPortsConfigSpecs;
      }
      for (Map.Entry<ParallelPortModel, VirtualParallelPort> parallelPortEntry: parallelPorts.entrySet()) {
         ParallelPortModel parallelPort = parallelPortEntry.getKey();
         VirtualParallelPort virtualParallelPort = parallelPortEntry.getValue();
         if (parallelPort.getConnected() != null) {
            virtualParallelPort.getConnectable().setConnected(
                  parallelPort.getConnected());
         }
         if (parallelPort.getStartConnected() != null) {
            virtualParallelPort.getConnectable().setStartConnected(
                  parallelPort.getStartConnected());
         }
         if (parallelPort.getSpec() != null) {
            BackingInfo backing = createParallelPortBacking(parallelPort);
            virtualParallelPort.setBacking(backing);
         }
         parallelPortsConfigSpecs.add(
               deviceToDeviceSpec(virtualParallelPort, DeviceOperation.EDIT));
      }
      return parallelPortsConfigSpecs;
   }

   /**
    * One REMOVE spec per port, in collection order; a null collection yields an empty list.
    */
   private List<VirtualDeviceSpec> getParallelPortsSpecsForRemove(Collection<VirtualParallelPort> parallelPorts) {

      List<VirtualDeviceSpec> parallelPortsConfigSpecs =
            new ArrayList<VirtualDeviceSpec>();
      if (parallelPorts == null) {
         logger.debug("No parallel ports to delete", new Object[] {});
         return parallelPortsConfigSpecs;
      }
      for (VirtualParallelPort parallelPort : parallelPorts) {
         parallelPortsConfigSpecs.add(
           deviceToDeviceSpec(parallelPort, DeviceOperation.REMOVE));
      }
      return parallelPortsConfigSpecs;
   }

   /**
    * Builds a device with a negative temporary key, a fixed label and empty summary, the
    * controller key given, and a backing from the model's spec or the default.
    */
   private VirtualParallelPort createParallelPort(
         ParallelPortModel parallelPort, Integer controllerKey) {
      VirtualParallelPort vpp = new VirtualParallelPortImpl();
      vpp.setControllerKey(controllerKey);
      Integer keyNumber = getKeyNumber(parallelPort.getDeviceId(), PARALLEL_PORT);
      // For "parallel1" the key is -10000 - 1 = -10001.
      vpp.setKey(PARALLEL_PORT_CREATE_KEY - keyNumber);
      vpp.setDeviceInfo(new DescriptionImpl("New Parallel port", ""));
      // Connected keeps the default connect info value unless the model sets it.
      ConnectInfo connectInfo = createDefaultVirtualDeviceConnectInfo();
      if (parallelPort.getConnected() != null) {
         connectInfo.setConnected(parallelPort.getConnected());
      }
      if (parallelPort.getStartConnected() != null) {
         connectInfo.setStartConnected(parallelPort.getStartConnected());
      } else {
         // Start connected is true when the model leaves it unset.
         connectInfo.setStartConnected(true);
      }
      vpp.setConnectable(connectInfo);
      BackingInfo backing = createParallelPortBacking(parallelPort);
      vpp.setBacking(backing);
      return vpp;
   }
   
   /**
    * A unit number of 0 gives "parallel0"; these ids are what update requests are matched against.
    */
   private String getParallelPortDeviceId(VirtualParallelPort virtualParallelPort) {
      Integer unitNumber = virtualParallelPort.getUnitNumber();
      return PARALLEL_PORT+unitNumber;
   }

   /**
    * A null model is the removal marker in an update request.
    */
   private boolean isParallelPortRemoved(ParallelPortModel parallelPort) {
      if(parallelPort == null) {
         return true;
      }
      return false;
   }
   
   /**
    * Returns true when the id's number differs from the unit number or any non-null model field
    * differs from the device. Null model fields count as unchanged.
    */
   private boolean isParallelPortRequiresUpdate(
         ParallelPortModel parallelPort,
         VirtualParallelPort virtualParallelPort) {
      assert (parallelPort != null) : "Invalid argument: parallel port cannot be null";

      // Integer.equals compares values, so the parsed id number and the unit number must be equal
      // as boxed integers.
      boolean isSameUnitNumber =
            getKeyNumber(parallelPort.getDeviceId(), PARALLEL_PORT).equals(virtualParallelPort.getUnitNumber());

      if (!isSameUnitNumber
            || (parallelPort.getConnected() != null
                  && virtualParallelPort.getConnectable().isConnected() != parallelPort
                  .getConnected())
            || (parallelPort.getStartConnected() != null
                  && virtualParallelPort.getConnectable().isStartConnected() != parallelPort
                  .getStartConnected())
            || (parallelPort.getSpec() != null
                  && !parallelPort.getSpec().equals(
                        setParallelPortTypeAndBacking(virtualParallelPort)))) {
         return true;
      }
      return false;
   }

   /**
    * Reads rather than sets: a file backing becomes a FILE spec whose DynamicID has the datastore
    * file type and the file name as id, and a device backing becomes a DEVICE spec with its name
    * and auto detect flag.
    */
   private ParallelPortSpec setParallelPortTypeAndBacking(
         VirtualParallelPort virtualParallelPort) {

      BackingInfo virtualParallelPortBacking = virtualParallelPort.getBacking();
      ParallelPortSpec parallelPortSpec = new ParallelPortSpec();
      if (virtualParallelPortBacking instanceof FileBackingInfo) {
         parallelPortSpec.setType(Type.FILE);
         String fileName =
               ((FileBackingInfo) virtualParallelPortBacking).getFileName();
         DynamicID file = new DynamicID();
         file.setType("com.vmware.vcenter.storage.DatastoreFile");
         file.setId(fileName);
         parallelPortSpec.setFileId(file);
      } else if (virtualParallelPortBacking instanceof DeviceBackingInfo) {
         parallelPortSpec.setType(Type.DEVICE);
         String deviceName =
               ((DeviceBackingInfo) virtualParallelPortBacking).getDeviceName();
         parallelPortSpec.setDeviceName(deviceName);
         Boolean autoDetect =
               ((DeviceBackingInfo) virtualParallelPortBacking)
                     .getUseAutoDetect();
         parallelPortSpec.setAutoDetect(autoDetect);
      } else {
         // Any other backing type, including a null backing, is logged and rejected with
         // InvalidArgument.
         logger.error("Unable to find backing type for parallel port {0}.",
               new Object[] { virtualParallelPort });
         throw VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.invalid_parallel_port_backing_type,
               new Object[] { virtualParallelPort.toString() });
      }
      return parallelPortSpec;
   }

   /**
    * A null spec falls back to the default device backing. A FILE spec needs a non-null file id. A
    * DEVICE spec fills a missing name with an empty string and missing auto detect with false,
    * unlike the default backing, which sets auto detect to true.
    */
   private BackingInfo createParallelPortBacking(ParallelPortModel parallelPort) {
      ParallelPortSpec parallelPortSpec = parallelPort.getSpec();
      if (parallelPortSpec == null) {
         return createDefaultParallelPortBacking(parallelPort);
      }
      // The spec's type must be non-null here or the switch fails.
      switch (parallelPortSpec.getType().getEnumValue()) {
         case FILE:
            FileBackingInfo fileBacking =
                  new FileBackingInfoImpl();
            String fileName = parallelPortSpec.getFileId().getId();
            fileBacking.setFileName(fileName);
            return fileBacking;
         case DEVICE:
            DeviceBackingInfo deviceBacking =
                  new DeviceBackingInfoImpl();
            String deviceName =
                  parallelPortSpec.getDeviceName() == null
                        ? ""
                        : parallelPortSpec.getDeviceName();
            deviceBacking.setDeviceName(deviceName);
            Boolean autoDetect =
                  parallelPortSpec.getAutoDetect() == null
                        ? false
                        : parallelPortSpec.getAutoDetect();
            deviceBacking.setUseAutoDetect(autoDetect);
            return deviceBacking;
         // _UNKNOWN is logged and rejected with InvalidArgument.
         case _UNKNOWN:
            logger.error("Invalid backing type {0} for parallel port.",
                  new Object[] { parallelPortSpec.getType().getEnumValue() });
            throw VapiErrorBuilder.build(InvalidArgument.class,
                  MessageKeys.invalid_parallel_port_backing_type,
                  new Object[] { parallelPortSpec.getType().getEnumValue() });
         // Any other enum value gets the same default backing as a null spec.
         default:
            return createDefaultParallelPortBacking(parallelPort);
      }
   }

   /**
    * The name is the base device path plus the id's key number, and auto detect is always on.
    */
   private DeviceBackingInfo createDefaultParallelPortBacking(ParallelPortModel parallelPort) {
      DeviceBackingInfo defaultBacking = new DeviceBackingInfoImpl();
      String defaultDeviceName = PARALLEL_PORT_DEVICE_NAME + getKeyNumber(parallelPort.getDeviceId(),PARALLEL_PORT);
      defaultBacking.setDeviceName(defaultDeviceName);
      defaultBacking.setUseAutoDetect(true);
      return defaultBacking;
   }

   /**
    * Keys ports by unit-number ids; two ports with the same unit number leave only the later one.
    */
   private Map<String, VirtualParallelPort> getVirtualParallelPorts() {
      HashMap<String, VirtualParallelPort> parallelPortMap =
            new HashMap<String, VirtualParallelPort>();
      for (VirtualParallelPort device : virtualParallelPorts) {
         parallelPortMap.put(getParallelPortDeviceId(device), device);
      }
      return parallelPortMap;
   }
}

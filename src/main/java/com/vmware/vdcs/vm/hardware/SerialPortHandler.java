/*
 * Translates between a VM's virtual serial port devices and the SerialPortModel map keyed by
 * device ids such as "serial1". The device list is captured once by a constructor, from a device
 * array, a VM's ConfigInfo or a list of device specs. getSerialPorts reads the captured ports into
 * models, turning each backing into a SerialPortSpec through setSerialPortTypeAndBacking.
 * getSerialPortDeviceSpecsForUpdate diffs a requested map against the captured ports and returns
 * ADD, then EDIT, then REMOVE device specs, built by createSerialPort, createSerialPortBacking and
 * the inherited DeviceHandler helpers. The edit path changes the captured port objects in place,
 * so later reads see the new values.
 */
package com.vmware.vdcs.vm.hardware;

import com.vmware.vapi.std.DynamicID;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.vdcs.SerialPortModel;
import com.vmware.vcenter.vdcs.SerialPortSpec;
import com.vmware.vdcs.vm.MessageKeys;
import com.vmware.vim.binding.impl.vim.DescriptionImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualSerialPortImpl;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualController;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualSerialPort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Handler for VirtualSerialPort
 */
public class SerialPortHandler extends DeviceHandler {
    /**
     * Base for the temporary keys of ports being added: createSerialPort subtracts the key number,
     * so a port whose key number is 2 gets key -9002, a negative value as the vSphere API uses for
     * devices not yet created.
     */
    private static final int SERIAL_PORT_CREATE_KEY = -9000;
    /**
     * Subtracted from an existing port's device key in getSerialPorts to form its device id, so
     * key 9001 becomes "serial1".
     */
    private static final int SERIAL_PORT_KEY_OFFSET = 9000;
    /**
     * Prefix of the default host device name; createDefaultSerialPortBacking appends the key
     * number, so key number 0 gives "/dev/char/serial/uart0".
     */
    private static final String SERIAL_PORT_DEVICE_NAME =
            "/dev/char/serial/uart";
    /**
     * Prefix of every device id produced here, and the device type passed to the inherited key
     * helpers.
     */
    public static final String SERIAL_PORT = "serial";
    /**
     * Compared case-insensitively with pipe endpoints and URI directions when reading backings.
     */
    public static final String SERIAL_PORT_CLIENT = "client";
    public static final String SERIAL_PORT_SERVER = "server";
    /**
     * Type set on the DynamicID that carries a file backing's file name in a FILE SerialPortSpec.
     */
    public static final String DATASTORE_FILE = "com.vmware.vcenter.storage.DatastoreFile";

    /**
     * Only the serial ports among the captured devices; these are the ports read, diffed and
     * edited.
     */
    private final List<VirtualSerialPort> virtualSerialPorts;
    /**
     * Every captured device of any kind, handed to the controller lookup when ports are added.
     */
    private final List<VirtualDevice> virtualDevices;

    /**
     * A null array leaves both lists empty; otherwise every device is kept in virtualDevices and
     * the serial ports are also kept in virtualSerialPorts.
     */
    public SerialPortHandler(VirtualDevice[] existingDevices) {
        virtualSerialPorts = new ArrayList<>();
        virtualDevices = new ArrayList<>();
        if (existingDevices != null) {
            for (VirtualDevice device: existingDevices) {
                if (device instanceof VirtualSerialPort) {
                    virtualSerialPorts.add((VirtualSerialPort) device);
                }
            }
            virtualDevices.addAll(Arrays.asList(existingDevices));
        }
    }

    /**
     * Reads the device array from the config's hardware, so configInfo and its hardware must be
     * non-null.
     */
    public SerialPortHandler(ConfigInfo configInfo) {
        this(configInfo.getHardware().getDevice());
    }

    /**
     * Takes the device out of each spec whatever that spec's operation is; a null list leaves both
     * lists empty.
     */
    public SerialPortHandler(List<VirtualDeviceSpec> existingDeviceSpecList) {
        virtualDevices = new ArrayList<>();
        virtualSerialPorts = new ArrayList<>();

        if (existingDeviceSpecList != null) {
            for (VirtualDeviceSpec vds : existingDeviceSpecList) {
                VirtualDevice device = vds.getDevice();
                virtualDevices.add(device);
                if (device instanceof VirtualSerialPort) {
                    virtualSerialPorts.add((VirtualSerialPort) device);
                }
            }
        }
    }

    /**
     * Builds one model per captured port, keyed by its device id. The id here comes from the
     * device key minus 9000, while the update diff identifies ports by "serial" plus unit number.
     * A backing that setSerialPortTypeAndBacking cannot map throws InvalidArgument and no map is
     * returned.
     */
    public Map<String, SerialPortModel> getSerialPorts() {
        Map<String, SerialPortModel> serialPortMap = new HashMap<>();
        for (VirtualSerialPort serialPortDevice : virtualSerialPorts) {
            SerialPortModel serialPort = new SerialPortModel();
            serialPort.setConnected(serialPortDevice.getConnectable()
                    .isConnected());
            serialPort.setStartConnected(serialPortDevice.getConnectable()
                    .isStartConnected());
            serialPort.setDeviceId(new StringBuilder(SERIAL_PORT).append(
                    serialPortDevice.getKey() - SERIAL_PORT_KEY_OFFSET)
                    .toString());
            serialPort.setYieldOnPoll(serialPortDevice.isYieldOnPoll());
            serialPort.setLabel(serialPortDevice.getDeviceInfo().getLabel());
            serialPort.setSpec(setSerialPortTypeAndBacking(serialPortDevice));
            serialPortMap.put(serialPort.getDeviceId(), serialPort);
        }
        return serialPortMap;
    }

    /**
     * Returns the internal list itself, so changes a caller makes to it are seen by every later
     * call.
     */
    public List<VirtualSerialPort> getVirtualSerialPorts() {
        return virtualSerialPorts;
    }

    /**
     * Creates and returns device spec lists with operation (ADD/EDIT/REMOVE)
     */
    public List<VirtualDeviceSpec> getSerialPortDeviceSpecsForUpdate(
            Map<String, SerialPortModel> serialPorts) {
        // A null request is treated as empty, which yields an empty spec list; ports missing from
        // the request are left unchanged.
        List<VirtualDeviceSpec> serialPortsConfigSpecs = new ArrayList<>();
        if (serialPorts == null) {
            serialPorts = new HashMap<>();
        }

        Map<String, SerialPortModel> serialPortsToAdd = new HashMap<>();
        Map<SerialPortModel, VirtualSerialPort> serialPortsToEdit =
                new HashMap<>();
        List<VirtualSerialPort> serialPortsToDelete = new ArrayList<>();
        // Existing ports keyed by "serial" plus unit number, the form the requested ids are
        // matched against.
        Map<String, VirtualSerialPort> serialPortMap =
                getVirtualSerialPortsWithDeviceIds();

        Set<String> virtualSerialPortIds = serialPortMap.keySet();
        Set<String> serialPortDeviceIds = serialPorts.keySet();
        // A null model means remove. Example: existing serial0 and serial1, request {serial0:
        // connected changed, serial1: null, serial2: new model} gives an edit for serial0, a
        // remove for serial1 and an add for serial2.
        for (String deviceId : serialPortDeviceIds) {
            SerialPortModel serialPort = serialPorts.get(deviceId);
            // A null model for an id with no existing port is dropped, since there is nothing to
            // remove.
            if (!virtualSerialPortIds.contains(deviceId)
                    && !isSerialPortRemoved(serialPort)) {
                // get a list of serialPorts to add
                serialPortsToAdd.put(deviceId, serialPort);
            }
            if (virtualSerialPortIds.contains(deviceId)) {
                VirtualSerialPort virtualSerialPort =
                        serialPortMap.get(deviceId);
                // An existing port whose model matches it field by field, with no spec given, gets
                // no spec at all.
                if (!isSerialPortRemoved(serialPort)
                        && isSerialPortRequiresUpdate(serialPort,
                                virtualSerialPort)) {
                    // get a list of serialPorts to update
                    serialPortsToEdit.put(serialPort, virtualSerialPort);
                } else if (isSerialPortRemoved(serialPort)) {
                    // get a list of serialPorts to remove
                    serialPortsToDelete.add(serialPortMap.get(deviceId));
                }
            }
        }
        /*
         * Add the DeviceChanges to the list of configurations for the VM.
         * The order of the changes is done according to the order: ADD, EDIT
         * AND REMOVE
         */
        serialPortsConfigSpecs
                .addAll(getSerialPortDeviceSpecsForAdd(serialPortsToAdd));
        serialPortsConfigSpecs.addAll(getEditSerialPortsSpec(serialPortsToEdit));
        serialPortsConfigSpecs
                .addAll(getRemoveSerialPortsSpec(serialPortsToDelete));

        return serialPortsConfigSpecs;
    }

    /**
     * Create device spec for add operation
     */
    public List<VirtualDeviceSpec> getSerialPortDeviceSpecsForAdd(
            Map<String, SerialPortModel> serialPorts) {
        // A null map returns an empty list without validation.
        List<VirtualDeviceSpec> serialPortsConfigSpecs = new ArrayList<>();
        if (serialPorts == null) {
            logger.debug("No serial ports to add");
            return serialPortsConfigSpecs;
        }

        // Sorting the requested ids fixes the order in which the add specs are emitted, and the
        // same sorted set is what gets validated.
        SortedSet<String> keys =
                sortDeviceKeys(serialPorts.keySet(), SERIAL_PORT);

        // Fails the whole add with InvalidArgument before any spec is built if the inherited id
        // check rejects the set.
        if (!validateDeviceIdsForCreate(keys, SERIAL_PORT)) {
            throw VapiErrorBuilder.build(InvalidArgument.class,
                    MessageKeys.invalid_device_ids, "Serial Port devices");
        }

        // The spec list that will be returned is passed in, so anything the helper appends to it
        // comes before the port specs; its key becomes the controller key of every new port.
        VirtualController controller =
                getSIOConroller(virtualDevices, serialPortsConfigSpecs);

        for (String key : keys) {
            SerialPortModel serialPort = serialPorts.get(key);
            VirtualSerialPort virtualSerialPort =
                    createSerialPort(serialPort, controller.getKey());
            serialPortsConfigSpecs.add(deviceToDeviceSpec(virtualSerialPort,
                    DeviceOperation.ADD));
        }

        return serialPortsConfigSpecs;
    }

  /**
   * Create spec for edit operation.
   */
    private List<VirtualDeviceSpec> getEditSerialPortsSpec(
            Map<SerialPortModel, VirtualSerialPort> serialPorts) {
        // A null map returns an empty list.
        List<VirtualDeviceSpec> serialPortsConfigSpecs = new ArrayList<>();
        if (serialPorts == null) {
            logger.debug("No serial ports to update");
            return serialPortsConfigSpecs;
        }
        // Every entry yields an EDIT spec, even if none of the model's fields is set.
        for (Map.Entry<SerialPortModel, VirtualSerialPort> serialPortEntry : serialPorts
                .entrySet()) {
            // The existing port object is changed in place, not copied, so the captured list
            // carries these edits too.
            SerialPortModel serialPort = serialPortEntry.getKey();
            VirtualSerialPort virtualSerialPort = serialPortEntry.getValue();

            // Null model fields leave the port's current values alone; only set fields are
            // written.
            if (serialPort.getYieldOnPoll() != null) {
                virtualSerialPort.setYieldOnPoll(serialPort.getYieldOnPoll());
            }
            if (serialPort.getConnected() != null) {
                virtualSerialPort.getConnectable().setConnected(
                        serialPort.getConnected());
            }
            if (serialPort.getStartConnected() != null) {
                virtualSerialPort.getConnectable().setStartConnected(
                        serialPort.getStartConnected());
            }
            // A non-null spec always replaces the whole backing, even if it describes the current
            // one.
            if (serialPort.getSpec() != null) {
                VirtualDevice.BackingInfo backing = createSerialPortBacking(serialPort);
                virtualSerialPort.setBacking(backing);
            }
            serialPortsConfigSpecs.add(deviceToDeviceSpec(virtualSerialPort,
                    DeviceOperation.EDIT));
        }
        return serialPortsConfigSpecs;
    }

    /**
     * Create spec for remove operation.
     */
    private List<VirtualDeviceSpec> getRemoveSerialPortsSpec(
            Collection<VirtualSerialPort> serialPorts) {
        // A null collection returns an empty list; otherwise one REMOVE spec per port, in the
        // collection's order.
        List<VirtualDeviceSpec> serialPortsConfigSpecs = new ArrayList<>();
        if (serialPorts == null) {
            logger.debug("No serial ports to delete");
        } else {
            for (VirtualSerialPort serialPort : serialPorts) {
                serialPortsConfigSpecs.add(deviceToDeviceSpec(serialPort,
                        DeviceOperation.REMOVE));
            }
        }
        return serialPortsConfigSpecs;
    }

    /**
     * Two ports with the same unit number collapse to one entry, the later in list order.
     */
    private Map<String, VirtualSerialPort> getVirtualSerialPortsWithDeviceIds() {
        HashMap<String, VirtualSerialPort> serialPortMap = new HashMap<>();
        for (VirtualSerialPort device : virtualSerialPorts) {
            serialPortMap.put(getSerialPortDeviceId(device), device);
        }
        return serialPortMap;
    }

     /**
     * Create Virtual Serial Port.
     */
    private VirtualSerialPort createSerialPort(SerialPortModel serialPort,
            Integer controllerKey) {
        // A new port gets no unit number here; only its controller key, temporary key, label,
        // connection state, yield-on-poll and backing are set.
        VirtualSerialPort vsp = new VirtualSerialPortImpl();
        vsp.setControllerKey(controllerKey);
        Integer keyNumber =
                getKeyNumber(serialPort.getDeviceId(), SERIAL_PORT);
        // Example: a key number of 1 gives key -9001, so ports added in one request get distinct
        // keys when their key numbers differ.
        vsp.setKey(SERIAL_PORT_CREATE_KEY - keyNumber);
        vsp.setDeviceInfo(new DescriptionImpl("New Serial port", ""));
        // Connected stays at the inherited default unless the model sets it, but start-connected
        // defaults to true when the model leaves it null.
        VirtualDevice.ConnectInfo connectInfo = createDefaultVirtualDeviceConnectInfo();
        if (serialPort.getConnected() != null) {
            connectInfo.setConnected(serialPort.getConnected());
        }
        if (serialPort.getStartConnected() != null) {
            connectInfo.setStartConnected(serialPort.getStartConnected());
        } else {
            connectInfo.setStartConnected(true);
        }
        // Yield-on-poll stays unset on the new port when the model leaves it null.
        if (serialPort.getYieldOnPoll() != null) {
            vsp.setYieldOnPoll(serialPort.getYieldOnPoll());
        }
        vsp.setConnectable(connectInfo);
        VirtualDevice.BackingInfo backing = createSerialPortBacking(serialPort);
        vsp.setBacking(backing);
        return vsp;
    }

    /**
     * Builds a backing from the model's spec, filling null optional strings with "" and null flags
     * with false. With no spec, or a type not listed below, it falls back to the default host
     * device backing. An _UNKNOWN type throws InvalidArgument.
     */
    private VirtualDevice.BackingInfo createSerialPortBacking(SerialPortModel serialPort) {
        SerialPortSpec serialPortSpec = serialPort.getSpec();
        if (serialPortSpec == null) {
            return createDefaultSerialPortBacking(serialPort);
        }

        switch (serialPortSpec.getType().getEnumValue()) {
        case FILE:
            VirtualSerialPort.FileBackingInfo fileBacking =
                    new VirtualSerialPortImpl.FileBackingInfoImpl();
            // The file name is the id of the spec's file DynamicID, the same form
            // setSerialPortTypeAndBacking produces when reading a file backing.
            String fileName = serialPortSpec.getFileId().getId();
            fileBacking.setFileName(fileName);
            return fileBacking;
        case DEVICE:
            VirtualSerialPort.DeviceBackingInfo deviceBacking =
                    new VirtualSerialPortImpl.DeviceBackingInfoImpl();
            String deviceName =
                    serialPortSpec.getDeviceName() == null ? ""
                            : serialPortSpec.getDeviceName();
            deviceBacking.setDeviceName(deviceName);
            // Auto-detect defaults to false here, unlike the default backing, which sets it to
            // true.
            Boolean autoDetect =
                    serialPortSpec.getAutoDetect() == null ? false
                            : serialPortSpec.getAutoDetect();
            deviceBacking.setUseAutoDetect(autoDetect);
            return deviceBacking;
        case URI:
            VirtualSerialPort.URIBackingInfo uriBacking =
                    new VirtualSerialPortImpl.URIBackingInfoImpl();
            // The direction must be set in the spec; its enum value's text is stored as the
            // backing's direction string.
            uriBacking.setDirection(serialPortSpec.getDirection()
                    .getEnumValue().toString());
            String serviceUri =
                    serialPortSpec.getServiceUri() == null ? ""
                            : serialPortSpec.getServiceUri();
            uriBacking.setServiceURI(serviceUri);
            String proxyUri =
                    serialPortSpec.getProxyUri() == null ? "" : serialPortSpec
                            .getProxyUri();
            uriBacking.setProxyURI(proxyUri);
            return uriBacking;
        case PIPE:
            VirtualSerialPortImpl.PipeBackingInfoImpl pipeBacking =
                    new VirtualSerialPortImpl.PipeBackingInfoImpl();
            String pipeName =
                    serialPortSpec.getPipeName() == null ? ""
                            : serialPortSpec.getPipeName();
            pipeBacking.setPipeName(pipeName);
            // The endpoint must be set in the spec; its enum value's text becomes the backing's
            // endpoint string.
            pipeBacking.setEndpoint(serialPortSpec.getEndpoint()
                    .getEnumValue().toString());
            Boolean noRxLoss =
                    serialPortSpec.getNoRxLoss() == null ? false
                            : serialPortSpec.getNoRxLoss();
            pipeBacking.setNoRxLoss(noRxLoss);
            return pipeBacking;
        case THIN_PRINT:
            // A thin print backing has no fields to copy from the spec.
            return new VirtualSerialPortImpl.ThinPrintBackingInfoImpl();
        case _UNKNOWN:
            logger.error("Invalid backing type {0} for serial port.",
                    serialPortSpec.getType().getEnumValue());
            throw VapiErrorBuilder.build(InvalidArgument.class,
                    MessageKeys.invalid_serial_port_backing_type,
                    serialPortSpec.getType().getEnumValue());
        default:
            // Types that none of the cases above match get the same backing as a port with no
            // spec.
            VirtualSerialPort.DeviceBackingInfo defaultBacking =
                    createDefaultSerialPortBacking(serialPort);
            return defaultBacking;
        }
    }

    /**
     * Host device backing named from SERIAL_PORT_DEVICE_NAME plus the model's key number, with
     * auto-detect on.
     */
    private VirtualSerialPort.DeviceBackingInfo createDefaultSerialPortBacking(
            SerialPortModel serialPort) {
        VirtualSerialPort.DeviceBackingInfo defaultBacking =
                new VirtualSerialPortImpl.DeviceBackingInfoImpl();
        String defaultDeviceName =
                new StringBuilder(SERIAL_PORT_DEVICE_NAME).append(
                        getKeyNumber(serialPort.getDeviceId(),
                                SERIAL_PORT)).toString();
        defaultBacking.setDeviceName(defaultDeviceName);
        defaultBacking.setUseAutoDetect(true);
        return defaultBacking;
    }

    /**
     * Reverse of createSerialPortBacking: the backing's runtime type chooses the spec type, and
     * its fields are copied as they are, nulls included. A backing of any other type, including
     * null, throws InvalidArgument, which aborts getSerialPorts.
     */
    private SerialPortSpec setSerialPortTypeAndBacking(
            VirtualSerialPort virtualSerialPort) {
        VirtualDevice.BackingInfo virtualSerialPortBacking = virtualSerialPort.getBacking();
        SerialPortSpec serialPortSpec = new SerialPortSpec();

        if (virtualSerialPortBacking instanceof VirtualSerialPort.FileBackingInfo) {
            serialPortSpec.setType(SerialPortSpec.Type.FILE);
            String fileName =
                    ((VirtualSerialPort.FileBackingInfo) virtualSerialPortBacking)
                            .getFileName();
            // Wraps the file name in a DynamicID of type DATASTORE_FILE, which
            // createSerialPortBacking reads back through getFileId().getId().
            DynamicID file = new DynamicID();
            file.setType(DATASTORE_FILE);
            file.setId(fileName);
            serialPortSpec.setFileId(file);
        } else if (virtualSerialPortBacking instanceof VirtualSerialPort.DeviceBackingInfo) {
            serialPortSpec.setType(SerialPortSpec.Type.DEVICE);
            String deviceName =
                    ((VirtualSerialPort.DeviceBackingInfo) virtualSerialPortBacking)
                            .getDeviceName();
            serialPortSpec.setDeviceName(deviceName);
            Boolean autoDetect =
                    ((VirtualSerialPort.DeviceBackingInfo) virtualSerialPortBacking)
                            .getUseAutoDetect();
            serialPortSpec.setAutoDetect(autoDetect);
        } else if (virtualSerialPortBacking instanceof VirtualSerialPort.PipeBackingInfo) {
            serialPortSpec.setType(SerialPortSpec.Type.PIPE);
            String pipeName =
                    ((VirtualSerialPort.PipeBackingInfo) virtualSerialPortBacking)
                            .getPipeName();
            serialPortSpec.setPipeName(pipeName);
            // Endpoint strings other than "client" or "server" in any case make this throw
            // InvalidArgument.
            SerialPortSpec.EndPointType pipeBackingEndPoint =
                    getPipeBackingEndPointType(virtualSerialPort);
            serialPortSpec.setEndpoint(pipeBackingEndPoint);
            Boolean noRxLoss =
                    ((VirtualSerialPort.PipeBackingInfo) virtualSerialPortBacking)
                            .getNoRxLoss();
            serialPortSpec.setNoRxLoss(noRxLoss);
        } else if (virtualSerialPortBacking instanceof VirtualSerialPort.URIBackingInfo) {
            serialPortSpec.setType(SerialPortSpec.Type.URI);
            String serviceURI =
                    ((VirtualSerialPort.URIBackingInfo) virtualSerialPortBacking)
                            .getServiceURI();
            serialPortSpec.setServiceUri(serviceURI);
            String proxyURI =
                    ((VirtualSerialPort.URIBackingInfo) virtualSerialPortBacking)
                            .getProxyURI();
            serialPortSpec.setProxyUri(proxyURI);
            // Direction strings other than "client" or "server" in any case make this throw
            // InvalidArgument.
            SerialPortSpec.DirectionType uriBackingDirection =
                    getUriBackingDirectionType(virtualSerialPort);
            serialPortSpec.setDirection(uriBackingDirection);
        } else if (virtualSerialPortBacking instanceof VirtualSerialPort.ThinPrintBackingInfo) {
            serialPortSpec.setType(SerialPortSpec.Type.THIN_PRINT);
        } else {
            logger.error("Unable to find backing type for serial port {0}.",
                    virtualSerialPort);
            throw VapiErrorBuilder.build(InvalidArgument.class,
                    MessageKeys.invalid_serial_port_backing_type,
                    virtualSerialPort);
        }
        return serialPortSpec;
    }

    private SerialPortSpec.EndPointType getPipeBackingEndPointType(
            VirtualSerialPort virtualSerialPort) {
        // Callers pass only ports already checked to have a pipe backing, so the cast holds; a
        // null endpoint string would throw on the comparison.
        VirtualSerialPort.PipeBackingInfo virtualSerialPortBacking =
                (VirtualSerialPort.PipeBackingInfo) virtualSerialPort
                        .getBacking();
        // Case-insensitive, so "CLIENT" and "Client" both map to CLIENT.
        if (virtualSerialPortBacking.getEndpoint().equalsIgnoreCase(
                SERIAL_PORT_CLIENT)) {
            return SerialPortSpec.EndPointType.CLIENT;
        } else if (virtualSerialPortBacking.getEndpoint().equalsIgnoreCase(
                SERIAL_PORT_SERVER)) {
            return SerialPortSpec.EndPointType.SERVER;
        } else {
            logger.error(
                    "Not a valid endpoint type for serial port pipe backing {0}.",
                    virtualSerialPort);
            throw VapiErrorBuilder.build(InvalidArgument.class,
                    MessageKeys.invalid_serial_port_pipe_backing_endpoint,
                    virtualSerialPort);
        }
    }

    private SerialPortSpec.DirectionType getUriBackingDirectionType(
            VirtualSerialPort virtualSerialPort) {
        // Callers pass only ports already checked to have a URI backing, so the cast holds.
        VirtualSerialPort.URIBackingInfo virtualSerialPortBacking =
                (VirtualSerialPort.URIBackingInfo) virtualSerialPort
                        .getBacking();
        // Matched case-insensitively, like the pipe endpoint, so "Server" maps to SERVER.
        if (virtualSerialPortBacking.getDirection().equalsIgnoreCase(
                SERIAL_PORT_CLIENT)) {
            return SerialPortSpec.DirectionType.CLIENT;
        } else if (virtualSerialPortBacking.getDirection().equalsIgnoreCase(
                SERIAL_PORT_SERVER)) {
            return SerialPortSpec.DirectionType.SERVER;
        } else {
            logger.error(
                    "Not a valid direction type for serial port uri backing {0}.",
                    virtualSerialPort);
            throw VapiErrorBuilder.build(InvalidArgument.class,
                    MessageKeys.invalid_serial_port_uri_backing_direction,
                    virtualSerialPort);
        }
    }

    /**
     * Unit number 3 gives "serial3"; a null unit number gives "seriallnull" as StringBuilder
     * writes "null".
     */
    private String getSerialPortDeviceId(VirtualSerialPort virtualSerialPort) {
        Integer unitNumber = virtualSerialPort.getUnitNumber();
        return new StringBuilder(SERIAL_PORT).append(unitNumber).toString();
    }

    /**
     * Checks whether the device is removed.
     */
    private boolean isSerialPortRemoved(SerialPortModel serialPort) {
        // A null model in a request is how a caller asks for the port to be removed.
        if (serialPort == null) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether the device needs to be updated. Unset fields count as
     * unchanged.
     */
    private boolean isSerialPortRequiresUpdate(SerialPortModel serialPort,
            VirtualSerialPort virtualSerialPort) {
        // Only checked when assertions are enabled; otherwise a null model would fail on the
        // getDeviceId call below.
        assert (serialPort != null) : "Invalid argument: serial port cannot be null";

        // The inherited helper's key number for the requested id is compared with the port's unit
        // number; a mismatch alone makes the port need an update.
        boolean isSameUnitNumber =
                getKeyNumber(serialPort.getDeviceId(), SERIAL_PORT)
                        .equals(virtualSerialPort.getUnitNumber());
        // Each boolean field counts as unchanged when null or equal to the port's value. Any
        // non-null spec forces an update, since backings are not compared. Example: connected=true
        // on a connected port with the other fields null and no spec returns false.
        if (isSameUnitNumber
                && (serialPort.getConnected() == null
                        || virtualSerialPort.getConnectable().isConnected() == serialPort
                                .getConnected())
                && (serialPort.getStartConnected() == null
                        || virtualSerialPort.getConnectable().isStartConnected() == serialPort
                                .getStartConnected())
                && (serialPort.getYieldOnPoll() == null
                        || virtualSerialPort.isYieldOnPoll() == serialPort
                                .getYieldOnPoll())
                && serialPort.getSpec() == null) {
            return false;
        }
        return true;
    }
}

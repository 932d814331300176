// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.SerialPortSpec (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;
import com.vmware.vapi.std.DynamicID;
import java.net.URI;

public class SerialPortSpec extends StructBase {
   public Boolean getAutoDetect() { return (Boolean) _get("auto_detect"); }
   public void setAutoDetect(Boolean autoDetect) { _set("auto_detect", autoDetect); }
   public String getDeviceName() { return (String) _get("device_name"); }
   public void setDeviceName(String deviceName) { _set("device_name", deviceName); }
   public SerialPortSpec.DirectionType getDirection() { return (SerialPortSpec.DirectionType) _get("direction"); }
   public void setDirection(SerialPortSpec.DirectionType direction) { _set("direction", direction); }
   public SerialPortSpec.EndPointType getEndpoint() { return (SerialPortSpec.EndPointType) _get("endpoint"); }
   public void setEndpoint(SerialPortSpec.EndPointType endpoint) { _set("endpoint", endpoint); }
   public DynamicID getFileId() { return (DynamicID) _get("file_id"); }
   public void setFileId(DynamicID fileId) { _set("file_id", fileId); }
   public Boolean getNoRxLoss() { return (Boolean) _get("no_rx_loss"); }
   public void setNoRxLoss(Boolean noRxLoss) { _set("no_rx_loss", noRxLoss); }
   public String getPipeName() { return (String) _get("pipe_name"); }
   public void setPipeName(String pipeName) { _set("pipe_name", pipeName); }
   public String getProxyUri() { return (String) _get("proxy_uri"); }
   public void setProxyUri(String proxyUri) { _set("proxy_uri", proxyUri); }
   public String getServiceUri() { return (String) _get("service_uri"); }
   public void setServiceUri(String serviceUri) { _set("service_uri", serviceUri); }
   public SerialPortSpec.Type getType() { return (SerialPortSpec.Type) _get("type"); }
   public void setType(SerialPortSpec.Type type) { _set("type", type); }
   public static final class DirectionType extends ApiEnumeration<DirectionType> {
      public enum Values { CLIENT, SERVER, _UNKNOWN }
      public static final DirectionType CLIENT = new DirectionType("CLIENT");
      public static final DirectionType SERVER = new DirectionType("SERVER");
      private DirectionType(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static DirectionType valueOf(String name) { return _lookup(DirectionType.class, name); }
   }
   public static final class EndPointType extends ApiEnumeration<EndPointType> {
      public enum Values { CLIENT, SERVER, _UNKNOWN }
      public static final EndPointType CLIENT = new EndPointType("CLIENT");
      public static final EndPointType SERVER = new EndPointType("SERVER");
      private EndPointType(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static EndPointType valueOf(String name) { return _lookup(EndPointType.class, name); }
   }
   public static final class Type extends ApiEnumeration<Type> {
      public enum Values { DEVICE, FILE, PIPE, THIN_PRINT, URI, _UNKNOWN }
      public static final Type DEVICE = new Type("DEVICE");
      public static final Type FILE = new Type("FILE");
      public static final Type PIPE = new Type("PIPE");
      public static final Type THIN_PRINT = new Type("THIN_PRINT");
      public static final Type URI = new Type("URI");
      private Type(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static Type valueOf(String name) { return _lookup(Type.class, name); }
   }
}

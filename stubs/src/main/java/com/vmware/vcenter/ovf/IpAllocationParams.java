// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.IpAllocationParams (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;
import java.util.List;

public class IpAllocationParams extends StructBase {
   public IpAllocationParams.IpAllocationPolicy getIpAllocationPolicy() { return (IpAllocationParams.IpAllocationPolicy) _get("ip_allocation_policy"); }
   public void setIpAllocationPolicy(IpAllocationParams.IpAllocationPolicy ipAllocationPolicy) { _set("ip_allocation_policy", ipAllocationPolicy); }
   public IpAllocationParams.IpProtocol getIpProtocol() { return (IpAllocationParams.IpProtocol) _get("ip_protocol"); }
   public void setIpProtocol(IpAllocationParams.IpProtocol ipProtocol) { _set("ip_protocol", ipProtocol); }
   public List<IpAllocationParams.IpAllocationScheme> getSupportedAllocationScheme() { return (List<IpAllocationParams.IpAllocationScheme>) _get("supported_allocation_scheme"); }
   public void setSupportedAllocationScheme(List<IpAllocationParams.IpAllocationScheme> supportedAllocationScheme) { _set("supported_allocation_scheme", supportedAllocationScheme); }
   public List<IpAllocationParams.IpAllocationPolicy> getSupportedIpAllocationPolicy() { return (List<IpAllocationParams.IpAllocationPolicy>) _get("supported_ip_allocation_policy"); }
   public void setSupportedIpAllocationPolicy(List<IpAllocationParams.IpAllocationPolicy> supportedIpAllocationPolicy) { _set("supported_ip_allocation_policy", supportedIpAllocationPolicy); }
   public List<IpAllocationParams.IpProtocol> getSupportedIpProtocol() { return (List<IpAllocationParams.IpProtocol>) _get("supported_ip_protocol"); }
   public void setSupportedIpProtocol(List<IpAllocationParams.IpProtocol> supportedIpProtocol) { _set("supported_ip_protocol", supportedIpProtocol); }
   public String getType() { return (String) _get("type"); }
   public void setType(String type) { _set("type", type); }
   public static final class IpAllocationPolicy extends ApiEnumeration<IpAllocationPolicy> {
      public enum Values { DHCP, STATIC_IPPOOL, STATIC_MANUAL, TRANSIENT_IPPOOL, _UNKNOWN }
      public static final IpAllocationPolicy DHCP = new IpAllocationPolicy("DHCP");
      public static final IpAllocationPolicy STATIC_IPPOOL = new IpAllocationPolicy("STATIC_IPPOOL");
      public static final IpAllocationPolicy STATIC_MANUAL = new IpAllocationPolicy("STATIC_MANUAL");
      public static final IpAllocationPolicy TRANSIENT_IPPOOL = new IpAllocationPolicy("TRANSIENT_IPPOOL");
      private IpAllocationPolicy(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static IpAllocationPolicy valueOf(String name) { return _lookup(IpAllocationPolicy.class, name); }
   }
   public static final class IpAllocationScheme extends ApiEnumeration<IpAllocationScheme> {
      public enum Values { DHCP, OVF_ENVIRONMENT, _UNKNOWN }
      public static final IpAllocationScheme DHCP = new IpAllocationScheme("DHCP");
      public static final IpAllocationScheme OVF_ENVIRONMENT = new IpAllocationScheme("OVF_ENVIRONMENT");
      private IpAllocationScheme(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static IpAllocationScheme valueOf(String name) { return _lookup(IpAllocationScheme.class, name); }
   }
   public static final class IpProtocol extends ApiEnumeration<IpProtocol> {
      public enum Values { IPV4, IPV6, _UNKNOWN }
      public static final IpProtocol IPV4 = new IpProtocol("IPV4");
      public static final IpProtocol IPV6 = new IpProtocol("IPV6");
      private IpProtocol(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static IpProtocol valueOf(String name) { return _lookup(IpProtocol.class, name); }
   }
}

// Stand-in for the vAPI binding structure com.vmware.vcenter.vdcs.IpAssignment (written from this project's calls).
package com.vmware.vcenter.vdcs;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;
import java.util.List;

/**
 * Keeps an IP allocation policy and protocol plus lists of supported schemes and protocols; the
 * list getters cast unchecked, so a list holding another type fails only when an element is read
 * as that type. Three ApiEnumeration types follow one pattern: named constants, an _UNKNOWN value
 * and a _lookup-based valueOf.
 */
public class IpAssignment extends StructBase {
   public IpAssignment.IpAllocationPolicy getIpAllocationPolicy() { return (IpAssignment.IpAllocationPolicy) _get("ip_allocation_policy"); }
   public void setIpAllocationPolicy(IpAssignment.IpAllocationPolicy ipAllocationPolicy) { _set("ip_allocation_policy", ipAllocationPolicy); }
   public IpAssignment.Protocol getIpProtocol() { return (IpAssignment.Protocol) _get("ip_protocol"); }
   public void setIpProtocol(IpAssignment.Protocol ipProtocol) { _set("ip_protocol", ipProtocol); }
   public List<IpAssignment.AllocationScheme> getSupportedAllocationScheme() { return (List<IpAssignment.AllocationScheme>) _get("supported_allocation_scheme"); }
   public void setSupportedAllocationScheme(List<IpAssignment.AllocationScheme> supportedAllocationScheme) { _set("supported_allocation_scheme", supportedAllocationScheme); }
   public List<IpAssignment.Protocol> getSupportedIpProtocol() { return (List<IpAssignment.Protocol>) _get("supported_ip_protocol"); }
   public void setSupportedIpProtocol(List<IpAssignment.Protocol> supportedIpProtocol) { _set("supported_ip_protocol", supportedIpProtocol); }
   public static final class AllocationScheme extends ApiEnumeration<AllocationScheme> {
      public enum Values { DHCP, OVF_ENVIRONMENT, _UNKNOWN }
      public static final AllocationScheme DHCP = new AllocationScheme("DHCP");
      public static final AllocationScheme OVF_ENVIRONMENT = new AllocationScheme("OVF_ENVIRONMENT");
      private AllocationScheme(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static AllocationScheme valueOf(String name) { return _lookup(AllocationScheme.class, name); }
   }
   public static final class IpAllocationPolicy extends ApiEnumeration<IpAllocationPolicy> {
      public enum Values { DHCP, FIXED, FIXED_ALLOCATED, TRANSIENT, _UNKNOWN }
      public static final IpAllocationPolicy DHCP = new IpAllocationPolicy("DHCP");
      public static final IpAllocationPolicy FIXED = new IpAllocationPolicy("FIXED");
      public static final IpAllocationPolicy FIXED_ALLOCATED = new IpAllocationPolicy("FIXED_ALLOCATED");
      public static final IpAllocationPolicy TRANSIENT = new IpAllocationPolicy("TRANSIENT");
      private IpAllocationPolicy(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static IpAllocationPolicy valueOf(String name) { return _lookup(IpAllocationPolicy.class, name); }
   }
   public static final class Protocol extends ApiEnumeration<Protocol> {
      public enum Values { IPV4, IPV6, _UNKNOWN }
      public static final Protocol IPV4 = new Protocol("IPV4");
      public static final Protocol IPV6 = new Protocol("IPV6");
      private Protocol(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static Protocol valueOf(String name) { return _lookup(Protocol.class, name); }
   }
}

package com.vmware.ovfs.impl;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vcenter.ovf.IpAllocationParams;
import com.vmware.vcenter.vdcs.IpAssignment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * This class contains utility to map OVF values to vApp values and vice versa
 */
public class EnumMapper {


   /**
    * Lookup tables filled only by the static initializer below. Every map call writes both enum
    * tables, but only the three-argument form writes the two string tables.
    */
   private static Map<String, ApiEnumeration<?>> ovfStringToEnum = new HashMap<>();
   private static Map<ApiEnumeration<?>, ApiEnumeration<?>> ovfToVApp = new HashMap<>();
   private static Map<ApiEnumeration<?>, String> vappToOvfString = new HashMap<>();
   private static Map<ApiEnumeration<?>, ApiEnumeration<?>> vAppToOvf = new HashMap<>();

   /**
    * Converts from OVF ApiEnumeration types to vApp EnumeratedType
    *
    * @param ovfEnum the ovf enum to convert
    * @return the vApp Enum value
    */
   public static <T extends ApiEnumeration<T>> T toVAppEnum(ApiEnumeration<?> ovfEnum) {
      if (ovfEnum == null) return null;
      // The assert only fires with assertions enabled; otherwise an unmapped enum returns null,
      // the same as a null input.
      assert ovfToVApp.get(ovfEnum) != null : ("No value for key: " + ovfEnum);
      return (T) ovfToVApp.get(ovfEnum);
   }

   /**
    * Converts from vApp EnumeratedType types to OVF ApiEnumeration
    *
    * @param vAppEnum the vapp enum to convert
    * @return the OVF Enum value
    */
   public static <T extends ApiEnumeration<T>> T toOvfEnum(ApiEnumeration<?> vAppEnum) {
      if (vAppEnum == null) return null;
      assert vAppToOvf.get(vAppEnum) != null : ("No vApp Enum value for key: " + vAppEnum);
      return (T) vAppToOvf.get(vAppEnum);
   }

   /**
    * Converts a list of OVF enumerated types to a list of vApp enumerated types.
    *
    * @param ovfEnumList          list of enumerated types
    * @param <T>                  the enumerated type
    * @param <S>                  the enumerated type converted from
    * @return list of enumerated types
    */
   public static <T extends ApiEnumeration<T>, S extends ApiEnumeration<S>> List<T> toVAppEnumList(List<S> ovfEnumList) {
      // A null list gives null, but each unmapped or null element becomes a null entry, so the
      // result keeps the input's size and order.
      if (ovfEnumList == null) return null;
      List<T> vappEnumList = new ArrayList<>();
      for (ApiEnumeration<?> ovfEnum : ovfEnumList) {
         T vappEnum = toVAppEnum(ovfEnum);
         vappEnumList.add(vappEnum);
      }
      return vappEnumList;
   }

   /**
    * Converts from OVF string representation to ApiEnumeration
    *
    * @param ovfString the ovf string to convert
    * @return the ApiEnumeration value; null if OVF string is null
    */
   public static <T extends ApiEnumeration<T>> T toOvfEnum(String ovfString) {
      if (ovfString == null) return null;
      // Unmapped strings, including enum-only values such as "DHCP" policies, give null when
      // assertions are off.
      assert ovfStringToEnum.get(ovfString) != null : ("No value for key: " + ovfString);
      return (T) ovfStringToEnum.get(ovfString);
   }

   /**
    * Converts from OVF string representation to ApiEnumeration
    *
    * @param ovfStrings the ovf string list to convert
    * @return the ApiEnumeration list; null if OVF string collection is null
    */
   public static <T extends ApiEnumeration<T>> List<T> toOvfEnumList(Collection<String> ovfStrings) {
      if (ovfStrings == null) return null;
      List<T> ovfEnumList = new ArrayList<>();
      for (String ovfString : ovfStrings) {
         // Size and order follow the input; an unknown string becomes a null entry.
         T ovfEnum = toOvfEnum(ovfString);
         ovfEnumList.add(ovfEnum);
      }
      return ovfEnumList;
   }

   /**
    * Converts from vApp values to OVF names
    *
    * @param vappEnum the vapp enum to convert
    * @return ovf value (e.g. "IPv6"); returns an empty string if passed in argument is null
    */
   public static String toOvfString(ApiEnumeration<?> vappEnum) {
      // Null gives an empty string, not null, so a missing value writes nothing into the
      // descriptor.
      if (vappEnum == null) return "";
      final String ovfString = vappToOvfString.get(vappEnum);
      assert ovfString != null : ("No value for key: " + vappEnum);
      return ovfString;
   }

   /**
    * Converts a list of enumerated types to a string of spaced
    * separated values for writing in an OVF descriptor.
    *
    * @param vappEnumList the vapp enum list to convert
    * @return ovf string with spaced separated values (e.g. "IPv6 IPv4")
    */
   public static <S extends ApiEnumeration<S>> String toOvfString(List<S> vappEnumList) {
      if (vappEnumList == null) return "";
      List<String> ovfStringList = new ArrayList<>();
      for (S vappEnum : vappEnumList) {
         String ovfString = toOvfString(vappEnum);
         ovfStringList.add(ovfString);
      }
      // Example: [IPV6, IPV4] gives "IPv6 IPv4"; an empty list gives "", and a null element adds
      // an empty token, e.g. [IPV4, null] gives "IPv4 ".
      return StringUtils.join(ovfStringList, " ");
   }

   /**
    * Registers one pair in both directions plus its OVF string. A repeated string or enum
    * overwrites the earlier entry, so each must appear once.
    */
   private static void map(String ovfString, ApiEnumeration<?> ovfEnum, ApiEnumeration<?> vappEnum) {
      ovfStringToEnum.put(ovfString, ovfEnum);
      ovfToVApp.put(ovfEnum, vappEnum);
      vappToOvfString.put(vappEnum, ovfString);
      vAppToOvf.put(vappEnum, ovfEnum);
   }

   /**
    * Enum-only pair: these values have no OVF string, so toOvfString returns null for them and
    * toOvfEnum(String) cannot produce them.
    */
   private static void map(ApiEnumeration<?> ovfEnum, ApiEnumeration<?> vappEnum) {
      ovfToVApp.put(ovfEnum, vappEnum);
      vAppToOvf.put(vappEnum, ovfEnum);
   }

   static {
      // Some values are only mapped between OVF enums and vApp enums, without
      // an OVF string.
      map("IPv4", IpAllocationParams.IpProtocol.IPV4, IpAssignment.Protocol.IPV4);
      map("IPv6", IpAllocationParams.IpProtocol.IPV6, IpAssignment.Protocol.IPV6);
      map(IpAllocationParams.IpAllocationPolicy.DHCP, IpAssignment.IpAllocationPolicy.DHCP);
      map(IpAllocationParams.IpAllocationPolicy.STATIC_IPPOOL, IpAssignment.IpAllocationPolicy.FIXED_ALLOCATED);
      map(IpAllocationParams.IpAllocationPolicy.STATIC_MANUAL, IpAssignment.IpAllocationPolicy.FIXED);
      map(IpAllocationParams.IpAllocationPolicy.TRANSIENT_IPPOOL, IpAssignment.IpAllocationPolicy.TRANSIENT);
      map("dhcp", IpAllocationParams.IpAllocationScheme.DHCP, IpAssignment.AllocationScheme.DHCP);
      map("ovfenv", IpAllocationParams.IpAllocationScheme.OVF_ENVIRONMENT, IpAssignment.AllocationScheme.OVF_ENVIRONMENT);
   }
}

/*
 * Translates between two parallel enum families for IP assignment settings: the Java enums nested
 * in IPAssignmentInfo and the ApiEnumeration constants in IpAssignment. A static initializer fills
 * two HashMaps through map(), which records each pair in both directions. vmodl1Enum and
 * vmodl2Enum are plain lookups into those tables, and they return null for any constant that has
 * no registered pair.
 */
package com.vmware.vdcs.util;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vcenter.vdcs.IpAssignment;
import com.vmware.vim.binding.vim.vApp.IPAssignmentInfo;

import java.util.HashMap;
import java.util.Map;

public class EnumMapper {
    public static Enum<?> vmodl1Enum(ApiEnumeration<?> vmodl2Enum) {
        Enum<?> e = vmodl2ToVmodl1.get(vmodl2Enum);
        return e;
    }

    @SuppressWarnings("unchecked")
    public static <E extends ApiEnumeration<?>> E vmodl2Enum(Enum<?> vmodl1Enum) {
        // The cast to E is unchecked here, so asking for the wrong ApiEnumeration subtype fails
        // with a ClassCastException at the caller's assignment, not inside this method.
        E e = (E) vmodl1ToVmodl2.get(vmodl1Enum);
        return e;
    }

    private static Map<Enum<?>, ApiEnumeration<?>> vmodl1ToVmodl2 = new HashMap<Enum<?>, ApiEnumeration<?>>();
    private static Map<ApiEnumeration<?>, Enum<?>> vmodl2ToVmodl1 = new HashMap<ApiEnumeration<?>, Enum<?>>();

    static {
        // This block runs after the two map fields are initialized, because static initializers
        // execute in textual order; placed above the field declarations, it would find both maps
        // null.
        inititialize();
    }

    private static void inititialize() {
        map(IPAssignmentInfo.Protocols.IPv4, IpAssignment.Protocol.IPV4);
        map(IPAssignmentInfo.Protocols.IPv6, IpAssignment.Protocol.IPV6);
        map(IPAssignmentInfo.AllocationSchemes.dhcp,
                IpAssignment.AllocationScheme.DHCP);
        map(IPAssignmentInfo.AllocationSchemes.ovfenv,
                IpAssignment.AllocationScheme.OVF_ENVIRONMENT);
        map(IPAssignmentInfo.IpAllocationPolicy.dhcpPolicy,
                IpAssignment.IpAllocationPolicy.DHCP);
        map(IPAssignmentInfo.IpAllocationPolicy.fixedAllocatedPolicy,
                IpAssignment.IpAllocationPolicy.FIXED_ALLOCATED);
        map(IPAssignmentInfo.IpAllocationPolicy.fixedPolicy,
                IpAssignment.IpAllocationPolicy.FIXED);
        map(IPAssignmentInfo.IpAllocationPolicy.transientPolicy,
                IpAssignment.IpAllocationPolicy.TRANSIENT);
    }

    /**
     * Each pair is written into both maps. Registering the same constant a second time would
     * replace only the entry keyed by that constant, so the two maps would no longer mirror each
     * other.
     */
    private static void map(Enum<?> vmodl1Enum, ApiEnumeration<?> vmodl2Enum) {
        vmodl1ToVmodl2.put(vmodl1Enum, vmodl2Enum);
        vmodl2ToVmodl1.put(vmodl2Enum, vmodl1Enum);
    }
}

/*
 * Converts the IP assignment settings of a vApp or single virtual machine to and from the OVF IP
 * assignment section, and answers queries about which IP protocols and allocation policies an OVF
 * package allows. Export reads the IpAssignment from the tree's customization model and adds a
 * section only when the settings differ from the defaults held in the constants. Import does the
 * reverse from the IpAllocationParams input parameter and stores null for default settings. Both
 * directions decide what counts as default by converting to IpAllocationParams and comparing.
 * queryOvf builds a parameter from the envelope's section, or from the defaults, then overrides
 * its chosen protocol and policy with valid input values and reports invalid ones as errors.
 */
package com.vmware.ovfs.handler.customization;

import static com.vmware.ovfs.OvfCommons.getOvfParameter;

import com.vmware.ovf.OvfException;
import com.vmware.ovf.handler.ovf11.NetworkSectionElement;
import com.vmware.ovf.handler.vmw.IpAssignmentSectionElement;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovfs.OvfCommons;
import com.vmware.ovfs.OvfExportContext;
import com.vmware.ovfs.OvfExportResult;
import com.vmware.ovfs.OvfImportContext;
import com.vmware.ovfs.OvfParamsContext;
import com.vmware.ovfs.OvfParamsResult;
import com.vmware.ovfs.VAppTree;
import com.vmware.ovfs.impl.EnumMapper;
import com.vmware.ovfs.params.OvfParamError;
import com.vmware.ovfs.params.OvfParameters;
import com.vmware.vcenter.ovf.IpAllocationParams;
import com.vmware.vcenter.ovf.IpAllocationParams.IpAllocationPolicy;
import com.vmware.vcenter.ovf.IpAllocationParams.IpAllocationScheme;
import com.vmware.vcenter.ovf.IpAllocationParams.IpProtocol;
import com.vmware.vcenter.vdcs.IpAssignment;
import com.vmware.vcenter.vdcs.VAppCustomizationModel;
import com.vmware.vcenter.vdcs.VmCustomizationSettingsModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Component;

/**
 * OVF vApp customization section handling.
 */
@Component
public class IpAssignmentCustomization {

    /**
     * Default ipAllocationPolicy
     */
    public static final IpAllocationPolicy DEFAULT_IP_ALLOCATION_POLICY = IpAllocationPolicy
            .STATIC_MANUAL;

    /**
     * Default supportedIpAllocationPolicies
     */
    public static final List<IpAllocationPolicy> DEFAULT_SUPPORTED_IP_ALLOCATION_POLICIES =
            Collections.singletonList(IpAllocationPolicy.STATIC_MANUAL);

    /**
     * Default ipProtocol
     */
    public static final IpProtocol DEFAULT_IP_PROTOCOL = EnumMapper.toOvfEnum("IPv4");

    /**
     * Default supportedIpProtocol
     */
    public static final List<IpProtocol> DEFAULT_SUPPORTED_IP_PROTOCOLS =
            Collections.singletonList(DEFAULT_IP_PROTOCOL);

    /**
     * Default supportedAllocationScheme
     */
    public static final List<IpAllocationScheme> DEFAULT_SUPPORTED_IP_ALLOCATION_SCHEMES =
            Collections.emptyList();


    /**
     * Marker a section may carry as its only scheme; createDefault reads a scheme list holding
     * just this entry as no supported schemes instead of passing it to the enum mapper.
     */
    private static String NO_PROPERTIES_OVF_STRING = "noproperties";

    // ---------------------------------------------------------------------------------------------
    // IpAssignment - vAPP -> OVF
    // ---------------------------------------------------------------------------------------------

    public OvfExportResult exportToOvf(OvfExportContext ctx) {
        OvfExportResult result = new OvfExportResult(ctx.getEnvelope());
        VAppTree tree = ctx.getTree();
        IpAssignment assignment;
        // A vApp keeps its IpAssignment in the vApp customization model and a single virtual
        // machine keeps it in its customization settings; a missing model means there is nothing
        // to export.
        if (tree.isVApp()) {
            VAppCustomizationModel customization = tree.getVAppSpec().getCustomization();
            if (customization == null) {
                return result;
            }
            assignment = customization.getIpAssignment();
        } else {
            VmCustomizationSettingsModel settings =
                    tree.getVirtualMachineSpec().getCustomizationSettings();
            if (settings == null) {
                return result;
            }
            assignment = settings.getIpAssignment();
        }

        // Null settings, or settings that match the defaults after conversion, add no section.
        if (isDefault(assignment)) {
            return result;
        }

        // Mapping failures do not abort the export: the OvfException's issues are collected as
        // errors on the result, and the result is returned without the section.
        try {
            IpAssignmentSectionElement section = toOvfSection(assignment);
            result.getResult().addSection(section);
        } catch (OvfException ex) {
            result.addErrors(ex.getIssues());
        }

        return result;
    }

    /**
     * Only the supported protocol and scheme lists go into the section, each rendered as one OVF
     * string by EnumMapper; the chosen protocol and policy are not written. A null assignment
     * yields a section with two empty strings.
     */
    private IpAssignmentSectionElement toOvfSection(IpAssignment assignment) throws OvfException {
        String ovfSupportedProtocols = "";
        String ovfSupportedSchemes = "";

        if (assignment != null) {
            ovfSupportedProtocols = EnumMapper.toOvfString(assignment.getSupportedIpProtocol());
            ovfSupportedSchemes = EnumMapper.toOvfString(assignment
                    .getSupportedAllocationScheme());
        }

        return IpAssignmentSectionElement.builder().protocol(ovfSupportedProtocols)
                .scheme(ovfSupportedSchemes).build();
    }

    // ---------------------------------------------------------------------------------------------
    // IpAssignment - OVF -> vAPP
    // ---------------------------------------------------------------------------------------------

    public void importFromOvf(OvfImportContext ctx) {
        // A missing parameter gives null, and so does a parameter equal to the defaults; in both
        // cases any assignment already on the model is overwritten with null.
        IpAllocationParams ipAllocationParam =
                getOvfParameter(ctx.getParams(), IpAllocationParams.class);
        IpAssignment assignment = toIpAssignment(ipAllocationParam);
        VAppTree tree = ctx.getTree();
        if (tree.isVApp()) {
            VAppCustomizationModel customization = tree.getVAppSpec().getCustomization();
            // The customization model must already exist. The assert checks this only when
            // assertions are enabled; otherwise a missing model fails with NullPointerException on
            // the next line.
            assert customization != null : "vApp customization settings not set";
            customization.setIpAssignment(assignment);
        } else {
            VmCustomizationSettingsModel settings =
                    tree.getVirtualMachineSpec().getCustomizationSettings();
            assert settings != null : "VM customization settings not set";
            settings.setIpAssignment(assignment);
        }
    }

    // ----------------------------------------------------------------------------------------------------------------------
    // utilities - OVF -> vAPP
    // ----------------------------------------------------------------------------------------------------------------------

    private boolean isDefault(IpAllocationParams param) {
        // All four values must match: STATIC_MANUAL policy, the default protocol, a
        // supported-protocol list equal to the single default protocol, and an empty scheme list.
        // List.equals compares elements in order, so an ArrayList holding just that protocol
        // equals the singleton list. The supported policy list is not compared.
        if (DEFAULT_IP_ALLOCATION_POLICY.equals(param.getIpAllocationPolicy())
                && DEFAULT_IP_PROTOCOL.equals(param.getIpProtocol())
                && DEFAULT_SUPPORTED_IP_PROTOCOLS.equals(param.getSupportedIpProtocol())
                && DEFAULT_SUPPORTED_IP_ALLOCATION_SCHEMES.equals(param
                        .getSupportedAllocationScheme())) {
            return true;
        }

        return false;
    }

    private boolean isDefault(IpAssignment ipAssignment) {
        if ((ipAssignment != null)
                && (!(isDefault(toIpAllocationParams(ipAssignment))))) {
            return false;
        }

        return true;
    }

    /**
     * Null enum fields stay unset on the result, so an assignment without a policy or protocol
     * never counts as default, because the constants' equals then receives null. Null or empty
     * lists become empty ArrayLists, which equal the empty default scheme list.
     */
    private IpAllocationParams toIpAllocationParams(IpAssignment ipAssignment) {
        IpAllocationParams ipAllocParams = new IpAllocationParams();
        List<IpProtocol> supportedIpProtocols = new ArrayList<>();
        ipAllocParams.setSupportedIpProtocol(supportedIpProtocols);
        List<IpAllocationScheme> supportedIpAllocSchemes = new ArrayList<>();
        ipAllocParams.setSupportedAllocationScheme(supportedIpAllocSchemes);

        // Translate enums

        IpAssignment.IpAllocationPolicy ipAllocPolicy = ipAssignment.getIpAllocationPolicy();
        if (ipAllocPolicy != null) {
            IpAllocationPolicy ovfIpAllocPolicy =
                    EnumMapper.toOvfEnum(ipAllocPolicy);
            ipAllocParams.setIpAllocationPolicy(ovfIpAllocPolicy);
        }
        IpAssignment.Protocol protocol = ipAssignment.getIpProtocol();
        if (protocol != null) {
            IpProtocol ovfIpProtocol =
                    EnumMapper.toOvfEnum(protocol);
            ipAllocParams.setIpProtocol(ovfIpProtocol);
        }
        List<IpAssignment.Protocol> supportedProtocols =
                ipAssignment.getSupportedIpProtocol();
        if (CollectionUtils.isNotEmpty(supportedProtocols)) {
            for (IpAssignment.Protocol p : supportedProtocols) {
                IpProtocol ovfIpProtocol =
                        EnumMapper.toOvfEnum(p);
                supportedIpProtocols.add(ovfIpProtocol);
            }
        }
        List<IpAssignment.AllocationScheme> supportedAllocSchemes =
                ipAssignment.getSupportedAllocationScheme();
        if (CollectionUtils.isNotEmpty(supportedAllocSchemes)) {
            for (IpAssignment.AllocationScheme s : supportedAllocSchemes) {
                IpAllocationScheme ovfAllocScheme =
                        EnumMapper.toOvfEnum(s);
                supportedIpAllocSchemes.add(ovfAllocScheme);
            }
        }
        return ipAllocParams;
    }

    /**
     * Default values are stored as no assignment at all. Otherwise the protocol, supported
     * protocols, policy and supported schemes are each mapped to their vApp enums; the supported
     * policy list is not copied.
     */
    private IpAssignment toIpAssignment(IpAllocationParams param) {
        if (param == null) {
            return null;
        }
        if (isDefault(param)) {
            return null;
        }

        IpAssignment assignment = new IpAssignment();

        IpProtocol ovfProtocol = param.getIpProtocol();
        IpAssignment.Protocol vappProtocol = EnumMapper.toVAppEnum(ovfProtocol);
        assignment.setIpProtocol(vappProtocol);

        List<IpProtocol> ovfSupportedProtocols = param.getSupportedIpProtocol();
        List<IpAssignment.Protocol> vappSupportedProtocols = EnumMapper.toVAppEnumList(ovfSupportedProtocols);
        assignment.setSupportedIpProtocol(vappSupportedProtocols);

        IpAllocationPolicy ovfPolicy = param.getIpAllocationPolicy();
        IpAssignment.IpAllocationPolicy vappPolicy = EnumMapper.toVAppEnum(ovfPolicy);
        assignment.setIpAllocationPolicy(vappPolicy);

        List<IpAllocationScheme> ovfSupportedSchemes = param.getSupportedAllocationScheme();
        List<IpAssignment.AllocationScheme> vappSupportedSchemes = EnumMapper
                .toVAppEnumList(ovfSupportedSchemes);
        assignment.setSupportedAllocationScheme(vappSupportedSchemes);

        return assignment;
    }

    // ---------------------------------------------------------------------------------------------
    // IpAssignment and VMware extensions - queryOvf
    // ---------------------------------------------------------------------------------------------

    public void queryOvf(OvfParamsContext ctx, OvfParamsResult result) {
        EnvelopeElement envelope = ctx.getEnvelope();
        IpAssignmentSectionElement ipAssignmentSection =
                envelope.findSection(
                        IpAssignmentSectionElement.class);
        boolean hasNetworkSection = null != envelope.findSection(NetworkSectionElement.class);
        IpAllocationParams inputParam = getOvfParameter(ctx.getParams(), IpAllocationParams.class);

        // Any one of the three is enough to report the parameter, so a package with only a network
        // section still gets the default parameter.
        if (!hasNetworkSection && inputParam == null && ipAssignmentSection == null) {
            // Leave 'param' unset - this way this customization will not be in 'queryResult'
            return;
        }

        // Create default parameters

        IpAllocationParams param = createDefault(ipAssignmentSection);

        // Validate supported* if supplied in input parameters

        if (inputParam != null) {
            // Only the chosen protocol and policy are taken from the input, and only if they
            // appear in the supported lists built from the package; supported lists in the input
            // are ignored.
            validateAndMergeParams(param, inputParam, result);
        }

        // Add result parameter

        result.putParameter(param.getType(), param);
    }

    /**
     * Supported protocols and schemes come from the section when it is present, and otherwise from
     * the defaults, which give one protocol and no schemes. The chosen protocol is the first
     * supported one, and the chosen policy starts as STATIC_MANUAL.
     */
    private IpAllocationParams createDefault(IpAssignmentSectionElement section) {
        IpAllocationParams param = new IpAllocationParams();
        String type = OvfCommons.getType(param);
        param.setType(type);

        List<IpProtocol> supportedProtocols;
        List<IpAllocationScheme> supportedSchemes;

        if (section != null) {
            supportedProtocols = EnumMapper.toOvfEnumList(section.getProtocols());

            Collection<String> schemes = section.getSchemes();
            // Only a list whose single entry is the marker is read as empty; any other list,
            // including null, goes to the mapper.
            if (schemes != null && schemes.size() == 1
                    && schemes.contains(NO_PROPERTIES_OVF_STRING)) {
                supportedSchemes = new ArrayList<>();
            } else {
                supportedSchemes = EnumMapper.toOvfEnumList(schemes);
            }
        } else {
            supportedProtocols = DEFAULT_SUPPORTED_IP_PROTOCOLS;
            supportedSchemes = DEFAULT_SUPPORTED_IP_ALLOCATION_SCHEMES;
        }

        param.setSupportedIpProtocol(supportedProtocols);
        // At least one supported protocol is required: with assertions off, an empty list makes
        // get(0) throw IndexOutOfBoundsException.
        assert supportedProtocols.size() > 0 : "Expected at least one supported protocol";
        // Select first supportedProtocol
        param.setIpProtocol(supportedProtocols.get(0));
        param.setSupportedAllocationScheme(supportedSchemes);
        // A fresh list is needed because the default policy list is an immutable singleton, and
        // adding to it directly would throw.
        List<IpAllocationPolicy> supportedPolicies = new ArrayList<>();
        supportedPolicies.addAll(DEFAULT_SUPPORTED_IP_ALLOCATION_POLICIES);
        // Policies follow the schemes: STATIC_MANUAL is always offered, DHCP needs the DHCP
        // scheme, and both IP-pool policies need the OVF environment scheme. For schemes [DHCP,
        // OVF_ENVIRONMENT] the list is STATIC_MANUAL, DHCP, STATIC_IPPOOL, TRANSIENT_IPPOOL; for
        // no schemes it is just STATIC_MANUAL.
        if (supportedSchemes.contains(IpAllocationScheme.DHCP)) {
            supportedPolicies.add(IpAllocationPolicy.DHCP);
        }
        if (supportedSchemes.contains(IpAllocationScheme.OVF_ENVIRONMENT)) {
            supportedPolicies.add(IpAllocationPolicy.STATIC_IPPOOL);
            supportedPolicies.add(IpAllocationPolicy.TRANSIENT_IPPOOL);
        }
        param.setSupportedIpAllocationPolicy(supportedPolicies);
        param.setIpAllocationPolicy(DEFAULT_IP_ALLOCATION_POLICY);

        return param;
    }

    private void validateAndMergeParams(IpAllocationParams param, IpAllocationParams inputParam,
            OvfParamsResult result) {
        // An input value outside the supported list is reported together with the allowed values
        // and leaves the value chosen in createDefault in place; a null input value keeps that
        // value without an error.
        IpProtocol protocol = inputParam.getIpProtocol();
        if (protocol != null) {
            Collection<IpProtocol> supportedProtocols =
                    param.getSupportedIpProtocol();
            if (supportedProtocols.contains(protocol)) {
                param.setIpProtocol(protocol);
            } else {
                OvfParamError error =
                        OvfParamError.notIn(OvfParameters.ipProtocol(), protocol
                                , supportedProtocols);
                result.addError(error);
            }
        }

        IpAllocationPolicy policy = inputParam.getIpAllocationPolicy();
        if (policy != null) {
            List<IpAllocationPolicy> supportedPolicies =
                    param.getSupportedIpAllocationPolicy();
            if (supportedPolicies.contains(policy)) {
                param.setIpAllocationPolicy(policy);
            } else {
                OvfParamError error =
                        OvfParamError.notIn(OvfParameters.ipAllocationPolicy(), policy,
                                supportedPolicies);
                result.addError(error);
            }
        }
    }
}

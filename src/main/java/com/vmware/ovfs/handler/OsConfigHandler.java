package com.vmware.ovfs.handler;

import com.vmware.ovf.OvfException;
import com.vmware.ovf.handler.ovf11.OperatingSystemSectionElement;
import com.vmware.ovf.os.OperatingSystemSectionUtils;
import com.vmware.ovf.ost.ContentElement;
import com.vmware.ovf.ost.EnvelopeUtils;
import com.vmware.ovf.util.OsMap;
import com.vmware.ovfs.OvfExportContext;
import com.vmware.ovfs.OvfExportResult;
import com.vmware.ovfs.OvfExportVisitor;
import com.vmware.ovfs.OvfImportContext;
import com.vmware.ovfs.OvfImportResult;
import com.vmware.ovfs.OvfImportVisitor;
import com.vmware.ovfs.VAppTree;
import com.vmware.vcenter.vdcs.VirtualMachineModel;
import com.vmware.vdcs.vm.VmUtils;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles the collection of OS type parameters for the OVF.
 */
public class OsConfigHandler extends ConfigHandler {

    private static final Logger logger = LoggerHelper.getLogger(OsConfigHandler.class);

    public OvfExportResult exportToOvfSync(OvfExportContext ctx) {
        final OvfExportResult result = new OvfExportResult(ctx.getEnvelope());

        // traverse the OVF content hierarchy as well as the OstTree in parallel and use them to
        // export relevant OS info from OstTree to OVF
        OvfExportVisitor.accept(ctx, new OvfExportVisitor() {

            @Override
            public void visit(final VAppTree tree, final ContentElement content) {

                // skip VApp-type nodes
                if (tree.isVApp()) {
                    // Only VM nodes get an OperatingSystemSection; vApp nodes are left as they
                    // are.
                    return;
                }

                VirtualMachineModel vm = tree.getVirtualMachineSpec().getVm();

                // OS ID
                VirtualMachineModel.GuestOsType osType = vm.getOperatingSystemType();
                String vimType = VmUtils.toVimGuestOsId(osType);

                if (StringUtils.isBlank(vimType)) {
                    logger.debug(
                            "Got null/empty OS ID from VM model, defaulting to {0}",
                            "otherGuest");
                    // A blank VIM id is replaced with "otherGuest" before the CIM lookup, so the
                    // mapping is always given a non-blank id.
                    vimType = "otherGuest";
                }

                // The OVF section needs the CIM type id and version as well as the VIM id, so both
                // are derived from the VIM id.
                OsMap.CimVersionInfo cimVersionInfo = OsMap.getCimOsTypeFromVim(vimType);

                int cimType = cimVersionInfo.getId();
                String cimVersion = cimVersionInfo.getVersion();

                // defaultString turns a null OS name into "", so the builder never receives null.
                String description = StringUtils.defaultString(vm.getOperatingSystemName());

                try {
                    // create CIM OS section
                    OperatingSystemSectionElement section =
                            OperatingSystemSectionElement.builder()
                                    .osType(cimType)
                                    .vmxOsType(vimType)
                                    .version(cimVersion)
                                    .description(description)
                                    .build();

                    // add the section to current content element
                    content.addSection(section);
                } catch (OvfException ex) {
                    // A failed build adds its issues to the result as errors. That content gets no
                    // OS section, and the visit goes on to the next node.
                    result.addErrors(ex.getIssues());

                }
            }
        });

        return result;
    }

    public OvfImportResult importFromOvfSync(OvfImportContext ctx) {
        // traverse the OVF content hierarchy as well as the OstTree in parallel and use them to
        // import relevant OS info from OVF to OstTree 
        OvfImportVisitor.accept(ctx, new OvfImportVisitor() {

            @Override
            public void visit(final ContentElement content, final VAppTree tree) {

                // skip VApp-type nodes
                if (tree.isVApp()) {
                    return;
                }

                OperatingSystemSectionElement section =
                        EnvelopeUtils.getSection(content, OperatingSystemSectionElement.class);
                // Without the section, the VM model keeps whatever OS type it already has.
                if (section == null) {
                    // Nothing to do, VM does not have an OperatingSystemSection
                    return;
                }

                // OS ID
                String osId = OperatingSystemSectionUtils.getOsId(section);

                VirtualMachineModel vm = tree.getVirtualMachineSpec().getVm();

                VirtualMachineModel.GuestOsType osType;
                // An id VmUtils does not know becomes "otherGuest" instead of failing the import.
                // The original id is only logged at debug level.
                if (VmUtils.hasGuestOsType(osId)) {
                    // Found it - id in VMware's vimtypes
                    osType = VmUtils.toGuestOsType(osId);
                } else {
                    logger.debug("Unrecognized OS: {0}", osId);
                    osType = VmUtils.toGuestOsType("otherGuest");
                }

                vm.setOperatingSystemType(osType);
            }
        });

        OvfImportResult result = new OvfImportResult(ctx.getTree());
        return result;
    }
}

/*
 * Maps a VM's install-boot customization to and from an OVF install section, skipping vApp nodes
 * in both directions. Export adds an install section unless the settings are absent or install
 * boot is explicitly false, and includes the stop delay only when it is positive. Import treats
 * any install section as install boot required and copies its delay into the settings.
 */
package com.vmware.ovfs.handler.customization;

import com.vmware.ovf.OvfException;
import com.vmware.ovf.handler.ovf11.InstallSectionElement;
import com.vmware.ovf.ost.ContentElement;
import com.vmware.ovf.ost.EnvelopeUtils;
import com.vmware.ovfs.OvfExportContext;
import com.vmware.ovfs.OvfExportResult;
import com.vmware.ovfs.OvfExportVisitor;
import com.vmware.ovfs.OvfImportContext;
import com.vmware.ovfs.OvfImportVisitor;
import com.vmware.ovfs.VAppTree;
import com.vmware.vcenter.vdcs.VmCustomizationSettingsModel;
import com.vmware.vdcs.util.LongUtils;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import org.apache.commons.lang3.BooleanUtils;
import org.springframework.stereotype.Component;

@Component
public class InstallBootCustomization {

    private static final Logger logger =
            LoggerHelper.getLogger(InstallBootCustomization.class.getName());

    public OvfExportResult exportToOvf(final OvfExportContext ctx) {
        final OvfExportResult result = new OvfExportResult(ctx.getEnvelope());
        OvfExportVisitor.accept(ctx, new OvfExportVisitor() {
            @Override
            public void visit(VAppTree tree, ContentElement content) {
                if (tree.isVApp()) {
                    return;
                }

                VmCustomizationSettingsModel settings = tree.getVirtualMachineSpec()
                        .getCustomizationSettings();
                if (settings == null) {
                    // null means "do not customize"
                    return;
                }
                // BooleanUtils.isFalse is false for null, so an unset flag still exports a
                // section; only an explicit false skips it.
                if (BooleanUtils.isFalse(settings.getInstallBootRequired())) {
                    // nothing to export
                    return;
                }
                // Example: a stored delay of 30 exports as 30, while 0 or a negative value exports
                // a section with no delay.
                int delay = LongUtils.expectInt(settings.getInstallBootStopDelay(), "installBootStopDelay", 0); // 0 == not set
                InstallSectionElement.Builder builder = InstallSectionElement.builder();
                if (delay > 0) { // don't export negative or zero delay
                    builder.initialBootStopDelay(delay);
                }
                // A build or add failure is logged and its issues become warnings; the returned
                // result still carries the envelope.
                try {
                    InstallSectionElement section = builder.build();
                    content.addSection(section);
                } catch (OvfException ex) {
                    logger.warn(ex, "Failed to export InstallSection");
                    result.addWarnings(ex.getIssues());
                }
            }
        });
        return result;
    }

    public void importFromOvf(OvfImportContext ctx) {
        OvfImportVisitor.accept(ctx, new OvfImportVisitor() {
            @Override
            public void visit(ContentElement node, VAppTree tree) {
                if (tree.isVApp()) {
                    return;
                }

                // Only a VM node's own install section is read; without one, the settings are left
                // unchanged.
                InstallSectionElement section =
                        EnvelopeUtils.getSection(node, InstallSectionElement.class);
                if (section == null) {
                    return;
                }
                // The section's presence alone marks install boot as required, and its delay is
                // stored widened to long.
                int delay = section.getInitialBootStopDelay();
                VmCustomizationSettingsModel settings =
                        tree.getVirtualMachineSpec().getCustomizationSettings();
                // The VM's customization settings must already exist; unlike export, a null model
                // is not skipped.
                assert settings != null :
                        "VM customization settings not set";
                settings.setInstallBootRequired(Boolean.TRUE);
                settings.setInstallBootStopDelay((long) delay);
            }
        });
    }
}

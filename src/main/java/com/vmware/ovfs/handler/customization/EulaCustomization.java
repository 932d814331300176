/*
 * Moves end-user license agreement text between vApp or VM customization settings and OVF EULA
 * sections. Export adds one section per stored license string to each node that has customization
 * settings. Import replaces each node's license list with the texts of that node's own sections.
 * Query collects the license texts of the whole envelope, checks the caller's acceptance flag, and
 * reports both back as a parameter. The three methods share only the logger and the
 * acceptance-parameter constant.
 */
package com.vmware.ovfs.handler.customization;

import com.vmware.ovf.OvfException;
import com.vmware.ovf.handler.ovf11.EulaSectionElement;
import com.vmware.ovf.ost.ContentElement;
import com.vmware.ovf.ost.EnvelopeUtils;
import com.vmware.ovf.ost.MsgElement;
import com.vmware.ovfs.OvfCommons;
import com.vmware.ovfs.OvfExportContext;
import com.vmware.ovfs.OvfExportResult;
import com.vmware.ovfs.OvfExportVisitor;
import com.vmware.ovfs.OvfImportContext;
import com.vmware.ovfs.OvfImportVisitor;
import com.vmware.ovfs.OvfParamsContext;
import com.vmware.ovfs.OvfParamsResult;
import com.vmware.ovfs.VAppTree;
import com.vmware.ovfs.params.OvfParam;
import com.vmware.ovfs.params.OvfParamError;
import com.vmware.ovfs.params.OvfParameters;
import com.vmware.vcenter.ovf.EulaParams;
import com.vmware.vcenter.vdcs.VAppCustomizationModel;
import com.vmware.vcenter.vdcs.VmCustomizationSettingsModel;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
public class EulaCustomization {

    private static final Logger logger = LoggerHelper.getLogger(EulaCustomization.class);

    /**
     * Parameter named in the error that is raised when licenses are not accepted.
     */
    static final OvfParam ACCEPTED = OvfParameters.eulaAllEulaAccepted();

    /**
     * Exports EULA disclaimers to the OVF
     *
     * @param ctx The low-level export context
     */
    public OvfExportResult exportToOvf(final OvfExportContext ctx) {
        final OvfExportResult result = new OvfExportResult(ctx.getEnvelope());
        // The visitor runs per tree node; vApps and VMs keep their license lists in different
        // customization models, so each branch reads its own.
        OvfExportVisitor.accept(ctx, new OvfExportVisitor() {
            @Override
            public void visit(VAppTree tree, ContentElement content) {
                List<String> eulas;
                if (tree.isVApp()) {
                    VAppCustomizationModel customizationSettings =
                            tree.getVAppSpec().getCustomization();
                    if (customizationSettings == null) {
                        // A node without customization settings has no licenses to export.
                        return;
                    }
                    eulas = customizationSettings.getEulas();
                } else {
                    VmCustomizationSettingsModel customizationSettings =
                            tree.getVirtualMachineSpec().getCustomizationSettings();
                    if (customizationSettings == null) {
                        return;
                    }
                    eulas = customizationSettings.getEulas();
                }

                // Null or empty license lists add no sections.
                if (CollectionUtils.isEmpty(eulas)) {
                    return;
                }

                // One section is added per license, in list order. A build or add failure skips
                // the remaining licenses of this node and turns the exception's issues into
                // warnings, and the visit still returns normally.
                try {
                    for (String eula : eulas) {
                        EulaSectionElement section =
                                EulaSectionElement.builder()
                                        .license(eula)
                                        .build();
                        content.addSection(section);
                    }
                } catch (OvfException ex) {
                    result.addWarnings(ex.getIssues());
                }
            }
        });

        return result;
    }

    /**
     * Imports the EULA sections into the customization settings.
     *
     * @param ctx The low-level import context.
     */
    public void importFromOvf(OvfImportContext ctx) {
        OvfImportVisitor.accept(ctx, new OvfImportVisitor() {
            @Override
            public void visit(ContentElement node, VAppTree tree) {
                List<EulaSectionElement> sections =
                        EnvelopeUtils.getSections(node, EulaSectionElement.class, false);

                // The list is set even when empty, so a node without EULA sections ends up with an
                // empty license list rather than keeping earlier values.
                List<String> eulas = new ArrayList<>();

                for (EulaSectionElement section : sections) {
                    MsgElement element = section.getLicense();

                    // The assertion states that every EULA section carries a license element; it
                    // is checked only when assertions are enabled.
                    assert element != null :
                            "No license-element in EULA for " + tree.getOvfId();

                    // Import stores the license's tag value, whereas query reads the element's
                    // text.
                    eulas.add(element.getTagValue());
                }

                // Customization settings must already exist here; unlike export, a null model is
                // not skipped.
                if (tree.isVApp()) {
                    VAppCustomizationModel customization = tree.getVAppSpec().getCustomization();
                    assert customization != null :
                            "vApp customization settings not set";
                    customization.setEulas(eulas);
                } else {
                    VmCustomizationSettingsModel settings =
                            tree.getVirtualMachineSpec().getCustomizationSettings();
                    assert settings != null :
                            "VM customization settings not set";
                    settings.setEulas(eulas);
                }
            }
        });
    }

    /**
     * Reports the envelope's licenses and the caller's acceptance as output parameters, and adds
     * an error when acceptance is required but missing.
     */
    public void queryOvf(OvfParamsContext ctx, OvfParamsResult result) {
        EulaParams params = OvfCommons.getOvfParameter(ctx.getParams(), EulaParams.class);
        List<String> licenses = new ArrayList<>();
        List<EulaSectionElement> eulaSections = EnvelopeUtils.getSections(ctx.getEnvelope(), EulaSectionElement.class, true);
        for (EulaSectionElement eulaSection : eulaSections) {
            MsgElement licenseElement = eulaSection.getLicense();
            String license = licenseElement.getText();
            licenses.add(license);
        }
        boolean explicitlyRejected; // differentiate between reject and 'not specified'
        // Boolean.FALSE.equals keeps a null flag from counting as a rejection, so only an explicit
        // false is treated as one.
        if (params != null && Boolean.FALSE.equals(params.getAllEULAAccepted())) {
            logger.debug("Caller rejects EULA");
            explicitlyRejected = true;
        } else {
            explicitlyRejected = false;
        }
        boolean accepted;
        if (params != null && Boolean.TRUE.equals(params.getAllEULAAccepted())) {
            logger.debug("Caller accepts EULA");
            accepted = true;
        } else {
            accepted = false;
        }
        if (!explicitlyRejected && !accepted) {
            logger.debug("Caller neither rejects nor accepts EULA");
        }

        // The error needs at least one license plus either an explicit rejection or an
        // instantiating call without acceptance. Example: two licenses, instantiating, flag null
        // gives an error, while the same call without instantiating gives none.
        if (licenses.size() > 0
                && (explicitlyRejected
                || ctx.isInstantiating() && !accepted)) {
            // The error names the acceptance parameter, reports false as the given value, and
            // gives true as the only allowed value.
            OvfParamError paramError =
                    OvfParamError.notIn(ACCEPTED, Boolean.FALSE, Collections.singleton(true));
            result.addError(paramError);
        }
        // Output is produced when licenses exist or the caller sent EULA parameters, so the
        // parameters are echoed even for an envelope without licenses. Accepted is false unless
        // the caller sent true.
        if (licenses.size() > 0 || params != null) { // either or
            EulaParams outputParams = new EulaParams();
            outputParams.setAllEULAAccepted(accepted);
            outputParams.setType(OvfCommons.getType(outputParams));
            outputParams.setEulas(licenses);
            result.putParameter(outputParams.getType(), outputParams);
        }
    }
}

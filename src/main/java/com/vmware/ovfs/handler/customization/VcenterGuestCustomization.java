/*
 * Builds the vCenter guest customization parameter for an OVF query by listing the package's
 * virtual systems and keeping those per-system customizations from the input that name one of
 * them. Nothing is reported unless the input carries such a parameter. Any scale-out parameter is
 * applied to the envelope first, so the listed systems are those of the transformed envelope; if
 * that step fails, the error is logged and the unchanged envelope is used.
 */
package com.vmware.ovfs.handler.customization;

import static com.vmware.ovfs.OvfCommons.getOvfParameter;

import com.vmware.ovf.ost.ContentElement;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovf.ost.VirtualSystemElement;
import com.vmware.ovfs.OvfParamsContext;
import com.vmware.ovfs.OvfParamsResult;
import com.vmware.ovfs.params.OvfParamError;
import com.vmware.ovfs.params.OvfParameters;
import com.vmware.ovfs.scaleout.ApplyScaleOutException;
import com.vmware.ovfs.scaleout.ScaleOutTransformer;
import com.vmware.vcenter.ovf.ScaleOutParams;
import com.vmware.vcenter.ovf.VcenterGuestCustomizationParams;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;

@Component
public class VcenterGuestCustomization {

    private static final Logger logger =
            LoggerHelper.getLogger(VcenterGuestCustomization.class);

    protected VcenterGuestCustomization() {
    }

    public void queryOvf(OvfParamsContext ctx, OvfParamsResult result) {

        // Do nothing if no 'VcenterGuestCustomization' was provided on input.

        VcenterGuestCustomizationParams input =
                getOvfParameter(ctx.getParams(), VcenterGuestCustomizationParams.class);
        if (input == null) {
            return;
        }
        EnvelopeElement envelope = ctx.getEnvelope();
        ScaleOutParams scaleOutParams =
                getOvfParameter(ctx.getParams(), ScaleOutParams.class);
        try {
            // When applyScaleOut throws, the assignment never happens, so envelope keeps the value
            // taken from the context.
            envelope = ScaleOutTransformer.applyScaleOut(envelope, scaleOutParams);
        } catch (ApplyScaleOutException e) {
            // Log a message but keep current behavior
            logger.error(e, "Error applying scale-out to OVF envelope");
        }

        // Create default VcenterGuestCustomizationParams

        VcenterGuestCustomizationParams param = createDefault(envelope);

        /*
         * Update 'customizations' from input
         *
         * The input may include specific expected customizations for individual virtual systems
         * (by virtual system id). Add all provided VcenterGuestCustomization's which are checked to
         * be valid/consistent and drop all which are not. Validation errors are added to the result.
         */

        validateAndMergeParams(param, input, result);

        // Finally add VcenterGuestCustomizationParams to result

        result.putParameter(param.getType(), param);
    }

    // ---------------------------------------------------------------------------------------------
    // VcenterGuestCustomization and VMware extensions
    // ---------------------------------------------------------------------------------------------

    private VcenterGuestCustomizationParams createDefault(EnvelopeElement envelope) {

        // Virtual system ids are collected in envelope content order; entries of other content
        // types are skipped.
        List<String> systems = new ArrayList<>();

        for (Pair<String, ContentElement> entry : envelope.getContent()) {
            if (entry.getValue() instanceof VirtualSystemElement) {
                systems.add(entry.getKey());
            }
        }

        VcenterGuestCustomizationParams param = new VcenterGuestCustomizationParams();
        // The type is the class's simple name, which queryOvf uses as the key when it stores the
        // parameter in the result.
        param.setType(VcenterGuestCustomizationParams.class.getSimpleName());
        param.setVirtualSystems(systems);

        return param;
    }

    private void validateAndMergeParams(VcenterGuestCustomizationParams param,
            VcenterGuestCustomizationParams input,
            OvfParamsResult result) {
        Map<String, com.vmware.vcenter.ovf.VcenterGuestCustomization> customizationMap = input.getCustomizations();
        if (customizationMap != null) {
            Map<String, com.vmware.vcenter.ovf.VcenterGuestCustomization> paramCustomizationMap =
                    param.getCustomizations();
            // A map is created when the default has none, so entries can be added below.
            if (paramCustomizationMap == null) {
                paramCustomizationMap = new HashMap<>();
                param.setCustomizations(paramCustomizationMap);
            }

            // Unless there is exactly one virtual system and exactly one input entry, each key
            // must be a virtual system id; unknown keys get an error listing the valid ids and are
            // skipped. For example, systems [a, b] with input keys a and x keep a and report x.
            if (param.getVirtualSystems().size() != 1 || customizationMap.size() != 1) {

                // The simple case

                for (String key : customizationMap.keySet()) {
                    if (!param.getVirtualSystems().contains(key)) {
                        OvfParamError error =
                                OvfParamError.notIn(OvfParameters.guestCutomizationMap(), key,
                                        param.getVirtualSystems());
                        result.addError(error);
                        continue;
                    }

                    paramCustomizationMap.put(key, customizationMap.get(key));
                }
            } else {

                // Just one virtual system -- ignore the id

                Map.Entry<String, com.vmware.vcenter.ovf.VcenterGuestCustomization> entry =
                        customizationMap.entrySet().iterator().next();
                // With one system and one entry, the input key is not checked: for example, system
                // vm1 and input key other store the customization under vm1.
                paramCustomizationMap.put(param.getVirtualSystems().get(0),
                        entry.getValue());
            }
        }
    }
}

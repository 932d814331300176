package com.vmware.ovfs.handler;

import com.vmware.ovf.handler.ovf20.ScaleOutSectionElement;
import com.vmware.ovf.ost.ContentElement;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovf.ost.EnvelopeUtils;
import com.vmware.ovf.ost.NodeElement;
import com.vmware.ovf.ost.VirtualSystemCollectionElement;
import com.vmware.ovf.ost.VirtualSystemElement;
import com.vmware.ovfs.OvfCommons;
import com.vmware.ovfs.OvfParamsContext;
import com.vmware.ovfs.OvfParamsResult;
import com.vmware.ovfs.impl.OvfSizeError;
import com.vmware.ovfs.params.OvfParamError;
import com.vmware.ovfs.params.OvfParameters;
import com.vmware.ovfs.scaleout.ScaleOutSizeComputer;
import com.vmware.ovfs.scaleout.ScaledOutSize;
import com.vmware.vcenter.ovf.ScaleOutGroup;
import com.vmware.vcenter.ovf.ScaleOutParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Queries the user for all scale-out parameters.
 */
public class ScaleOutConfigHandler extends ConfigHandler {
    /**
     * The separator character between vApp and scale-out group.
     */
    public static final String SCALEOUT_ID_SEPARATOR = ":";

    /**
     * The maximum number of VMs in a single Resource.
     */
    public static final int MAX_VM = 500;

    /**
     * The maximum number of VApps in a single Resource.
     */
    public static final int MAX_VAPP = 20;

    /**
     * No maximum.
     */
    public static final Long MAX_UNBOUND = null;

    /**
     * The default number of nodes of a scale-out group to deploy by default.
     */
    private static final int DEFAULT_INSTANCE_COUNT = 1;

    @Override
    public OvfParamsResult queryOvfSync(OvfParamsContext ctx) {
        OvfParamsResult result = new OvfParamsResult();

        EnvelopeElement envelope = ctx.getEnvelope();
        if (!EnvelopeUtils.hasSection(envelope, ScaleOutSectionElement.class, true)) {
            // No ScaleOutSection in the OVF, so only the sizes need checking
            validateSizes(result, ctx.getEnvelope(), null);
            return result;
        }

        List<ScaleOutGroup> defaultGroups = new ArrayList<ScaleOutGroup>();

        // Load via OVF Parameters
        Map<String, ScaleOutGroup> groups = getScaleOutGroupsFromOvfParameter(ctx);

        // Go through all the vSystemCollections and sub collections
        for (Pair<String, ContentElement> pair : envelope) {
            if (!(pair.getRight() instanceof VirtualSystemCollectionElement)) {
                continue;
            }

            List<ScaleOutSectionElement> scaleOutSections = EnvelopeUtils.getSections(
                    (NodeElement) pair.getRight(), ScaleOutSectionElement.class, false);
            if (scaleOutSections.isEmpty()) {
                continue;
            }

            for (ScaleOutSectionElement scaleOutSection : scaleOutSections) {
                // Ids take the form "<content key>:<section ovf:id>", e.g. key "app" and section
                // "web" give "app:web". User groups in ScaleOutParams are matched by this exact
                // string.
                String groupId = pair.getLeft() + SCALEOUT_ID_SEPARATOR
                        + scaleOutSection.getOvfId();

                // The index equals the group's position in defaultGroups and is used to point
                // instance-count errors at that group.
                int index = defaultGroups.size();

                ScaleOutGroup byParams = groups.get(groupId);

                ScaleOutGroup defaultGroup = createDefaultScaleOutGroup(result, ctx,
                        index, groupId, scaleOutSection, byParams);

                if (defaultGroup != null) {
                    defaultGroups.add(defaultGroup);
                }
            }
        }

        // When no group is found, no ScaleOutParams is put in the result and no size check runs.
        if (defaultGroups.isEmpty()) {
            return result;
        }

        ScaleOutParams defaultParams = new ScaleOutParams();
        defaultParams.setType(OvfCommons.getType(defaultParams));
        defaultParams.setGroups(defaultGroups);
        result.putParameter(defaultParams.getType(), defaultParams);

        validateSizes(result, ctx.getEnvelope(), defaultParams);

        return result;
    }

    /**
     * Creates a scale-out group based on the OVF content and the user input as given in the
     * ScaleOutParams.
     *
     * @param result The results to build up
     * @param ctx Holds the current configuration and the user parameters.
     * @param index The position of the group.
     * @param groupId The unique groupId.
     * @param scaleOutSection The section in the OVF content describing the scale-out groups.
     * @param group The current scale-out group parameters from the user.
     * @return The group for the OVF. Will not return null.
     */
    private ScaleOutGroup createDefaultScaleOutGroup(OvfParamsResult result, OvfParamsContext ctx,
            int index, String groupId, ScaleOutSectionElement scaleOutSection, ScaleOutGroup group) {
        String configuration = ctx.getConfiguration();
        ScaleOutSectionElement.InstanceCountElement instanceCount =
                scaleOutSection.getInstanceCounts().get(configuration);
        // The "" key holds counts not tied to a configuration. It is skipped when the
        // configuration itself is "", because that lookup has just been done.
        if ((instanceCount == null) && (!configuration.isEmpty())) {
            // Some OVFs don't provide per-configuration scaleout
            instanceCount = scaleOutSection.getInstanceCounts().get("");
        }

        // Note that the minimum and maximum instance counts that we record in the
        // ScaleOutGroup do not necessarily match those we may read from the OVF -- we "guess"
        // value when they are not defined.
        int defaultValue;
        int minimumValue;
        int maximumValue;
        if (instanceCount == null) {
            // Wasn't specified for this configuration - make something up
            defaultValue = DEFAULT_INSTANCE_COUNT;
            minimumValue = defaultValue;
            // -1 marks an unbounded maximum, the same convention the OVF value is tested against
            // below.
            maximumValue = -1;
        } else {
            defaultValue = instanceCount.getDefault();
            minimumValue = instanceCount.getMinimum();
            maximumValue = instanceCount.getMaximum();
        }

        ScaleOutGroup defaultGroup = new ScaleOutGroup();
        defaultGroup.setId(groupId);
        defaultGroup.setInstanceCount((long) defaultValue);
        defaultGroup.setMinimumInstanceCount((long) minimumValue);
        // An unbounded maximum is stored as MAX_UNBOUND (null) rather than -1.
        boolean maxUnbound = maximumValue == -1;
        if (!maxUnbound) {
            defaultGroup.setMaximumInstanceCount((long) maximumValue);
        } else {
            defaultGroup.setMaximumInstanceCount(MAX_UNBOUND);
        }

        // description, if available
        if (scaleOutSection.getDescription() != null) {
            defaultGroup.setDescription(scaleOutSection.getDescription().getText());
        } else {
            defaultGroup.setDescription("");
        }



        // The user count replaces the default even when it is out of range. The group is still
        // returned, and the error is added alongside it.
        if ((group != null) && (group.getInstanceCount() != null)) {
            // The user has specified this - honor their setting
            long count = group.getInstanceCount();
            defaultGroup.setInstanceCount(count);

            // Check the number is legal
            if (((count > maximumValue) && !maxUnbound)
                    || (count < minimumValue)) {
                OvfParamError paramError = OvfParamError.invalid(
                        OvfParameters.scaleOutGroupInstanceCount(index), count);
                result.addError(paramError);
            }
        }

        return defaultGroup;
    }

    private Map<String, ScaleOutGroup> getScaleOutGroupsFromOvfParameter(OvfParamsContext ctx) {
        ScaleOutParams params = getOvfParameter(ctx, ScaleOutParams.class);
        if ((params == null) || (params.getGroups() == null)) {
            return Collections.emptyMap();
        }
        Map<String, ScaleOutGroup> groups = new HashMap<String, ScaleOutGroup>();
        for (ScaleOutGroup group : params.getGroups()) {
            // On duplicate ids the first group wins and later ones are ignored.
            if (groups.containsKey(group.getId())) {
                continue;
            }
            groups.put(group.getId(), group);
        }
        return groups;
    }

    /**
     * Checks that the end-result of the user's setting and the defaults from the OVF
     * will satisfy deployment restrictions.
     */
    private void validateSizes(OvfParamsResult result,
                               EnvelopeElement envelope,
                               ScaleOutParams params) {
        // The VM and vApp limits are checked independently, so both errors can be reported
        // together.
        ScaledOutSize size = ScaleOutSizeComputer.compute(envelope, params);

        // Check number of VMs
        int vmCount = size.getVmCount();
        if (vmCount > MAX_VM) {

            Collection<VirtualSystemElement> virtualSystemElements =
                    EnvelopeUtils.getVirtualSystemElements(envelope);

            // OVF size without scale-out considerations
            int sizeWithoutScaleOut = virtualSystemElements.size();

            // Passing the count without scale-out lets the error show how much of the total comes
            // from scale-out alone.
            OvfSizeError error = OvfSizeError.tooManyVMs(vmCount, sizeWithoutScaleOut, MAX_VM);
            result.addError(error);
        }

        // Check number of vApps
        int vappCount = size.getVappCount();
        if (vappCount > MAX_VAPP) {

            Collection<VirtualSystemCollectionElement> vscs =
                    EnvelopeUtils.getVirtualSystemCollectionElements(envelope);

            // OVF size without scale-out considerations
            int sizeWithoutScaleOut = vscs.size();

            OvfSizeError error = OvfSizeError.tooManyVApps(vappCount, sizeWithoutScaleOut,
                    MAX_VAPP);
            result.addError(error);
        }
    }



    @Override
    public Collection<Class<? extends ConfigHandler>> getQueryDependsOn() {
        // Declares the deployment-option handler as a query dependency. Instance counts above are
        // looked up by ctx.getConfiguration().
        return Collections.singleton(DeploymentOptionConfigHandler.class);
    }
}

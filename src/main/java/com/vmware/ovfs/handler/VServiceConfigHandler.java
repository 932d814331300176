/*
 * Handles vService dependencies for OVF query and import. queryOvf searches each virtual system in
 * the envelope for dependency sections and keeps only those whose type is the extension vService.
 * It records every other section as an error if required and as a warning if not, then hands the
 * kept sections to an activity on the injected executor and returns that activity's future.
 * importFromOvf applies the caller's vService parameters to the instantiation node's provider
 * selection, when a node exists, and returns a result that is already complete.
 */
package com.vmware.ovfs.handler;

import com.vmware.ovf.handler.vmw.VServiceDependencySectionElement;
import com.vmware.ovf.ost.ContentElement;
import com.vmware.ovf.ost.EnvelopeUtils;
import com.vmware.ovf.ost.NodeElement;
import com.vmware.ovf.ost.VirtualSystemElement;
import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.OvfImportContext;
import com.vmware.ovfs.OvfImportResult;
import com.vmware.ovfs.OvfParamsContext;
import com.vmware.ovfs.OvfParamsResult;
import com.vmware.ovfs.activities.QueryExtensionVServiceActivity;
import com.vmware.ovfs.impl.OvfPreInstantiateError;
import com.vmware.ovfs.impl.OvfQueryError;
import com.vmware.ovfs.util.ImmediateFuture;
import com.vmware.ovfs.util.VServiceUtil;
import com.vmware.vcenter.ovf.VServiceParams;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vim.binding.vim.OvfConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The Config-Handler for VMware vServices.
 * <p>
 * This provides the following features: import a VAPP's vservices from OVF
 * Envelope
 *
 */
public class VServiceConfigHandler extends ConfigHandler {

    @Autowired
    private SimpleActivityExecutor executor;
    @Autowired
    private VServiceUtil vserviceUtil;

    @Override
    public Future<OvfImportResult> importFromOvf(OvfImportContext ctx) {
        // The caller-supplied vService parameters are read from the import context and passed
        // unchanged to the provider-selection update below.
        VServiceParams params = getOvfParameter(ctx, VServiceParams.class);

        OvfImportResult result = new OvfImportResult(ctx.getTree());
        OvfConsumer.OstNode instantiationOstNode = ctx.getInstantiationOstNode();
        // Without an instantiation node there is nothing to update, so the result carries only the
        // tree.
        if (instantiationOstNode != null) {
            vserviceUtil.updateVServiceProviderSelection(instantiationOstNode,
                    params);
            result.setInstantiationOstNode(instantiationOstNode);
        }
        // The work here is synchronous, so the result is wrapped in a future that is already
        // complete.
        return new ImmediateFuture<>(result);
    }

    @Override
    public Future<OvfParamsResult> queryOvf(OvfParamsContext ctx) {
        OvfParamsResult result = new OvfParamsResult();

        List<VServiceDependencySectionElement> evsSections = new ArrayList<>();
        // The envelope iterates as pairs whose right side is a content element; only virtual
        // systems are searched for dependency sections.
        for (Pair<String, ContentElement> pair : ctx.getEnvelope()) {
            if (!(pair.getRight() instanceof VirtualSystemElement)) {
                continue;
            }
            List<VServiceDependencySectionElement> sections = EnvelopeUtils.getSections(
                    (NodeElement) pair.getRight(),
                    VServiceDependencySectionElement.class,
                    false);
            // Each virtual system's sections are filtered before merging, so unsupported ones are
            // reported against the shared result as they are found.
            sections = filterEvsDependencies(result, sections);
            evsSections.addAll(sections);
        }

        if (evsSections.isEmpty()) {
            // no supported vService dependencies
            return new ImmediateFuture<>(result);
        }

        // VServiceDependencySections supported by VDCs
        boolean isRequired = hasRequiredDependency(evsSections);
        // The activity receives the same result object that already holds the filter's errors and
        // warnings, along with the kept sections and the required flag.
        QueryExtensionVServiceActivity activity = new QueryExtensionVServiceActivity
                (ctx, result, evsSections, isRequired);
        // Unlike the early return, this future completes only after the executor has run the
        // activity.
        Future<OvfParamsResult> future = executor.submit(activity);
        return future;
    }

    /**
     * Returns the sections whose type tag equals the extension type, in input order. Every other
     * section adds one not-supported issue carrying its type, as an error when required and
     * otherwise as a warning. Example: one extension section plus one optional section of another
     * type yields a one-element list and one warning.
     */
    private List<VServiceDependencySectionElement> filterEvsDependencies(OvfParamsResult result, List<VServiceDependencySectionElement> sections) {
        // filter section for EVS vservice, and collect error for unsupported one
        List<VServiceDependencySectionElement> evsSections = new ArrayList<>();
        for (VServiceDependencySectionElement section : sections) {
            String vServiceType = section.getType().getTagValue();
            if ("com.vmware.vservice.extension".equals(vServiceType)) {
                evsSections.add(section);
                continue;
            }
            // unsupported vServices, mark error or warning
            OvfQueryError issue = new OvfPreInstantiateError(
                    MessageKeys.vservice_not_supported, vServiceType);
            if (section.isRequired()) {
                result.addError(issue);
            } else {
                result.addWarning(issue);
            }
        }
        return evsSections;
    }

    /**
     * Returns true at the first required section; an empty list or an all-optional list gives
     * false.
     */
    private boolean hasRequiredDependency(List<VServiceDependencySectionElement> sections) {
        for (VServiceDependencySectionElement section : sections) {
            if (section.isRequired()) {
                return true;
            }
        }
        return false;
    }
}

package com.vmware.ovfs.handler;

import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovf.ost.EnvelopeUtils;
import com.vmware.ovf.ost.SectionElement;
import com.vmware.ovfs.OvfCommons;
import com.vmware.ovfs.OvfExportContext;
import com.vmware.ovfs.OvfExportResult;
import com.vmware.ovfs.OvfImportContext;
import com.vmware.ovfs.OvfImportResult;
import com.vmware.ovfs.OvfParamsContext;
import com.vmware.ovfs.OvfParamsResult;
import com.vmware.ovfs.OvfValidateContext;
import com.vmware.ovfs.OvfValidateResult;
import com.vmware.ovfs.activities.state.TargetInfo;
import com.vmware.ovfs.util.ImmediateFuture;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vcenter.ovf.ExportFlagTypes;
import com.vmware.vcenter.ovf.ImportFlagTypes;
import com.vmware.vcenter.ovf.OvfParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Abstract class to process component specific OVF configuration.
 *
 * A component can either implement the full profile, or only portions of it:
 * For example, to implement only OVF export, a handler can override
 * exportToOvfSync only, and then provide the corresponding {@link ExportFlagTypes.Info} entries.
 */
public abstract class ConfigHandler {

    /**
     * Default returns null, so a handler that does not override this gives exportToOvf a future
     * holding null.
     */
    protected OvfExportResult exportToOvfSync(OvfExportContext ctx) {
        return null;
    }

    /**
     * Exports local component configuration to a remote location (OVF)
     *
     * @param ctx Context object
     */
    public Future<OvfExportResult> exportToOvf(OvfExportContext ctx) {
        // The sync step runs on the calling thread before the future is created, so a slow
        // override blocks the caller of exportToOvf.
        OvfExportResult exportResult = exportToOvfSync(ctx);

        return new ImmediateFuture<>(exportResult);
    }

    /**
     * Default returns null, so importFromOvf completes with null unless overridden.
     */
    protected OvfImportResult importFromOvfSync(OvfImportContext ctx) {
        return null;
    }

    /**
     * Imports remote component configuration to a local component
     *
     * @param ctx Context object
     */
    public Future<OvfImportResult> importFromOvf(OvfImportContext ctx) {
        OvfImportResult importResult = importFromOvfSync(ctx);

        return new ImmediateFuture<>(importResult);
    }

    protected OvfValidateResult validateTargetSync(OvfValidateContext ctx) {
        return null;
    }

    /**
     * Validate that the remote configuration is supported by the local component.
     *
     * @param ctx Context object
     */
    public Future<OvfValidateResult> validateTarget(OvfValidateContext ctx) {
        OvfValidateResult validateTargetResult = validateTargetSync(ctx);

        return new ImmediateFuture<>(validateTargetResult);
    }

    protected OvfParamsResult queryOvfSync(OvfParamsContext ctx) {
        return null;
    }

    /**
     * Query for input params that will be required for import/export.
     *
     * @param ctx Context object
     */
    public Future<OvfParamsResult> queryOvf(OvfParamsContext ctx) {
        OvfParamsResult queryOvfResult = queryOvfSync(ctx);

        return new ImmediateFuture<>(queryOvfResult);
    }

    /**
     * The default offers no flags; the returned list is immutable, so callers must copy it before
     * adding.
     */
    public List<ExportFlagTypes.Info> getExportFlags() {
        return Collections.emptyList();
    }

    public List<ImportFlagTypes.Info> getImportFlags(TargetInfo targetInfo) {
        return Collections.emptyList();
    }

    /**
     * Both overloads do the same lookup over the context's params list.
     */
    protected <T extends Structure> T getOvfParameter(OvfImportContext ctx, Class<T> clazz) {
        List<Structure> params = ctx.getParams();
        return OvfCommons.getOvfParameter(params, clazz);
    }

    protected <T extends Structure> T getOvfParameter(OvfParamsContext ctx, Class<T> clazz) {
        List<Structure> params = ctx.getParams();
        return OvfCommons.getOvfParameter(params, clazz);
    }

    @SuppressWarnings("unchecked")
    protected <T extends Structure> List<T> getOvfParameters( List<Structure> params, Class<T> clazz) {
        // Returns an empty list, never null, when nothing matches; a null params list throws on
        // iteration.
        List<T> list = new ArrayList<>();

        // keep only the params whose type matches the requested class
        for(Structure s : params) {
            // Each param is first viewed as OvfParams to read its type tag; only matching ones are
            // then converted to clazz.
            OvfParams param = (OvfParams) s._convertTo(OvfParams.class);
            String lookForType = OvfCommons.getType(clazz);

            // A param whose type is null is skipped, since lookForType is the receiver of equals.
            if (!lookForType.equals(param.getType())) {
                continue;
            }

            // The cast is unchecked and relies on _convertTo returning an instance of clazz.
            list.add((T)s._convertTo(clazz));
        }

        return list;
    }

    @SuppressWarnings("unchecked")
    protected <T extends SectionElement> T getSection(OvfParamsContext ctx, Class<T> sectionClass) {
        EnvelopeElement envelope = ctx.getEnvelope();
        T section = (T)EnvelopeUtils.getSection(envelope, sectionClass);

        return section;
    }

    /**
     * The default declares no handler classes this one depends on.
     */
    public Collection<Class<? extends ConfigHandler>> getExportDependsOn() {
        return Collections.emptySet();
    }

    public Collection<Class<? extends ConfigHandler>> getImportDependsOn() {
        return Collections.emptySet();
    }

    public Collection<Class<? extends ConfigHandler>> getQueryDependsOn() {
        return Collections.emptySet();
    }
}

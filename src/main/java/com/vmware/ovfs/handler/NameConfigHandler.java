/*
 * Maps the OVF name, annotation and product information between an OVF envelope and the tree of
 * vApp and VM specs. Export copies each tree node's name onto its matching content element. Import
 * writes the user's name onto the top-level content, then copies each content element's name into
 * its vApp or VM spec. Query builds defaults from the top-level content, lays the user's name and
 * annotation over them, stores the merged params in the result and validates the name. Import
 * expects a NameAndProductParams parameter in the context.
 */
package com.vmware.ovfs.handler;

import com.vmware.ovf.handler.ovf11.AnnotationSectionElement;
import com.vmware.ovf.handler.ovf11.ProductSectionElement;
import com.vmware.ovf.ost.ContentElement;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovf.ost.EnvelopeUtils;
import com.vmware.ovf.ost.MsgElement;
import com.vmware.ovf.ost.VirtualSystemCollectionElement;
import com.vmware.ovfs.OvfCommons;
import com.vmware.ovfs.OvfExportContext;
import com.vmware.ovfs.OvfExportResult;
import com.vmware.ovfs.OvfExportVisitor;
import com.vmware.ovfs.OvfImportContext;
import com.vmware.ovfs.OvfImportResult;
import com.vmware.ovfs.OvfImportVisitor;
import com.vmware.ovfs.OvfParamsContext;
import com.vmware.ovfs.OvfParamsResult;
import com.vmware.ovfs.VAppTree;
import com.vmware.ovfs.params.OvfParam;
import com.vmware.ovfs.params.OvfParamError;
import com.vmware.ovfs.params.OvfParameters;
import com.vmware.vcenter.ovf.NameAndProductParams;
import com.vmware.vcenter.vdcs.VAppTypes;
import com.vmware.vcenter.vdcs.VirtualMachineSpec;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles the collection of name parameters for the OVF.
 */
public class NameConfigHandler extends ConfigHandler {
    /**
     * Upper bound used by validate: a name of 81 characters gets a tooLong error, while one of 80
     * passes.
     */
    public static final int MAX_VAPP_VM_NAME_LENGTH = 80;

    /**
     * The visitor edits the context's envelope in place, and the result simply wraps that same
     * envelope.
     */
    public OvfExportResult exportToOvfSync(final OvfExportContext ctx) {
        OvfExportVisitor.accept(ctx, new OvfExportVisitor() {
            @Override
            public void visit(final VAppTree tree, final ContentElement content) {
                content.setName(tree.getName());
            }
        });

        OvfExportResult result = new OvfExportResult(ctx.getEnvelope());
        return result;
    }

    public OvfImportResult importFromOvfSync(final OvfImportContext ctx) {
        NameAndProductParams nameParam = getOvfParameter(ctx, NameAndProductParams.class);

        assert nameParam != null : "No OvfNameAndProductParams in importOvf";

        // set top-level name to the new name param
        EnvelopeElement envelope = ctx.getEnvelope();
        // This runs before the visitor, so if the visitor reaches the top-level content it reads
        // the user-supplied name rather than the name from the OVF.
        envelope.getContent().setName(nameParam.getName());

        // propagate names to the vm or vapp specs
        OvfImportVisitor.accept(ctx, new OvfImportVisitor() {
            @Override
            public void visit(final ContentElement content, final VAppTree tree) {
                MsgElement nameElement = content.getName();
                String name = nameElement.getTagValue();
                // A null or empty name tag falls back to the content's OVF id: an unnamed element
                // with id "vm1" gets the name "vm1".
                if (StringUtils.isEmpty(name)) {
                    name = content.getOvfId();
                }

                // vApp nodes take the name on their vApp config spec, and every other node takes
                // it on its VM spec.
                if (tree.isVApp()) {
                    VAppTypes.ConfigSpec vAppSpec = tree.getVAppSpec();
                    vAppSpec.getVApp().setName(name);
                } else {
                    VirtualMachineSpec vmSpec = tree.getVirtualMachineSpec();
                    vmSpec.getVm().setName(name);
                }
            }
        });

        OvfImportResult result = new OvfImportResult(ctx.getTree());
        return result;
    }

    /**
     * Starts from defaults read from the top-level content, so product fields always come from the
     * OVF and only the name and annotation can be overridden.
     */
    private OvfParamsResult createMergedParamsResult(OvfParamsContext ctx) {
        OvfParamsResult result = new OvfParamsResult();

        EnvelopeElement envelope = ctx.getEnvelope();
        ContentElement content = envelope.getContent();

        NameAndProductParams defaultParams = createDefaultNameAndProductParams(content, result);

        NameAndProductParams userParams = getOvfParameter(ctx, NameAndProductParams.class);
        if (userParams != null) {
            String name = userParams.getName();
            // Only null leaves the default in place. An empty string still replaces it, and
            // validate accepts it because its length of 0 is within the limit.
            if (name != null) {
                defaultParams.setName(name);
            }

            if (userParams.getAnnotation() != null) {
                defaultParams.setAnnotation(userParams.getAnnotation());
            }

            // ignore other params i.e., product info
        }

        // The params are stored before validation, so the result carries them even when errors are
        // added.
        result.putParameter(defaultParams.getType(), defaultParams);

        validate(result, defaultParams);

        return result;
    }

    /**
     * Checks that a given product params contains valid results
     * @param result The result being built up
     * @param params The params to check
     */
    private void validate(OvfParamsResult result, NameAndProductParams params) {
        // Ensure we have a name at all
        final String name = params.getName();
        if (name != null) {
            // Ensure its not too long
            if (name.length() > MAX_VAPP_VM_NAME_LENGTH) {
                OvfParamError paramError =
                        OvfParamError.tooLong(OvfParameters.name(), name, MAX_VAPP_VM_NAME_LENGTH);
                result.addError(paramError);
            }
        } else {
            OvfParam ovfParam = OvfParameters.name();
            OvfParamError paramError = OvfParamError.missing(ovfParam);
            result.addError(paramError);
        }
    }

    @Override
    public OvfParamsResult queryOvfSync(OvfParamsContext ctx) {
        // get default if any from the ovf
        OvfParamsResult result = createMergedParamsResult(ctx);
        return result;
    }
    
    private NameAndProductParams createDefaultNameAndProductParams(ContentElement contentNode, OvfParamsResult result) {
        // Everything comes from the top-level content
        // We set it (including name)
        // and then we can decide whether to apply
        // user overrides etc.
        NameAndProductParams nameParam = new NameAndProductParams();

        nameParam.setType(OvfCommons.getType(nameParam));
        // The flag is true only when the top-level content is a virtual system collection.
        nameParam.setVirtualApp(contentNode instanceof VirtualSystemCollectionElement);
        nameParam.setName(contentNode.getName().getTagValue());

        // Now, do annotations
        AnnotationSectionElement annotation =
                EnvelopeUtils.getSection(contentNode, AnnotationSectionElement.class);
        if (annotation != null) {
            nameParam.setAnnotation(annotation.getAnnotation().getTagValue());
        } else {
            // A missing annotation section yields an empty annotation rather than null.
            nameParam.setAnnotation("");
        }

        // Finally, product info
        // set some defaults in case these aren't present in the OVF
        nameParam.setProductName("");
        // Every product field starts empty, so fields that are absent from the OVF or from its
        // product section are never null.
        nameParam.setVendor("");
        nameParam.setVersion("");
        nameParam.setFullVersion("");
        // URI.create("") gives an empty relative URI, which is used as the placeholder for URLs
        // that are absent or fail to parse.
        nameParam.setVendorUrl(URI.create(""));
        nameParam.setProductUrl(URI.create(""));

        ProductSectionElement product =
                EnvelopeUtils.getSection(contentNode, ProductSectionElement.class);
        if (product != null) {
            if (product.getProduct() != null) {
                nameParam.setProductName(product.getProduct().getTagValue());
            }
            if (product.getVendor() != null) {
                nameParam.setVendor(product.getVendor().getTagValue());
            }
            if (product.getVersion() != null) {
                nameParam.setVersion(product.getVersion().getTagValue());
            }
            if (product.getFullVersion() != null) {
                nameParam.setFullVersion(product.getFullVersion().getTagValue());
            }
            if (product.getProductUrl() != null) {
                String productUrlString = product.getProductUrl().getTagValue();
                try {
                    URI productUrl = URI.create(productUrlString);
                    nameParam.setProductUrl(productUrl);
                } catch (IllegalArgumentException e) {
                    OvfParamError issue = OvfParamError.invalid(OvfParameters.productUrl(), productUrlString);
                    result.addWarning(issue);
                }
            }

            if (product.getVendorUrl() != null) {
                String vendorUrlString = product.getVendorUrl().getTagValue();
                try {
                    URI vendorUrl = URI.create(vendorUrlString);
                    nameParam.setVendorUrl(vendorUrl);
                } catch (IllegalArgumentException e) {
                    // The vendor URL is handled the same way as the product URL: a malformed value
                    // adds a warning and keeps the empty default.
                    OvfParamError issue = OvfParamError.invalid(OvfParameters.vendorUrl(), vendorUrlString);
                    result.addWarning(issue);
                }
            }
        }

        return nameParam;
    }
}

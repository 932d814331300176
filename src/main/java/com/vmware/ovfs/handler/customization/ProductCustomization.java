/*
 * Converts product and property customization between the vCenter-side models (ProductSpec and
 * PropertySpec maps held by a vApp's VAppCustomizationModel or a VM's
 * VmCustomizationSettingsModel) and OVF ProductSection elements, and lists an OVF's properties as
 * query parameters. Export groups each node's properties under the product with the same class and
 * instance IDs, then builds one ProductSection per product, with uncategorized properties first
 * and then each category followed by its properties. Import and query share getPropertyList: it
 * flattens every section's properties, fills each PropertySpec for the requested configuration,
 * rewrites mapped network names, and finally overlays values from the PropertyParams input. Import
 * replaces the node's product and property maps, while query returns only user-configurable
 * properties and adds a JSON warning listing the others.
 */
package com.vmware.ovfs.handler.customization;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.ovf.OvfException;
import com.vmware.ovf.handler.ovf11.ProductSectionElement;
import com.vmware.ovf.handler.ovf11.ProductSectionElement.CategoryElement;
import com.vmware.ovf.handler.ovf11.ProductSectionElement.PropertyElement;
import com.vmware.ovf.handler.ovf11.ProductSectionElement.PropertyElement.ValueElement;
import com.vmware.ovf.handler.properties.OvfPassword;
import com.vmware.ovf.handler.properties.OvfType;
import com.vmware.ovf.ost.ContentElement;
import com.vmware.ovf.ost.EnvelopeUtils;
import com.vmware.ovfs.OvfCommons;
import com.vmware.ovfs.OvfExportContext;
import com.vmware.ovfs.OvfExportResult;
import com.vmware.ovfs.OvfExportVisitor;
import com.vmware.ovfs.OvfImportContext;
import com.vmware.ovfs.OvfImportVisitor;
import com.vmware.ovfs.OvfParamsContext;
import com.vmware.ovfs.OvfParamsResult;
import com.vmware.ovfs.VAppTree;
import com.vmware.ovfs.params.OvfParamError;
import com.vmware.vcenter.ovf.NetworkMappingParams;
import com.vmware.vcenter.ovf.Property;
import com.vmware.vcenter.ovf.PropertyParams;
import com.vmware.vcenter.ovf.SourceNetwork;
import com.vmware.vcenter.ovf.TargetNetwork;
import com.vmware.vcenter.vdcs.ProductSpec;
import com.vmware.vcenter.vdcs.PropertySpec;
import com.vmware.vcenter.vdcs.VAppCustomizationModel;
import com.vmware.vcenter.vdcs.VmCustomizationSettingsModel;
import com.vmware.vdcs.util.CustomizationUtils;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * OVF Product Customization Handler
 */
@Component
public final class ProductCustomization {
    private static final Logger logger = LoggerHelper.getLogger(ProductCustomization.class);
    /**
     * Type value that marks a PropertySpec as dynamic; for such a spec the expression is kept in
     * defaultValue, and vappToOvfProperty and vappToJSONOvfProperty move it back into the type
     * field.
     */
    @VisibleForTesting
    protected static final String EXPRESSION_STR = "expression";
    /**
     * Both delimiters must match for a default value to count as a macro reference in
     * getDynamicPropertyValue: "${a}" is dynamic, "${a" is not.
     */
    private static final String MACRO_REF_PREFIX = "${";
    private static final String MACRO_REF_SUFFIX = "}";
    /**
     * JSON key holding the array of non-user-configurable properties in the query warning.
     */
    private final String NON_CONFIGURABLE_PROPERTIES = "non-configurable-properties";

    /**
     * Contains the relationships between a Product, its Category, and its Properties
     */
    static class ProductExportModel {
        /**
         * Together with instanceId this pair identifies the ProductSection the model becomes;
         * product stays null when the model exists only to hold properties that matched no
         * product.
         */
        String classId;
        String instanceId;
        ProductSpec product; // the ProductSpec document that contains the explanatory data (eg name, label, vendor, etc)
        /**
         * Properties with a blank category; buildProperties writes them before any category.
         */
        List<PropertySpec> uncategorizedProperties = new ArrayList<>();
        /**
         * A HashMap, so categories come out in hash iteration order, while each list keeps its
         * properties in the order they were grouped.
         */
        Map<String, List<PropertySpec>> categoryToProperties = new HashMap<>();
    }

    /**
     * Contains the relationships between a Property and the product it belongs to
     */
    static class PropertyImportModel {
        /**
         * Copied from the ProductSection the element was read from, so each flattened property
         * still knows its product.
         */
        String classId;
        String instanceId;
        PropertyElement element;
    }

    /**
     * Export the VAppCustomizationModel under vApp and VM to OVF ProductSection
     * @param ctx the OvfExportContext
     */
    public OvfExportResult exportToOvf(OvfExportContext ctx) {
        // Every product, category and property failure is added to this shared result instead of
        // stopping the export, so callers must inspect it for errors.
        final OvfExportResult result = new OvfExportResult(ctx.getEnvelope());

        // The anonymous visitor receives a tree node and the ContentElement that new sections are
        // added to; it writes into the captured result.
        OvfExportVisitor.accept(ctx, new OvfExportVisitor() {
            // For each vApp: Write vApp product and properties
            // For each VM: Write VM product and properties
            @Override
            public void visit(final VAppTree tree, ContentElement content) {
                // vApps and VMs keep their maps in different models; a node without a
                // customization model adds no sections.
                Map<String, ProductSpec> products;
                Map<String, PropertySpec> properties;

                if (tree.isVApp()) {
                    VAppCustomizationModel customization = tree.getVAppSpec().getCustomization();
                    if (customization == null) {
                        return;
                    }
                    products = customization.getProduct();
                    properties = customization.getProperty();
                } else {
                    VmCustomizationSettingsModel settings = tree.getVirtualMachineSpec().getCustomizationSettings();
                    if (settings == null) {
                        return;
                    }
                    products = settings.getProduct();
                    properties = settings.getProperty();
                }

                // One ProductSection is built per model, including models created only for
                // properties that matched no product.
                List<ProductExportModel> productModels = getProductModels(products, properties);

                for (ProductExportModel productModel : productModels) {
                    ProductSectionElement.Builder builder = ProductSectionElement.builder();

                    // buildProductInfo declares no checked exception, so it needs no result;
                    // buildProperties records each failed category or property and still adds the
                    // rest.
                    buildProductInfo(builder, productModel); // don't need any data from result
                    buildProperties(builder, productModel, result);

                    // A failed build skips only this product's section; its issues go into result
                    // and the loop continues with the next product.
                    try {
                        ProductSectionElement section = builder.build();
                        content.addSection(section);
                    } catch (OvfException ex) {
                        result.addErrors(ex.getIssues());
                    }
                }
            }
        });

        return result;
    }

    /**
     * Products are added first so properties can attach to them; a property whose
     * classId/instanceId pair matches nothing gets a new product-less model, which later
     * properties with the same pair reuse. Example: products {A/1}, properties p(A/1), q(B/2),
     * r(B/2) gives model A/1 holding p and a product-less model B/2 holding q and r.
     */
    private List<ProductExportModel> getProductModels(Map<String, ProductSpec> products,
                                                      Map<String, PropertySpec> properties) {
        // Null maps are treated as empty, so a node with only products or only properties still
        // exports.
        if (products == null) {
            products = Collections.emptyMap();
        }

        if (properties == null) {
            properties = Collections.emptyMap();
        }

        List<ProductExportModel> productModels = new ArrayList<>();

        // Add products
        for (ProductSpec product : products.values()) {
            ProductExportModel productModel = new ProductExportModel();
            productModel.classId = product.getClassId();
            productModel.instanceId = product.getInstanceId();
            productModel.product = product;
            productModels.add(productModel);
        }

        // Add properties
        for (PropertySpec property : properties.values()) {
            final String classId = property.getClassId();
            final String instanceId = property.getInstanceId();
            // Matching is against every model so far, including product-less ones created for
            // earlier properties.
            ProductExportModel productModel = getProduct(productModels, classId, instanceId);
            if (productModel == null) {
                // No matching product, so create a new product that properties can point to
                logger.debug("Property with class ID and instance ID not matched by product. Property ID: {0}",
                        property.getId());
                productModel = new ProductExportModel();
                productModel.classId = classId;
                productModel.instanceId = instanceId;
                productModels.add(productModel);
            }

            String category = property.getCategory();
            // Null, empty and whitespace-only categories all mean uncategorized.
            if (StringUtils.isBlank(category)) {
                // If no category, the property is uncategorized
                productModel.uncategorizedProperties.add(property);
            } else {
                // Else the property is added under corresponding category
                if (!productModel.categoryToProperties.containsKey(category)) {
                    // A category list is created only when its first property arrives, so no list
                    // in categoryToProperties is ever empty.
                    productModel.categoryToProperties.put(category, new ArrayList<PropertySpec>());
                }
                List<PropertySpec> categorizedProperties = productModel.categoryToProperties.get(category);
                categorizedProperties.add(property);
            }
        }

        return productModels;
    }

    /**
     * Linear scan returning the first model whose class and instance IDs both match, or null.
     * ObjectUtils.equals treats two nulls as equal, so properties without IDs group with a product
     * that also has none.
     */
    private ProductExportModel getProduct(List<ProductExportModel> products, String classId, String instanceId) {
        for (ProductExportModel product : products) {
            if (ObjectUtils.equals(product.classId, classId) && ObjectUtils.equals(product.instanceId, instanceId)) {
                return product;
            }
        }

        return null;
    }

    /**
     * Class and instance are always written, even when null; each optional field is written only
     * when it is non-empty, so empty strings are left out of the section.
     */
    private void buildProductInfo(ProductSectionElement.Builder builder, ProductExportModel productModel) {
        ProductSpec product = productModel.product;

        builder.className(productModel.classId);
        builder.instance(productModel.instanceId);

        // Models created for unmatched properties carry no product data
        if (product == null) {
            return;
        }

        if (!StringUtils.isEmpty(product.getName())) {
            builder.product(product.getName());
        }

        // URIs are checked for null and for an empty string form; URI.create("") has an empty
        // toString and is skipped.
        if ((product.getProductUrl() != null) && !StringUtils.isEmpty(product.getProductUrl().toString())) {
            builder.productUrl(product.getProductUrl().toString());
        }

        if (!StringUtils.isEmpty(product.getVendor())) {
            builder.vendor(product.getVendor());
        }

        if ((product.getVendorUrl() != null) && !StringUtils.isEmpty(product.getVendorUrl().toString())) {
            builder.vendorUrl(product.getVendorUrl().toString());
        }

        if (!StringUtils.isEmpty(product.getVersion())) {
            builder.version(product.getVersion());
        }

        if (!StringUtils.isEmpty(product.getFullVersion())) {
            builder.fullVersion(product.getFullVersion());
        }

        if (!StringUtils.isEmpty(product.getAppUrl())) {
            builder.appUrl(product.getAppUrl());
        }
    }

    /**
     * Uncategorized properties are written first; then each category's CategoryElement is added
     * directly before that category's properties.
     */
    private void buildProperties(ProductSectionElement.Builder builder, ProductExportModel productModel,
                                 OvfExportResult result) {

        for (PropertySpec property : productModel.uncategorizedProperties) {
            try {
                PropertyElement propertyElement = buildPropertyElement(property);
                builder.property(propertyElement);
            } catch (OvfException ex) {
                result.addErrors(ex.getIssues());
            }
        }

        for (Map.Entry<String, List<PropertySpec>> entry : productModel.categoryToProperties.entrySet()) {
            // The category's uiOptional comes from its first property only: [p(true), q(false)]
            // gives true, and a null flag on the first property gives false.
            boolean uiOptional = false;

            if (!entry.getValue().isEmpty()) {
                uiOptional = Boolean.TRUE.equals(entry.getValue().get(0).getUiOptional());
            }

            CategoryElement.Builder categoryBuilder = CategoryElement.builder();
            categoryBuilder = categoryBuilder.tagValue(entry.getKey());

            // If the category fails to build, its properties are still added, just without a
            // category element before them.
            try {
                CategoryElement categoryElement = categoryBuilder.uiOptional(uiOptional).build();
                builder.category(categoryElement);
            } catch (OvfException ex) {
                result.addErrors(ex.getIssues());
            }

            for (PropertySpec property : entry.getValue()) {
                try {
                    PropertyElement propertyElement = buildPropertyElement(property);
                    builder.property(propertyElement);
                } catch (OvfException ex) {
                    result.addErrors(ex.getIssues());
                }
            }
        }
    }

    /**
     * The spec's current value, not its defaultValue, becomes the OVF default. The vCenter type
     * string is converted to an OvfType that supplies the OVF type and both qualifier strings, and
     * password types also set the password flag. An unconvertible type is logged and exported as
     * "string" with no qualifiers, so the property is still written.
     */
    private PropertyElement buildPropertyElement(PropertySpec property) throws OvfException {
        PropertyElement.Builder builder = PropertyElement.builder();

        builder.key(property.getId());
        builder.label(property.getLabel());
        builder.description(property.getDescription());

        // Set only when specified, so a null flag leaves the builder's own default.
        if (property.getUserConfigurable() != null) {
            builder.userConfigurable(property.getUserConfigurable());
        }

        builder.defaultValue(property.getValue());
        try {
            OvfType<?> ovfType = OvfType.fromVcenterType(property.getType());
            if (ovfType instanceof OvfPassword) {
                builder.password(true);
            }
            builder.type(ovfType.toOvfString());
            builder.qualifiers(ovfType.getOvfQualifierString());
            builder.vmwQualifiers(ovfType.getVmwQualifierString());
        } catch (IllegalArgumentException e) {
            logger.error("Failed to convert property type: {0}", property.getType());
            builder.type("string");
        }

        return builder.build();
    }

    /**
     * Recreate the VAppCustomizationModel under vApp and VM from an OVF ProductSection
     * @param ctx the OvfImportContext
     */
    public void importFromOvf(OvfImportContext ctx) {
        // Either lookup may yield null; the network mapping and input-value steps then return
        // early and leave properties as read from the OVF.
        final PropertyParams propertyParams = OvfCommons.getOvfParameter(ctx.getParams(), PropertyParams.class);
        final NetworkMappingParams networkParams = OvfCommons.getOvfParameter(ctx.getParams(),
                NetworkMappingParams.class);

        OvfImportVisitor.accept(ctx, new OvfImportVisitor() {
            // For each vApp and each VM:
            // Read products and properties from OVF
            // Write onto products and properties to vApp/VM
            @Override
            public void visit(ContentElement node, final VAppTree tree) {
                List<ProductSectionElement> sections = EnvelopeUtils.getSections(node, ProductSectionElement.class,
                        false);

                Map<String, ProductSpec> vappProductMap = sectionsToVAppProducts(sections);
                List<PropertySpec> vappPropertyList = getPropertyList(sections, ctx.getConfiguration(), propertyParams,
                        networkParams);
                // Properties are keyed by the name CustomizationUtils builds for each spec; two
                // specs giving the same name keep only the later one.
                Map<String, PropertySpec> vappPropertyMap = new HashMap<>();
                for (PropertySpec property : vappPropertyList) {
                    vappPropertyMap.put(CustomizationUtils.createPropertyName(property), property);
                }

                // The existing product and property maps are replaced, not merged. The model
                // objects must already exist; the asserts check this only when assertions are
                // enabled, otherwise a missing model ends in a NullPointerException on the setter.
                if (tree.isVApp()) {
                    VAppCustomizationModel model = tree.getVAppSpec().getCustomization();
                    assert model != null : "vApp customization settings not set";
                    model.setProduct(vappProductMap);
                    model.setProperty(vappPropertyMap);
                } else {
                    VmCustomizationSettingsModel settings = tree.getVirtualMachineSpec().getCustomizationSettings();
                    assert settings != null : "VM customization settings not set";
                    settings.setProduct(vappProductMap);
                    settings.setProperty(vappPropertyMap);
                }


            }
        });
    }

    /**
     * Query an OVF for all customization properties, that is, all OVF properties
     * @param ctx the OvfParamsContext
     * @param result the OvfParamsResult, with the list of properties as the result
     */
    public void queryOvf(OvfParamsContext ctx, OvfParamsResult result) {
        ContentElement content = ctx.getEnvelope().getContent();
        List<ProductSectionElement> sections = EnvelopeUtils.getSections(content, ProductSectionElement.class, true);
        String configuration = ctx.getConfiguration();

        PropertyParams propertyParams = OvfCommons.getOvfParameter(ctx.getParams(), PropertyParams.class);
        NetworkMappingParams networkParams = OvfCommons.getOvfParameter(ctx.getParams(), NetworkMappingParams.class);
        // Same pipeline as import, so queried values already include network mapping and any
        // supplied input values.
        List<PropertySpec> vappPropertyList = getPropertyList(sections, configuration, propertyParams, networkParams);
        List<Property> properties = vappToOvfProperties(vappPropertyList);

        // With no user-configurable properties the method returns before adding a parameter or the
        // warning, even if non-configurable properties exist.
        if (CollectionUtils.isEmpty(properties)) {
            return;
        }

        // A fresh PropertyParams carries the answer; its type is derived from the instance itself
        // and also serves as its key in the result.
        PropertyParams param = new PropertyParams();
        param.setType(OvfCommons.getType(param));
        param.setProperties(properties);
        // The context gets the same list that is stored in the parameter.
        ctx.setProperties(properties);

        // Generate a warning listing the properties that are not user configurable
        List<PropertySpec> nonUserConfigurableProperties = getNonUserConfigurablePropertySpecs(vappPropertyList);

        if (!CollectionUtils.isEmpty(nonUserConfigurableProperties)) {
            result.addWarning(getNonUserConfigurablePropertiesWarning(nonUserConfigurableProperties));
        }

        result.putParameter(param.getType(), param);
    }

    /**
     * Builds {"non-configurable-properties": [{id, type, value}, ...]}. If a JSONException is
     * thrown, the array is never attached and the warning carries an empty object.
     */
    private OvfParamError getNonUserConfigurablePropertiesWarning(List<PropertySpec> nonUserConfigurableProperties) {
        final JSONObject properties = new JSONObject();
        JSONArray propertyArray = new JSONArray();

        try {
            for (PropertySpec spec : nonUserConfigurableProperties) {
                propertyArray.put(vappToJSONOvfProperty(spec));
            }

            properties.put(NON_CONFIGURABLE_PROPERTIES, propertyArray);
        } catch (JSONException e) {
            logger.error("Caught json exception: {0}.", e.getMessage());
        }

        OvfParamError issue = OvfParamError.foundNonUserConfigurableProperties(properties);
        return issue;

    }

    /**
     * LinkedHashMap keeps section order. A later section with the same class and instance IDs
     * overwrites the earlier product but keeps the earlier position.
     */
    private Map<String, ProductSpec> sectionsToVAppProducts(List<ProductSectionElement> sections) {
        Map<String, ProductSpec> map = new LinkedHashMap<>();

        for (ProductSectionElement section : sections) {
            // the current key is classId+instanceId - not the ProductSpec name
            final String productKey = CustomizationUtils.createProductName(section.getClassName(), section.getInstance());
            ProductSpec product = sectionToVAppProduct(section);
            map.put(productKey, product);
        }

        return map;
    }

    /**
     * Each optional element is copied only when present, so absent ones stay unset on the new
     * ProductSpec.
     */
    private ProductSpec sectionToVAppProduct(ProductSectionElement section) {
        ProductSpec product = new ProductSpec();

        product.setClassId(section.getClassName());
        product.setInstanceId(section.getInstance());

        if (section.getProduct() != null) {
            product.setName(section.getProduct().getTagValue());
        }

        if (section.getProductUrl() != null) {
            product.setProductUrl(URI.create(section.getProductUrl().getTagValue()));
        }

        if (section.getVendor() != null) {
            product.setVendor(section.getVendor().getTagValue());
        }

        if (section.getVendorUrl() != null) {
            product.setVendorUrl(URI.create(section.getVendorUrl().getTagValue()));
        }

        if (section.getVersion() != null) {
            product.setVersion(section.getVersion().getTagValue());
        }

        if (section.getFullVersion() != null) {
            product.setFullVersion(section.getFullVersion().getTagValue());
        }

        if (section.getAppUrl() != null) {
            product.setAppUrl(section.getAppUrl().getTagValue());
        }

        return product;
    }


    /**
     * The result follows section order, then property order within each section.
     */
    private List<PropertySpec> getPropertyList(List<ProductSectionElement> sections, String configuration,
                                               PropertyParams propertyParams, NetworkMappingParams networkParams) {
        // get the property and its product data
        List<PropertyImportModel> propertyModels = sectionsToPropertyModels(sections);
        // compile the information into a complete list of PropertySpec objects
        List<PropertySpec> propertySpecs = getPropertyListFromModels(propertyModels, configuration, propertyParams,
                networkParams);

        return propertySpecs;
    }

    private List<PropertyImportModel> sectionsToPropertyModels(List<ProductSectionElement> sections) {
        List<PropertyImportModel> models = new ArrayList<>();

        for (ProductSectionElement section : sections) {
            List<PropertyImportModel> perSection = sectionToProperties(section);
            models.addAll(perSection);
        }

        return models;
    }

    /**
     * Every property in the section is tagged with the section's class and instance IDs.
     */
    private List<PropertyImportModel> sectionToProperties(ProductSectionElement section) {
        List<PropertyImportModel> list = new ArrayList<>();

        String classId = section.getClassName();
        String instanceId = section.getInstance();

        for (PropertyElement element : section.getProperties()) {
            PropertyImportModel model = new PropertyImportModel();
            model.classId = classId;
            model.instanceId = instanceId;
            model.element = element;
            list.add(model);
        }

        return list;
    }

    /**
     * Order matters: network mapping runs after fillPropertyFromElement so it rewrites the
     * converted type and default. Input values are applied last, across the whole list, and set
     * value, leaving defaultValue as read from the OVF.
     */
    private List<PropertySpec> getPropertyListFromModels(List<PropertyImportModel> models, String configuration,
                                                         PropertyParams propertyParams,
                                                         NetworkMappingParams networkParams) {
        List<PropertySpec> propertySpecs = new ArrayList<>();

        for (PropertyImportModel model : models) {
            PropertySpec property = new PropertySpec();
            property.setClassId(model.classId);
            property.setInstanceId(model.instanceId);

            PropertyElement element = model.element;
            fillPropertyFromElement(property, element, configuration);
            applyNetworkMapping(property, element.getOvfType(), networkParams);

            propertySpecs.add(property);
        }

        applyInputParams(propertySpecs, propertyParams);

        return propertySpecs;
    }

    /**
     * An absent category gives "" with uiOptional false; an absent description or label gives "".
     */
    private void fillPropertyFromElement(PropertySpec property, PropertyElement element, String configuration) {
        // Fill in category and ui optional field
        CategoryElement category = element.getCategory();
        if (category == null) {
            property.setCategory("");
            property.setUiOptional(false);
        } else {
            property.setCategory(category.getTagValue());
            property.setUiOptional(category.isUiOptional());
        }

        // Fill in description
        String description = element.getDescription() == null ? "" : element.getDescription().getTagValue();
        property.setDescription(description);

        // Fill in id
        property.setId(element.getKey());

        // Fill in label
        String label = element.getLabel() == null ? "" : element.getLabel().getTagValue();
        property.setLabel(label);

        // Fill in type
        OvfType<?> ovfType = element.getOvfType();
        String vcType = ovfType.toVcenterType();
        // A dynamic property gets type "expression", keeps the expression as its default, is never
        // user configurable, and ignores configuration-specific values.
        String dynamicPropertyValue = getDynamicPropertyValue(element);
        if (dynamicPropertyValue != null) {
            property.setType(EXPRESSION_STR);
            property.setDefaultValue(dynamicPropertyValue);
            property.setUserConfigurable(Boolean.FALSE); // dynamic properties are always not userConfigurable
            logger.trace("Setting dynamic property: {0}", property);
        } else {
            property.setType(vcType);

            // Fill in default value
            String defaultValue = ovfType.getVcenterValue(element.getDefaultValue());
            property.setDefaultValue(defaultValue);

            boolean userConfigurable = element.isUserConfigurable();

            // if configuration is specified, and property is not part of requested configuration
            // then the property should not be user configurable
            if (!"".equals(configuration)
                    && element.getConfigurations().size() > 0
                    && !element.getConfigurations().contains(configuration)) {
                userConfigurable = false;
            }

            property.setUserConfigurable(userConfigurable);

            // Fill in configuration specific value
            Map<String, ? extends ValueElement> values = element.getValues();
            if (values.containsKey(configuration)) {
                String value = ovfType.getVcenterValue(values.get(configuration).getValue());
                property.setDefaultValue(value);
            } else if (values.containsKey("")) {
                // No configuration specific value available - use the default
                String value = ovfType.getVcenterValue(values.get("").getValue());
                logger.info(
                        "Configuration {0} not available for {1}, using default value of {2}",
                        configuration, element.getKey(), value);
                property.setDefaultValue(value);
            }
        }
    }

    /**
     * Two forms count as dynamic: a vCenter type string starting with "$", which is returned as
     * is, or a default value wrapped in "${" and "}", which is returned instead. Anything else
     * returns null.
     */
    private String getDynamicPropertyValue(PropertyElement element) {
        OvfType<?> ovfType = element.getOvfType();
        String vcType = ovfType.toVcenterType();
        String defaultValue = ovfType.getVcenterValue(element.getDefaultValue());
        if (vcType.startsWith("$")) {
            return vcType;
        }
        if (defaultValue.startsWith(MACRO_REF_PREFIX)
                && defaultValue.endsWith(MACRO_REF_SUFFIX)) {
            return defaultValue;
        }
        return null;
    }

    /**
     * Only types that name a network are changed. The OVF network name maps to a target ID through
     * the source networks, and that ID maps to a name through the target networks. A missing link
     * at either step leaves the property unchanged.
     */
    private void applyNetworkMapping(PropertySpec property, OvfType<?> ovfType,
                                     NetworkMappingParams networkParams) {
        String ovfNetwork = ovfType.getNetworkName();
        if (StringUtils.isEmpty(ovfNetwork)) {
            return;
        }

        String targetId = getTargetNetworkId(ovfNetwork, networkParams);
        String targetName = getTargetNetworkName(targetId, networkParams);
        if (targetName == null) {
            return;
        }

        logger.debug("Mapping OVF network {0} to target network {1} in property {2}", ovfNetwork,
                targetName, property);
        // Replace the OVF network with the target network in the type field
        String oldType = property.getType();
        // fillPropertyFromElement always sets the type before this method runs.
        assert StringUtils.isNotBlank(oldType);
        // Plain substring replacement: every occurrence of the OVF network name in the type, and
        // in a non-blank default below, becomes the target name.
        String newType = oldType.replace(ovfNetwork, targetName);
        property.setType(newType);

        // Replace the OVF network with the target network in the default value
        // field
        String oldDefaultValue = property.getDefaultValue();
        if (StringUtils.isNotBlank(oldDefaultValue)) {
            String newDefaultValue = oldDefaultValue.replace(ovfNetwork, targetName);
            property.setDefaultValue(newDefaultValue);
        }
    }

    /**
     * Returns the target of the first source network whose name equals the OVF network, or null
     * when the params, their list or a match is missing.
     */
    private String getTargetNetworkId(String ovfNetwork, NetworkMappingParams params) {
        if (params == null) {
            return null;
        }
        if (params.getSourceNetworks() == null) {
            return null;
        }
        for (SourceNetwork source : params.getSourceNetworks()) {
            if (ovfNetwork.equals(source.getName())) {
                return source.getTarget();
            }
        }
        return null;
    }

    /**
     * Returns the name of the first target network with the given ID, or null when there is no ID,
     * list or match.
     */
    private String getTargetNetworkName(String targetId, NetworkMappingParams params) {
        if (params == null || targetId == null) {
            return null;
        }
        if (params.getTargetNetworks() == null) {
            return null;
        }
        for (TargetNetwork target : params.getTargetNetworks()) {
            if (targetId.equals(target.getId())) {
                return target.getName();
            }
        }
        return null;
    }

    /**
     * Each input property is matched by the name built from its id, class ID and instance ID.
     * Unmatched inputs are ignored, and for duplicate inputs the last one wins. Only value is set,
     * so defaultValue still holds the OVF's value.
     */
    private void applyInputParams(List<PropertySpec> properties, PropertyParams inputParams) {
        if (properties == null || properties.isEmpty()) {
            return;
        }
        if (inputParams == null) {
            return;
        }

        List<Property> inputProperties = inputParams.getProperties();
        if (inputProperties == null) {
            return;
        }

        Map<String, PropertySpec> tempPropertyMap = new HashMap<>();
        for (PropertySpec property : properties) {
            tempPropertyMap.put(CustomizationUtils.createPropertyName(property), property);
        }

        for (Property inputProperty : inputProperties) {
            PropertySpec property = tempPropertyMap.get(getFullyQualifiedId(inputProperty));
            if (property == null) {
                continue;
            }
            property.setValue(inputProperty.getValue());
        }
    }

    /**
     * Builds the same kind of key from an input Property that applyInputParams builds from each
     * PropertySpec, so the two can be looked up against each other.
     */
    private String getFullyQualifiedId(Property property) {
        assert property != null;

        return CustomizationUtils.createPropertyName(property.getId(), property.getClassId(), property.getInstanceId());
    }

    /**
     * A null userConfigurable counts as not configurable; getNonUserConfigurablePropertySpecs
     * selects exactly the excluded specs, so the two lists split the input between them.
     */
    private List<Property> vappToOvfProperties(List<PropertySpec> properties) {
        List<Property> ovfProperties = new ArrayList<>();

        for (PropertySpec property : properties) {
            // only add user configurable properties.
            if (!Boolean.TRUE.equals(property.getUserConfigurable())) {
                continue;
            }

            ovfProperties.add(vappToOvfProperty(property));
        }

        return ovfProperties;
    }

    private List<PropertySpec> getNonUserConfigurablePropertySpecs(List<PropertySpec> properties) {
        List<PropertySpec> nonUserConfigurablePropertySpecs = new ArrayList<>();

        for (PropertySpec property : properties) {
            // only return non-userConfigurable properties
            if (!Boolean.TRUE.equals(property.getUserConfigurable())) {
                nonUserConfigurablePropertySpecs.add(property);
            }
        }

        return nonUserConfigurablePropertySpecs;
    }

    /**
     * For a dynamic spec, the expression stored in defaultValue is returned as the type, and value
     * is passed even when null. Otherwise value is used, falling back to defaultValue. Example:
     * type "string", value null, default "x" gives value "x".
     */
    private Property vappToOvfProperty(PropertySpec property) {
        Property ovfProperty = new Property();

        ovfProperty.setCategory(property.getCategory());
        ovfProperty.setClassId(property.getClassId());
        ovfProperty.setDescription(property.getDescription());
        ovfProperty.setId(property.getId());
        ovfProperty.setInstanceId(property.getInstanceId());
        ovfProperty.setLabel(property.getLabel());
        ovfProperty.setUiOptional(property.getUiOptional());

        // Shared with vappToJSONOvfProperty: the "expression" marker decides which field supplies
        // the type.
        boolean isDynamic = EXPRESSION_STR.equals(property.getType());

        if (isDynamic) {
            ovfProperty.setType(property.getDefaultValue());
        } else {
            ovfProperty.setType(property.getType());
        }

        if (isDynamic || property.getValue() != null) {
            ovfProperty.setValue(property.getValue());
        } else {
            ovfProperty.setValue(property.getDefaultValue());
        }

        return ovfProperty;
    }

    // Return OVF Property as a JSON Object. Used for the non-userConfigurable properties warning
    private JSONObject vappToJSONOvfProperty(PropertySpec propertySpec) throws JSONException {
        JSONObject jsonProperty = new JSONObject();
        jsonProperty.put("id", propertySpec.getId());

        boolean isDynamic = EXPRESSION_STR.equals(propertySpec.getType());

        if (isDynamic) {
            jsonProperty.put("type", propertySpec.getDefaultValue());
        } else {
            jsonProperty.put("type", propertySpec.getType());
        }

        if (isDynamic || propertySpec.getValue() != null) {
            jsonProperty.put("value", propertySpec.getValue());
        } else {
            jsonProperty.put("value", propertySpec.getDefaultValue());
        }

        return jsonProperty;
    }
}

package com.vmware.vdcs.util;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.vdcs.IpAssignment;
import com.vmware.vcenter.vdcs.IpAssignment.AllocationScheme;
import com.vmware.vcenter.vdcs.IpAssignment.IpAllocationPolicy;
import com.vmware.vcenter.vdcs.IpAssignment.Protocol;
import com.vmware.vcenter.vdcs.ProductSpec;
import com.vmware.vcenter.vdcs.PropertySpec;
import com.vmware.vcenter.vdcs.VAppCustomizationModel;
import com.vmware.vcenter.vdcs.VmCustomizationSettingsModel;
import com.vmware.vdcs.common.MessageKeys;
import com.vmware.vim.binding.impl.vim.vApp.IPAssignmentInfoImpl;
import com.vmware.vim.binding.impl.vim.vApp.ProductInfoImpl;
import com.vmware.vim.binding.impl.vim.vApp.ProductSpecImpl;
import com.vmware.vim.binding.impl.vim.vApp.PropertyInfoImpl;
import com.vmware.vim.binding.impl.vim.vApp.PropertySpecImpl;
import com.vmware.vim.binding.impl.vim.vApp.VAppConfigSpecImpl;
import com.vmware.vim.binding.impl.vim.vApp.VmConfigSpecImpl;
import com.vmware.vim.binding.vim.option.ArrayUpdateSpec.Operation;
import com.vmware.vim.binding.vim.vApp.IPAssignmentInfo;
import com.vmware.vim.binding.vim.vApp.ProductInfo;
import com.vmware.vim.binding.vim.vApp.PropertyInfo;
import com.vmware.vim.binding.vim.vApp.VAppConfigInfo;
import com.vmware.vim.binding.vim.vApp.VAppConfigSpec;
import com.vmware.vim.binding.vim.vApp.VmConfigInfo;
import com.vmware.vim.binding.vim.vApp.VmConfigSpec;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;

/**
 * Contains utility methods to convert vim VAppConfigInfo or VmConfigInfo to vapi VAppCustomizationModel
 * or vapi VmCustomizationSettingsModel and vice versa.
 */
public class CustomizationUtils {
   /**
    * Prefix of every property map key; see createPropertyName.
    */
   public static final String PROPERTY_NAME_PREFIX = "property-";
   private static final String DEFAULT_PRODUCT_NAME = "product";
   /**
    * "product-": the key prefix used when a product has a class id or an instance id.
    */
   private static final String PRODUCT_NAME_PREFIX = DEFAULT_PRODUCT_NAME + '-';
   private static final String VC_DEPLOYMENT_TYPE_ID = "guestinfo.cis.deployment.node.type";
   private static final Logger logger = LoggerHelper.getLogger(CustomizationUtils.class);

   /**
    * info and its IP assignment must be non-null, because both are read without a check.
    */
   public static VAppCustomizationModel createVAppCustomizationModel(VAppConfigInfo info) {
      final VAppCustomizationModel result = new VAppCustomizationModel();

      final List<String> eulas = arrayToList(info.getEula());
      result.setEulas(eulas);

      final IpAssignment ipAssignment = createIpAssignment(info.getIpAssignment());
      result.setIpAssignment(ipAssignment);

      final Map<String, ProductSpec> product = createProductMap(info.getProduct());
      result.setProduct(product);

      final Map<String, PropertySpec> propertyMap = createPropertyMap(info.getProperty());
      result.setProperty(propertyMap);

      return result;
   }

   /**
    * @param currentInfo the current VmConfigInfo that need to be updated. If it is null product map and property
    *                    map will be recreated.
    */
   public static VmConfigSpec createVmConfigSpec(
         VmCustomizationSettingsModel customization, VmConfigInfo currentInfo) {
      // A null model yields null here, whereas createVAppConfigSpec returns an empty spec.
      if (customization == null) {
         return null;
      } else {
         VmConfigSpecImpl configSpec = createConfigSpec(VmConfigSpecImpl.class,
                                                        customization.getIpAssignment(),
                                                        customization.getEulas(),
                                                        customization.getProduct(),
                                                        customization.getProperty(),
                                                        currentInfo);
         configSpec.setInstallBootRequired(customization.getInstallBootRequired());
         // The model holds a long, and LongUtils.expectUnsignedInt narrows it to the Integer the
         // vim spec takes.
         Integer installBootStopDelay =
               LongUtils.expectUnsignedInt(customization.getInstallBootStopDelay(), "installBootStopDelay");
         configSpec.setInstallBootStopDelay(installBootStopDelay);

         return configSpec;
      }
   }

   /**
    * @param currentInfo the current VAppConfigInfo that will be updated. It is used to decide whether the
    *                    given products and properties are added, edited or removed.
    */
   public static VAppConfigSpec createVAppConfigSpec(
         VAppCustomizationModel customization, VAppConfigInfo currentInfo) {
      if (customization == null) {
         // A null model gives a spec with nothing set: no IP, EULA, product or property changes.
         return new VAppConfigSpecImpl();
      } else {
         return createConfigSpec(VAppConfigSpecImpl.class,
                                 customization.getIpAssignment(),
                                 customization.getEulas(),
                                 customization.getProduct(),
                                 customization.getProperty(),
                                 currentInfo);
      }
   }

   /**
    * Builds the part shared by VM and vApp specs: IP assignment, EULAs, products and properties.
    */
   private static <T extends VmConfigSpec> T createConfigSpec(Class<T> implClass,
                                                                IpAssignment inputIpAssignment,
                                                                List<String> eulas,
                                                                Map<String, ProductSpec> product,
                                                                Map<String, PropertySpec> property,
                                                                VmConfigInfo currentInfo) {
      final T config;
      try {
         // Needs an accessible no-arg constructor. On failure the IllegalArgumentException does
         // not carry the original exception.
         config = implClass.newInstance();
      } catch (InstantiationException | IllegalAccessException e) {
         throw new IllegalArgumentException("Can't create instance of " + implClass
                                                  + " with default constructor");
      }

      // A null IP assignment leaves the spec's one unset.
      if (inputIpAssignment != null) {
         final IPAssignmentInfo ipAssignment = createConfigIpAssignmentInfo(inputIpAssignment);
         config.setIpAssignment(ipAssignment);
      }

      // A non-null list becomes the whole EULA array, and null leaves it unset.
      config.setEula(eulas == null ? null : eulas.toArray(new String[0]));

      // The current products decide between add, edit and remove, and give the base for new keys.
      config.setProduct(createProductSpecs( product,
                                            currentInfo == null ? null : currentInfo.getProduct()));
      config.setProperty(createPropertySpecs(property,
                                             currentInfo == null ? null : currentInfo.getProperty()));
      return config;
   }

   public static VmCustomizationSettingsModel createVmCustomizationModel(String vmId, VmConfigInfo info) {
      final VmCustomizationSettingsModel result = new VmCustomizationSettingsModel();
      result.setId(vmId);
      // info may be null, in which case only the id is set
      if (info != null) {
         final List<String> eulas = arrayToList(info.getEula());
         result.setEulas(eulas);

         final IpAssignment ipAssignment = createIpAssignment(info.getIpAssignment());
         result.setIpAssignment(ipAssignment);

         final Map<String, ProductSpec> product = createProductMap(info.getProduct());
         result.setProduct(product);

         final Map<String, PropertySpec> propertyMap = createPropertyMap(info.getProperty());
         result.setProperty(propertyMap);

         result.setInstallBootRequired(info.isInstallBootRequired());

         // Widened from int to the model's long.
         result.setInstallBootStopDelay((long) info.getInstallBootStopDelay());

      }
      return result;
   }

   private static IpAssignment createIpAssignment(IPAssignmentInfo info) {
      final IpAssignment result = new IpAssignment();

      final IpAllocationPolicy ipAllocationPolicy =
            asEnum(IPAssignmentInfo.IpAllocationPolicy.class, info.getIpAllocationPolicy());
      result.setIpAllocationPolicy(ipAllocationPolicy);

      final Protocol protocol = asEnum(IPAssignmentInfo.Protocols.class, info.getIpProtocol());
      result.setIpProtocol(protocol);

      List<AllocationScheme> allocationSchemes =
            asEnumList(IPAssignmentInfo.AllocationSchemes.class, info.getSupportedAllocationScheme());
      result.setSupportedAllocationScheme(allocationSchemes);

      List<Protocol> supportedIpProtocols = asEnumList(IPAssignmentInfo.Protocols.class, info.getSupportedIpProtocol());
      result.setSupportedIpProtocol(supportedIpProtocols);

      return result;
   }

   private static IPAssignmentInfo createConfigIpAssignmentInfo(IpAssignment ipAssignment) {
      IPAssignmentInfo info = new IPAssignmentInfoImpl();

      String ipAllocationPolicy = apiEnumToEnumString(ipAssignment.getIpAllocationPolicy());
      info.setIpAllocationPolicy(ipAllocationPolicy);

      String ipProtocol = apiEnumToEnumString(ipAssignment.getIpProtocol());
      info.setIpProtocol(ipProtocol);

      String[] supportedAllocationSchemes = apiEnumsToEnumStrings(ipAssignment.getSupportedAllocationScheme());
      info.setSupportedAllocationScheme(supportedAllocationSchemes);

      String[] supportedIpProtocol = apiEnumsToEnumStrings(ipAssignment.getSupportedIpProtocol());
      info.setSupportedIpProtocol(supportedIpProtocol);

      return info;
   }

   @SuppressWarnings("unchecked")
   private static <S extends ApiEnumeration<?>, T extends Enum<T>> S asEnum(Class<T> enumClass, String enumValue) {
      if (enumValue == null) {
         return null;
      }
      // Enum.valueOf throws IllegalArgumentException for a vim value that has no constant, and a
      // null name never gets here.
      final T enumConstant = Enum.valueOf(enumClass, enumValue);
      final S result = (S) EnumMapper.vmodl2Enum(enumConstant);
      return result;
   }

   private static <S extends ApiEnumeration<?>, T extends Enum<T>> List<S> asEnumList(Class<T> enumClass,
                                                                 String[] enumValues) {
      if (enumValues == null) {
         // A null array gives an immutable empty list, not null.
         return Collections.emptyList();
      } else {
         List<S> result = new ArrayList<>();
         for (String enumValue : enumValues) {
            S s = asEnum(enumClass, enumValue);
            result.add(s);
         }
         return result;
      }
   }

   /**
    * Converts an ApiEnumerationValue to its Enum string constant.
    *
    * @param value A possibly null ApiEnumeration.
    * @return The String representation of the Enum constant name that the given object represents,
    *         or null if value is null or has no matching Enum constant.
    */
   private static String apiEnumToEnumString(ApiEnumeration<?> value) {
      if (value == null) {
         return null;
      } else {
         Enum<?> enumConstant = EnumMapper.vmodl1Enum(value);
         if (enumConstant == null) {
            return null;
         } else {
            return enumConstant.name();
         }
      }
   }

   /**
    * Converts a list of ApiEnumerationValues to their Enum string constants.
    * @param enumValues a possibly null list of ApiEnumeration
    * @return an Enum string constant array, empty if enumValues is null
    */
   private static <T extends ApiEnumeration<T>> String[] apiEnumsToEnumStrings(List<T> enumValues) {
      if (enumValues == null) {
         return new String[0];
      }

      // An entry with no matching constant stays null in the array, so the length equals the list
      // size.
      String[] result = new String[enumValues.size()];
      int idx = 0;
      for (T enumValue : enumValues) {
         result[idx++] = apiEnumToEnumString(enumValue);
      }

      return result;
   }

   private static Map<String, ProductSpec> createProductMap(ProductInfo[] product) {
      if (product == null) {
         // A null array gives an immutable empty map.
         return Collections.emptyMap();
      }
      final Map<String, ProductSpec> result = new HashMap<>();
      for (ProductInfo productInfo : product) {
         final ProductSpec p = new ProductSpec();
         p.setAppUrl(productInfo.getAppUrl());
         p.setClassId(productInfo.getClassId());
         p.setFullVersion(productInfo.getFullVersion());
         p.setInstanceId(productInfo.getInstanceId());
         p.setName(productInfo.getName());
         p.setProductUrl(toUri(productInfo.getProductUrl(), "productUrl"));
         p.setVendor(productInfo.getVendor());
         p.setVendorUrl(toUri(productInfo.getVendorUrl(), "vendorUrl"));
         p.setVersion(productInfo.getVersion());

         // Products that share a class id and instance id get the same key, and the later one
         // replaces the earlier.
         final String name = createProductName(p);
         result.put(name, p);
      }
      return result;
   }

   /**
    * Creates a descriptive name for the given product that is used as the configuration map key.
    */
   public static String createProductName(String classId, String instanceId) {
      StringBuilder builder = new StringBuilder();

      // Default name, if both _classId_ and _instanceId_ are null or empty
      builder.append(DEFAULT_PRODUCT_NAME);

      // Use different separators to distinguish __classId__ and __instanceId__ portions and to
      // ensure the label is unique
      char separator = '-';
      // Examples: no ids gives "product"; class "c" gives "product-c"; instance "i" gives
      // "product-i"; both give "product-c.i".
      if (StringUtils.isNotEmpty(classId)) {
         builder.append(separator).append(classId);
         separator = '.';
      }
      if (StringUtils.isNotEmpty(instanceId)) {
         builder.append(separator).append(instanceId);
      }

      return builder.toString();
   }

   private static String createProductName(ProductSpec p) {
      return createProductName(p.getClassId(), p.getInstanceId());
   }

   private static String createProductName(ProductInfo info) {
      return createProductName(info.getClassId(), info.getInstanceId());
   }

   private static com.vmware.vim.binding.vim.vApp.ProductSpec[] createProductSpecs(
         Map<String, ProductSpec> productMap, ProductInfo[] currentProductInfo) {
      // A null map yields no product changes at all.
      if (productMap == null) {
            return new com.vmware.vim.binding.vim.vApp.ProductSpec[] {};
         }

         final Map<String, ProductInfo> currentProductInfoMap = new HashMap<>();
         // New keys start above the highest current key. For example, current keys 0 and 3 give
         // new keys 4, 5 and so on, and with no current products they start at 0.
         int nextKey = 0;
         if (currentProductInfo != null) {
            for (ProductInfo productInfo : currentProductInfo) {
               currentProductInfoMap.put(createProductName(productInfo), productInfo);
               if (nextKey <= productInfo.getKey()) {
                  nextKey = productInfo.getKey() + 1;
               }
            }
         }
         List<com.vmware.vim.binding.vim.vApp.ProductSpec> productSpecList = new ArrayList<>();
         for (Entry<String, ProductSpec> productEntry : productMap.entrySet()) {
            final String productName = productEntry.getKey();
            final com.vmware.vcenter.vdcs.ProductSpec product = productEntry.getValue();
            // A null value in the map means the product named by its key is removed.
            final boolean remove = product == null;
            final ProductInfo currentInfo = currentProductInfoMap.get(productName);
            // Removing an unknown product is logged and skipped, not an error.
            if (remove && currentInfo == null) {
               logger.warn("Trying to remove a property {0} that does not exist.", productName);
               continue;
            }
            ProductSpecImpl impl = new ProductSpecImpl();
            ProductInfo newInfo = new ProductInfoImpl();

            if (remove) {
               // A removal reuses the current info, whose key was built from that same info, so
               // the name check that follows matches.
               newInfo = currentInfo;
            } else {
               newInfo.setAppUrl(product.getAppUrl());
               newInfo.setClassId(product.getClassId());
               newInfo.setFullVersion(product.getFullVersion());
               newInfo.setInstanceId(product.getInstanceId());
               newInfo.setName(product.getName());
               newInfo.setProductUrl(product.getProductUrl() == null ? null : product.getProductUrl().toString());
               newInfo.setVendor(product.getVendor());
               newInfo.setVendorUrl(product.getVendorUrl() == null ? null : product.getVendorUrl().toString());
               newInfo.setVersion(product.getVersion());
            }

            // Make sure the product name is equal to the name that is constructed out of the product info, make
            // sure the name is deterministic based on the product info.
            validateProductNameAndUpdateInfo(productName, newInfo);

            if (remove) {
               impl.setOperation(Operation.remove);
               impl.setRemoveKey(currentInfo.getKey());
            } else {
               if (currentInfo == null) {
                  impl.setOperation(Operation.add);
                  // New keys follow the HashMap iteration order, which is unspecified.
                  newInfo.setKey(nextKey++);
               } else {
                  impl.setOperation(Operation.edit);
                  // An edit keeps the current key, so the spec refers to the same product entry.
                  newInfo.setKey(currentInfo.getKey());
               }
            }
            impl.setInfo(newInfo);
            productSpecList.add(impl);
         }
         return productSpecList.toArray(new com.vmware.vim.binding.vim.vApp.ProductSpec[0]);
   }

   /**
    * Examines whether the __productName__ matches the given product info unique attributes
    * and throw InvalidArgument exception if it does not.
    *
    * @param productName name of the product that is used to identify the map entry in the
    *                    VapiVAppCustomization product map
    * @param info {@link ProductInfo} that describes the product
    */
   @VisibleForTesting
   static void validateProductNameAndUpdateInfo(String productName, ProductInfo info) {
      // With a class or instance id the key is fixed. For example, class id "c" must come under
      // key "product-c", otherwise InvalidArgument is thrown.
      if (StringUtils.isNotBlank(info.getClassId()) || StringUtils.isNotBlank(info.getInstanceId())) {
         // Probable scenario: the client uses result from the `get` operation, then we expect that
         // the generated name is equal to the given name
         final String nameFromInfo = createProductName(info);
         if (!nameFromInfo.equals(productName)) {
            throw invalidArgException(MessageKeys.product_name_mismatch, productName, nameFromInfo);
         }
      } else {
         // Another probable scenario: the client uses product name to set up product.
         // In this case we expect that there is only `product-` prefix for that product name.
         // Otherwise this is explicitly specified classId and there should be an explicitly saying error
         // message.

         if (productName.equals(DEFAULT_PRODUCT_NAME)) {
            // Valid, single product scenario. Nothing else to do.
         } else {
            // Without ids the key must be "product" or "product-<classId>". For example,
            // "product-c" sets class id "c".
            if (!productName.startsWith(PRODUCT_NAME_PREFIX)) {
               throw invalidArgException(MessageKeys.product_prefix_missing, productName, PRODUCT_NAME_PREFIX);
            } else {
               final String classId = productName.substring(PRODUCT_NAME_PREFIX.length());
               if (StringUtils.isBlank(classId)) {
                  throw invalidArgException(MessageKeys.product_name_is_only_prefix, PRODUCT_NAME_PREFIX);
               } else {
                  // Mutates the info passed in, so the class id taken from the key goes into the
                  // spec.
                  info.setClassId(classId);
               }
            }
         }
      }
   }

   private static URI toUri(String url, String name) {
      // Empty or unparsable values become null. A bad URL is logged, not thrown.
      if (StringUtils.isNotEmpty(url)) {
         try {
            return new URI(url);
         } catch (URISyntaxException e) {
            logger.warn("Invalid value {0} for {1}. It is not a valid url.", url, name);
            return null;
         }
      }
      return null;
   }

   @VisibleForTesting
   protected static Map<String, PropertySpec> createPropertyMap(PropertyInfo[] property) {
      if (property == null) {
         return Collections.emptyMap();
      }

      final Map<String, PropertySpec> result = new HashMap<>();
      for (PropertyInfo propertyInfo : property) {
         final PropertySpec p = new PropertySpec();
         p.setCategory(propertyInfo.getCategory());
         // Properties read from vCenter always report uiOptional as false.
         p.setUiOptional(false);
         p.setClassId(propertyInfo.getClassId());
         p.setDescription(propertyInfo.getDescription());
         p.setId(propertyInfo.getId());
         p.setInstanceId(propertyInfo.getInstanceId());
         p.setLabel(propertyInfo.getLabel());
         p.setType(propertyInfo.getType());
         p.setDefaultValue(propertyInfo.getDefaultValue());

         // Password-typed values are blanked so the model does not return them. The type test is a
         // prefix match on "password".
         if (StringUtils.isNotEmpty(propertyInfo.getType()) && propertyInfo.getType().startsWith("password")) {
            p.setValue("");
         } else {
            p.setValue(propertyInfo.getValue());
         }
         p.setUserConfigurable(propertyInfo.getUserConfigurable());

         final String name = createPropertyName(p);
         // Properties with the same name share a key, and the later one replaces the earlier.
         result.put(name, p);
      }
      return result;
   }

   private static com.vmware.vim.binding.vim.vApp.PropertySpec[] createPropertySpecs(Map<String, PropertySpec> propertyMap,
                                                     PropertyInfo[] currentSpecs) {
     // A null map yields no property changes at all.
     if (propertyMap == null) {
        return new com.vmware.vim.binding.vim.vApp.PropertySpec[]{};
     }

     final Map<String, PropertyInfo> currentPropertyMap = new HashMap<>();
     int nextKey = 0;
     if (currentSpecs != null) {
        for (PropertyInfo propertyInfo : currentSpecs) {
           currentPropertyMap.put(createPropertyName(propertyInfo), propertyInfo);
           // Same key scheme as products: new keys start one above the highest current key.
           if (nextKey <= propertyInfo.getKey()) {
              nextKey = propertyInfo.getKey() + 1;
           }
        }
     }
     final List<com.vmware.vim.binding.vim.vApp.PropertySpec> propertySpecList = new ArrayList<>();
     for (Entry<String, com.vmware.vcenter.vdcs.PropertySpec> entry : propertyMap.entrySet()) {
        final String propertyName = entry.getKey();
        final com.vmware.vcenter.vdcs.PropertySpec property = entry.getValue();
        final boolean remove = property == null;
        final PropertyInfo currentInfo = currentPropertyMap.get(propertyName);
        // Removing an unknown property is logged at debug level and skipped.
        if (remove && currentInfo == null) {
           logger.debug("Trying to remove a property {0} that does not exist.", propertyName);
           continue;
        }
        PropertySpecImpl impl = new PropertySpecImpl();
        // The masking subclass keeps password values out of the spec's toString text.
        PropertyInfo newInfo = new PasswordHiddenPropertyInfoImpl();

        if (remove) {
           // A removal sends the current info as it is, which is not the masking subclass.
           newInfo = currentInfo;
        } else {
           newInfo.setCategory(property.getCategory());
           newInfo.setClassId(property.getClassId());
           newInfo.setDescription(property.getDescription());
           newInfo.setId(property.getId());
           newInfo.setInstanceId(property.getInstanceId());
           newInfo.setLabel(property.getLabel());
           newInfo.setType(property.getType());
           newInfo.setDefaultValue(property.getDefaultValue());
           newInfo.setValue(property.getValue());
           // A property with this id is always sent as user-configurable, whatever the model says.
           if (VC_DEPLOYMENT_TYPE_ID.equals(property.getId())) {
              newInfo.setUserConfigurable(Boolean.TRUE);
           } else {
              newInfo.setUserConfigurable(property.getUserConfigurable());
           }
        }

        // Make sure the property name is equal to the name that is constructed out of the property info, make
        // sure the name unambiguously and deterministically identifies the existing property.
        validatePropertyNameAndUpdateInfo(propertyName, newInfo);
        if (remove) {
           impl.setOperation(Operation.remove);
           impl.setRemoveKey(currentInfo.getKey());
        } else {
           if (currentInfo == null) {
              // Keys are handed out in HashMap iteration order, which is unspecified.
              newInfo.setKey(nextKey++);
              impl.setOperation(Operation.add);
           } else {
              newInfo.setKey(currentInfo.getKey());
              impl.setOperation(Operation.edit);
           }
        }

        impl.setInfo(newInfo);
        propertySpecList.add(impl);
     }
     return propertySpecList.toArray(new com.vmware.vim.binding.vim.vApp.PropertySpec[propertySpecList.size()]);
   }

   /**
    * A mutable {@code PropertyInfoImpl} which has a {@code toString()} that masks the value of passwords.
    */
   private static class PasswordHiddenPropertyInfoImpl extends PropertyInfoImpl {

      private static final long serialVersionUID = 1L;

      @Override
      public String toString() {
         String str = super.toString();
         if (StringUtils.isNotEmpty(getType()) &&
             getType().startsWith("password") &&
             StringUtils.isNotEmpty(getValue())) {
            // Masks every occurrence of the value in the text. For example, value "s3" turns
            // "value = s3" into "value = ***".
            str = str.replace(getValue(), "***");
         }
         return str;
      }

   }

   /**
    * Examines whether the __propertyName__ matches the given property info unique attributes
    * and throw InvalidArgument exception if it does not.
    *
    * @param propertyName name of the property that is used to identify the map entry in the
    *                     VapiVAppCustomization properties map
    * @param info {@link PropertyInfo} that describes the property
    */
   @VisibleForTesting
   static void validatePropertyNameAndUpdateInfo(String propertyName, PropertyInfo info) {
      // With an id, the key must equal the generated name. For example, id "ip", class "c" and
      // instance "i" need the key "property-c.ip.i".
      if (StringUtils.isNotBlank(info.getId())) {
         // Probable scenario: the client uses result from the `get` operation, then we expect that
         // the generated name is equal to the given name
         final String nameFromInfo = createPropertyName(info);
         if (!nameFromInfo.equals(propertyName)) {
            throw invalidArgException(MessageKeys.property_name_mismatch, propertyName, nameFromInfo);
         }
      } else {
         // Another probable scenario: the client uses property name to set up product.
         // At first, we expect that the classId and the instanceId is blank as there is no way to target a such
         // propery other than without knowing its id

         if (StringUtils.isNotBlank(info.getClassId()) || StringUtils.isNotBlank(info.getInstanceId())) {
            // A class or instance id without an id is rejected, because the key alone cannot name
            // such a property.
            throw invalidArgException(MessageKeys.property_id_not_specified, propertyName);
         } else {
            assert StringUtils.isBlank(info.getId()) &&
                  StringUtils.isBlank(info.getClassId()) &&
                  StringUtils.isBlank(info.getInstanceId());
            // In this case we expect that there is only `property-` prefix for that property name and the name equals
            // to a property id.
            if (!propertyName.startsWith(PROPERTY_NAME_PREFIX)) {
               throw invalidArgException(MessageKeys.property_prefix_missing, propertyName, PROPERTY_NAME_PREFIX);
            } else {
               // With no ids, the key names the id. For example, "property-ip" sets id "ip" on the
               // info passed in.
               final String id = propertyName.substring(PROPERTY_NAME_PREFIX.length());
               if (StringUtils.isBlank(id)) {
                  throw invalidArgException(MessageKeys.property_name_is_only_prefix, PROPERTY_NAME_PREFIX);
               } else {
                  info.setId(id);
               }
            }
         }
      }
   }

   private static InvalidArgument invalidArgException(MessageKeys msgKey, Object... args) {
      return VapiErrorBuilder.build(InvalidArgument.class, msgKey, args);
   }

   /**
    * Constructs map key name based on the unique attributes of the property. The __id__ property
    * is mandatory. Other properties are optional.
    */
   public static String createPropertyName(String id, String classId, String instanceId) {
      // Checked only when assertions are enabled.
      assert StringUtils.isNotEmpty(id) : "Property ID must be set";

      StringBuilder builder = new StringBuilder();

      // Start with the auto-generated prefix
      builder.append(PROPERTY_NAME_PREFIX);

      // The layout is property-[classId.]id[.instanceId]. For example, id "ip" alone gives
      // "property-ip".
      if (StringUtils.isNotEmpty(classId)) {
         builder.append(classId).append('.');
      }
      builder.append(id);

      if (StringUtils.isNotEmpty(instanceId)) {
         builder.append('.').append(instanceId);
      }
      return builder.toString();
   }

   public static String createPropertyName(PropertySpec p) {
      assert p != null : "PropertySpec cannot be null";
      return createPropertyName(p.getId(), p.getClassId(), p.getInstanceId());
   }

   private static String createPropertyName(PropertyInfo info) {
      return createPropertyName(info.getId(), info.getClassId(), info.getInstanceId());
   }

   /**
    * Converts array to {@code List} handling possible nulls.
    *
    * @param arr input
    * @param <T> component type
    * @return List view of the array elements if the input is non null array,
    *         empty list otherwise.
    */
   private static <T> List<T> arrayToList(T[] arr) {
      if (arr == null) {
         return Collections.emptyList();
      } else {
         // Arrays.asList returns a fixed-size view backed by the array, not a copy.
         return Arrays.asList(arr);
      }
   }
}

/*
 * Handles the ExtraConfig key/value entries of virtual hardware sections in three phases:
 * parameter query, import and export. Query collects the entries of each virtual system's
 * preferred hardware section, picked with a hardware version provider for the target. It wraps
 * them as ExtraConfigParams, copies any user include and exclude keys, and, when VBS_SUPPORT is
 * on, sorts each key into groups that raise errors and warnings. Import runs a visitor that writes
 * the kept entries into each VM spec's extra settings, and export runs a visitor that copies a
 * VM's extra settings into its hardware section. The whitelist and blacklist filters are built
 * once in the constructor and shared by both the query checks and the visitors.
 */
package com.vmware.ovfs.handler;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.ovf.OvfException;
import com.vmware.ovf.handler.ovf11.VirtualHardwareSectionElement;
import com.vmware.ovf.handler.ovf11.VirtualHardwareSectionElement.ExtraConfigElement;
import com.vmware.ovf.hardware.config.HardwareVersionProvider;
import com.vmware.ovf.hardware.select.HardwareSectionSelector;
import com.vmware.ovf.hardware.select.NoSupportedVersionsException;
import com.vmware.ovf.ost.ContentElement;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovf.ost.EnvelopeUtils;
import com.vmware.ovf.ost.VirtualSystemElement;
import com.vmware.ovfs.MessageKeys;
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
import com.vmware.ovfs.activities.state.TargetInfo;
import com.vmware.ovfs.authz.PrivilegeRequirement;
import com.vmware.ovfs.hwconfig.HardwareVersionProviderLookup;
import com.vmware.ovfs.hwconfig.IssuesCallback;
import com.vmware.ovfs.hwconfig.NullIssuesCallback;
import com.vmware.ovfs.impl.OvfPreInstantiateError;
import com.vmware.ovfs.params.OvfParamError;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcenter.ovf.ExportFlagTypes.Info;
import com.vmware.vcenter.ovf.ExtraConfig;
import com.vmware.vcenter.ovf.ExtraConfigParams;
import com.vmware.vcenter.vdcs.VirtualMachineSpec;
import com.vmware.vcenter.vdcs.VmExtraSettingsModel;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ExtraConfigHandler extends ConfigHandler {
   private static final Logger logger = LoggerHelper.getLogger(ExtraConfigHandler.class);

   /**
    * Option string of the single export flag advertised by getExportFlags; when the export context
    * carries it, export filtering switches from the whitelist to the blacklist.
    */
   public static final String EXPORT_FLAG_EXTRA_CONFIG = "EXTRA_CONFIG";

   /**
    * Names without a leading slash, so Class.getResourceAsStream resolves them relative to this
    * class's package.
    */
   private static final String WHITELIST_RESOURCE = "extraConfigWhitelist.txt";
   private static final String BLACKLIST_RESOURCE = "extraConfigBlacklist.txt";

   /**
    * Loaded from the resources only when VBS_SUPPORT is enabled at construction; otherwise built
    * with the no-argument constructor.
    */
   private final ExtraConfigFilter whitelistFilter;
   private final ExtraConfigFilter blacklistFilter;

   private final FeatureManager featureManager;

   /**
    * Field-injected, so it is not yet set inside the constructor and may only be used from the
    * query, import and export paths; tests can replace it through the setter below.
    */
   @Autowired
   private HardwareVersionProviderLookup hwVersionLookup;

   /**
    * A missing resource yields a null stream, reported as IOException; the finally block closes
    * the stream after the filter has read it, whether or not the filter constructor throws.
    */
   private ExtraConfigFilter createExtraConfigFilterFromSource(String resourceName) throws IOException {
      InputStream inputStream = ExtraConfigHandler.class.getResourceAsStream(resourceName);
      if (inputStream == null) {
         throw new IOException("Failed to load extra config key list from " + resourceName);
      }

      try {
         return new ExtraConfigFilter(inputStream);
      } finally {
         inputStream.close();
      }
   }

   /**
    * The feature is checked once, here, and decides which filters this instance keeps for its
    * whole life; a resource read failure is wrapped in RuntimeException, so construction of the
    * handler itself fails.
    */
   @Autowired
   public ExtraConfigHandler(FeatureManager featureManager) {
      this.featureManager = featureManager;

      if (featureManager.isEnabled(Feature.VBS_SUPPORT)) {
         try {
            whitelistFilter = createExtraConfigFilterFromSource(WHITELIST_RESOURCE);
            blacklistFilter = createExtraConfigFilterFromSource(BLACKLIST_RESOURCE);
         } catch (IOException e) {
            throw new RuntimeException("Failed to read extra config whitelist/blacklist", e);
         }
      } else {
         whitelistFilter = new ExtraConfigFilter();
         blacklistFilter = new ExtraConfigFilter();
      }
   }

   /**
    * Converts from [{vsid, ExtraConfig}] to [ExtraConfig]
    */
   private List<ExtraConfig> convertOvfExtraConfigs(Map<String, Collection<ExtraConfigElement>> extraConfigElements) {
      List<ExtraConfig> result = new ArrayList<>();

      // Flattens the per-system map, tagging every entry with its system id; for {"vm1": [a=1,
      // b=2]} this yields two ExtraConfig objects, both with id vm1. System order follows the
      // map's iteration, which for the HashMap built by populateExtraConfigElements is not fixed.
      for (String vsId : extraConfigElements.keySet()) {
         Collection<ExtraConfigElement> elements = extraConfigElements.get(vsId);
         for (ExtraConfigElement extraConfig : elements) {
            String key = extraConfig.getKey();
            String value = extraConfig.getValue();
            ExtraConfig ovfExtraConfig = new ExtraConfig();
            ovfExtraConfig.setVirtualSystemId(vsId);
            ovfExtraConfig.setKey(key);
            ovfExtraConfig.setValue(value);
            result.add(ovfExtraConfig);
         }
      }

      return result;
   }

   /**
    * Passes the shared NullIssuesCallback instance, so issues reported while finding the provider
    * are not gathered into any result here.
    */
   private HardwareVersionProvider getHwVersionProvider(TargetInfo targetInfo) {
      IssuesCallback issuesCallback = NullIssuesCallback.getInstance();
      return hwVersionLookup.getVersionProvider(targetInfo, issuesCallback);
   }

   @VisibleForTesting
   public void setHwVersionLookup(HardwareVersionProviderLookup hwVersionLookup) {
      this.hwVersionLookup = hwVersionLookup;
   }

   private ExtraConfigParams createDefaultParams(Map<String, Collection<ExtraConfigElement>> extraConfigElements) {
      List<ExtraConfig> extraConfigs = convertOvfExtraConfigs(extraConfigElements);
      ExtraConfigParams extraConfigParams = new ExtraConfigParams();
      // The type string is derived from the params object itself by OvfCommons.getType and stored
      // on it before it is returned.
      String type = OvfCommons.getType(extraConfigParams);
      extraConfigParams.setType(type);
      extraConfigParams.setExtraConfigs(extraConfigs);
      return extraConfigParams;
   }

   /**
    * Keyed by each virtual system's ovf id; a system is left out when it has no supported hardware
    * version or no preferred section, and a repeated ovf id would overwrite the earlier entry.
    */
   private Map<String, Collection<ExtraConfigElement>> populateExtraConfigElements(OvfParamsContext ctx) {
      Collection<VirtualSystemElement> virtualSystemElements = EnvelopeUtils.getVirtualSystemElements(ctx.getEnvelope());
      TargetInfo targetInfo = ctx.getTargetInfo();
      HardwareVersionProvider hwVersionProvider = getHwVersionProvider(targetInfo);
      Map<String, Collection<ExtraConfigElement>> extraConfigElementMap = new HashMap<>();

      for (VirtualSystemElement vse : virtualSystemElements) {
         String vsId = vse.getOvfId();
         VirtualHardwareSectionElement hwSection;
         try {
            // Chooses among the system's hardware sections using the versions the target's
            // provider reports.
            hwSection = HardwareSectionSelector.getPreferredHardwareSection(vse, hwVersionProvider);
         } catch (NoSupportedVersionsException e) {
            logger.info("No supported hardware versions for {0}, skipping", vsId);
            continue;
         }

         if (hwSection == null) {
            continue;
         }

         extraConfigElementMap.put(vsId, hwSection.getExtraConfig());
      }
      return extraConfigElementMap;
   }

   /**
    * Builds list of default extra config parameters.
    */
   @Override
   public OvfParamsResult queryOvfSync(OvfParamsContext ctx) {

      Map<String, Collection<ExtraConfigElement>> extraConfigElements = populateExtraConfigElements(ctx);

      ExtraConfigParams params = createDefaultParams(extraConfigElements);

      // User include and exclude keys replace the unset defaults; the ExtraConfig list itself
      // always comes from the envelope, not from the user.
      ExtraConfigParams userParams = getOvfParameter(ctx, ExtraConfigParams.class);
      if (userParams != null) {
         params.setExcludeKeys(userParams.getExcludeKeys());
         params.setIncludeKeys(userParams.getIncludeKeys());
      }

      // With no entries in any system the base result is returned, so no privilege requirement is
      // added and no validation runs.
      if (params.getExtraConfigs().isEmpty()) {
         return super.queryOvfSync(ctx);
      }

      OvfParamsResult result = new OvfParamsResult(params);

      TargetInfo targetInfo = ctx.getTargetInfo();
      // A probe target gets no advanced-config privilege requirement; any other target requires it
      // on its formatted target id.
      if (! targetInfo.isProbe()) {
         PrivilegeRequirement privReq = PrivilegeRequirement.forEntity("VirtualMachine.Config.AdvancedConfig", targetInfo.getFormattedTargetId());
         result.addPrivilegeRequirement(privReq);
      }

      if(featureManager.isEnabled(Feature.VBS_SUPPORT)) {
         validateExtraConfigs(result, extraConfigElements, params);
      }

      return result;
   }

   /**
    *
    * Validate requirement and create message for each category.
    */
   private void validateExtraConfigs(OvfParamsResult result, Map<String, Collection<ExtraConfigElement>> extraConfigElements, ExtraConfigParams params) {
      // Runs once per virtual system, and every error and warning lands in the same shared result;
      // the groups and the error flag start fresh for each system, so an error in one system does
      // not hide warnings from another.
      for (String vsId : extraConfigElements.keySet()) {
         Collection<ExtraConfigElement> extraConfigs = extraConfigElements.get(vsId);

         if (extraConfigs.size() > 0) {
            Set<String> accepted = new HashSet<>();
            Set<String> blacklistedAndNotRequired = new HashSet<>();
            Set<String> excludedAndNotRequired = new HashSet<>();
            Set<String> blacklistedButRequired = new HashSet<>();
            Set<String> excludedButRequired = new HashSet<>();
            Set<String> includedButBlacklisted = new HashSet<>();
            Set<String> others = new HashSet<>();

            boolean includeKeysSpecified = false;

            for (ExtraConfigElement extraConfig : extraConfigs) {
               String key = extraConfig.getKey();

               // Ignored is tested before accepted, so a key that is both included and blacklisted
               // falls into a blacklisted group, not accepted; exclusion wins over blacklisting
               // when choosing between the excluded and blacklisted groups.
               if (isIgnored(params, key)) {
                  if (extraConfig.isRequired()) {
                     if (isExcluded(params, key))
                        excludedButRequired.add(key);
                     else
                        blacklistedButRequired.add(key);
                  } else {
                     if (isExcluded(params, key))
                        excludedAndNotRequired.add(key);
                     else
                        blacklistedAndNotRequired.add(key);
                  }
               } else if (isAccepted(params, key)) {
                  accepted.add(key);

                  // Set only when an included key is actually present in this system's entries,
                  // not merely when an include list was given.
                  if (isIncluded(params, key)) {
                     includeKeysSpecified = true;
                  }
               } else {
                  others.add(key);
               }

               // Checked independently of the branches above, so one key can count twice: a
               // required key that is included and blacklisted lands in blacklistedButRequired and
               // in includedButBlacklisted, giving two errors.
               if (isIncluded(params, key) && isBlacklisted(key))
                  includedButBlacklisted.add(key);
            }

            // Once any present key was accepted through the include list, keys matching neither
            // list raise no warning for this system.
            if (includeKeysSpecified)
               others.clear();

            // Warnings are reported only when this system produced no error; the two debug logs
            // below are written either way.
            boolean noOvfError = true;

            if (excludedButRequired.size() > 0) {
               OvfParamError ovfError = OvfParamError.cannotExcludeRequiredExtraConfigs(excludedButRequired);
               result.addError(ovfError);
               noOvfError = false;
            }

            if (includedButBlacklisted.size() > 0) {
               OvfParamError ovfError = OvfParamError.cannotIncludeBlacklistExtraConfigs(includedButBlacklisted);
               result.addError(ovfError);
               noOvfError = false;
            }

            if (blacklistedButRequired.size() > 0) {
               OvfPreInstantiateError ovfError = new OvfPreInstantiateError(MessageKeys.vmw_extra_config_cannot_blacklist_required, blacklistedButRequired);
               result.addError(ovfError);
               noOvfError = false;
            }

            if (noOvfError && blacklistedAndNotRequired.size() > 0) {
               OvfPreInstantiateError ovfWarning = new OvfPreInstantiateError(MessageKeys.vmw_extra_config_blacklist_not_required, blacklistedAndNotRequired);
               result.addWarning(ovfWarning);
            }

            if (noOvfError && others.size() > 0) {
               OvfPreInstantiateError ovfWarning = new OvfPreInstantiateError(MessageKeys.vmw_extra_config_accept_others, others);
               result.addWarning(ovfWarning);
            }

            if (excludedAndNotRequired.size() > 0) {
               logger.debug("The following non-required extra configs are excluded from the deployment: {0}", excludedAndNotRequired);
            }

            if (accepted.size() > 0) {
               logger.debug("The following extra configs will be accepted for the deployment: {0}", accepted);
            }
         }
      }
   }

   /**
    * An extraConfig key is ignored if it is explicitly excluded or blacklisted.
    */
   private boolean isIgnored(ExtraConfigParams extraConfigParams, String key) {
      // Exclusion is checked first, so the blacklist lookup is skipped for explicitly excluded
      // keys.
      if (isExcluded(extraConfigParams, key)) {
         return true;
      }

      return isBlacklisted(key);
   }

   /**
    * An extraConfig key is accepted if it is explicitly included or whitelisted.
    */
   private boolean isAccepted(ExtraConfigParams extraConfigParams, String key) {
      if (isIncluded(extraConfigParams, key)) {
         return true;
      }

      return isWhitelisted(key);
   }

   /**
    * A null or empty exclude list excludes nothing.
    */
   private boolean isExcluded(ExtraConfigParams extraConfigParams, String key) {
      List<String> excludeKeys = extraConfigParams.getExcludeKeys();
      if (CollectionUtils.isNotEmpty(excludeKeys)) {
         return excludeKeys.contains(key);
      }

      return false;
   }

   /**
    * A null or empty include list includes nothing, so isAccepted then falls back to the whitelist
    * alone.
    */
   private boolean isIncluded(ExtraConfigParams extraConfigParams, String key) {
      List<String> includeKeys = extraConfigParams.getIncludeKeys();
      if (CollectionUtils.isNotEmpty(includeKeys)) {
         return includeKeys.contains(key);
      }

      return false;
   }

   private boolean isBlacklisted(String key) {
      return blacklistFilter.contains(key);
   }

   private boolean isWhitelisted(String key) {
      return whitelistFilter.contains(key);
   }

   private static class ExtraConfigImportVisitor extends OvfImportVisitor {

      /**
       * Holds one import's target provider, the user's parameters, which may be null, and the
       * shared blacklist.
       */
      private final HardwareVersionProvider hwVersionProvider;
      private final ExtraConfigParams extraConfigParams;
      private final FeatureManager featureManager;
      private final ExtraConfigFilter blacklistFilter;

      public ExtraConfigImportVisitor(HardwareVersionProvider hwVersionProvider,
            ExtraConfigParams extraConfigParams,
            FeatureManager featureManager,
            ExtraConfigFilter blacklistFilter) {
         this.hwVersionProvider = hwVersionProvider;
         this.extraConfigParams = extraConfigParams;
         this.featureManager = featureManager;
         this.blacklistFilter = blacklistFilter;
      }

      /**
       * Precedence is blacklist first, only when supported, then no params means keep, then a
       * non-empty exclude list decides alone and the include list is never read. For exclude=[x]
       * and include=[y], key z is kept; only with an empty exclude list does include=[y] drop z.
       */
      private boolean isInclude(String key, boolean isBlacklistSupported) {
         if (isBlacklistSupported && blacklistFilter.contains(key))
            return false;

         if (extraConfigParams == null)
            return true;

         List<String> excludeKeys = extraConfigParams.getExcludeKeys();
         if (excludeKeys != null && !excludeKeys.isEmpty())
            return !excludeKeys.contains(key);

         List<String> includeKeys = extraConfigParams.getIncludeKeys();
         if (includeKeys != null && !includeKeys.isEmpty())
            return includeKeys.contains(key);

         return true;
      }

      @Override
      public void visit(ContentElement node, VAppTree tree) {
         // vApp nodes carry no hardware section, so only virtual-system nodes are cast and
         // handled.
         if (tree.isVApp()) {
            return;
         }

         String ovfId = tree.getOvfId();
         VirtualSystemElement virtualSystem = (VirtualSystemElement) node;

         VirtualHardwareSectionElement hardwareSection;
         try {
            // A missing supported version is logged at debug level and the VM simply gets no extra
            // config, instead of failing the import.
            hardwareSection = HardwareSectionSelector.getPreferredHardwareSection(virtualSystem, hwVersionProvider);
         } catch (NoSupportedVersionsException e) {
            logger.debug("No supported HW versions, cannot import extra configs on {0}", ovfId);
            return;
         }

         if (hardwareSection == null) {
            return;
         }

         Collection<ExtraConfigElement> extraConfigs = hardwareSection.getExtraConfig();

         // Extra settings are touched only when the section has entries; the accepted map is
         // stored even if every key was ignored and it is empty.
         if (extraConfigs.size() > 0) {
            Map<String, String> accepted = new HashMap<>();
            Map<String, String> ignored = new HashMap<>();

            for (ExtraConfigElement extraConfig : extraConfigs) {
               String key = extraConfig.getKey();
               String value = extraConfig.getValue();

               // With VBS enabled, the nvram value becomes "<vm name>.nvram"
               boolean vbsEnabled = featureManager.isEnabled(Feature.VBS_SUPPORT);
               if (vbsEnabled && "nvram".equals(key)) {
                  value = tree.getName() + "." + key;
               }
               // The nvram rewrite above happens before filtering, so an accepted nvram entry
               // stores the rewritten value; the same feature flag decides whether the blacklist
               // applies.
               if (isInclude(key, vbsEnabled)) {
                  accepted.put(key, value);
               } else {
                  ignored.put(key, value);
               }
            }

            logger.trace("Setting extra configs for {0}: {1}, ignored {2}", ovfId, accepted, ignored);
            VirtualMachineSpec vmSpec = tree.getVirtualMachineSpec();
            VmExtraSettingsModel extraSettings = vmSpec.getExtraSettings();
            // A spec without extra settings gets a new model attached before the map is stored, so
            // later readers of the spec see it.
            if (extraSettings == null) {
               extraSettings = new VmExtraSettingsModel();
               vmSpec.setExtraSettings(extraSettings);
            }

            extraSettings.setExtraConfig(accepted);
         }
      }
   }

   /**
    * Parameters may be null when the user gave none, in which case the visitor keeps every key not
    * blacklisted; the visitor changes the context's tree in place, and the result wraps that same
    * tree.
    */
   public OvfImportResult importFromOvfSync(OvfImportContext ctx) {
      // Based on OVF Import time profile, extraConfig is created and added to spec
      TargetInfo targetInfo = ctx.getTargetInfo();
      HardwareVersionProvider hwVersionProvider = getHwVersionProvider(targetInfo);
      ExtraConfigParams extraConfigParams = getOvfParameter(ctx, ExtraConfigParams.class);
      ExtraConfigImportVisitor visitor = new ExtraConfigImportVisitor(hwVersionProvider, extraConfigParams, featureManager, blacklistFilter);

      OvfImportVisitor.accept(ctx, visitor);

      OvfImportResult result = new OvfImportResult(ctx.getTree());
      return result;
   }

   /**
    * Visits vm's extraSettings and adds them to the hardware section.
    *
    */
   private static class ExtraConfigExportVisitor extends OvfExportVisitor {
      /**
       * Holds the export context for flag and nvram lookups, and the result that receives both the
       * envelope references and any errors.
       */
      private final OvfExportContext ctx;
      private final OvfExportResult result;
      private final FeatureManager featureManager;
      private final ExtraConfigFilter whitelistFilter;
      private final ExtraConfigFilter blacklistFilter;

      public ExtraConfigExportVisitor(OvfExportContext ctx, OvfExportResult result,
            FeatureManager featureManager,
            ExtraConfigFilter whitelistFilter,
            ExtraConfigFilter blacklistFilter) {
         this.ctx = ctx;
         this.result = result;
         this.featureManager = featureManager;
         this.whitelistFilter = whitelistFilter;
         this.blacklistFilter = blacklistFilter;
      }

      @Override
      public void visit(VAppTree tree, ContentElement content) {
         // Not supported on VApps
         if (tree.isVApp()) {
            return;
         }

         String ovfId = tree.getOvfId();
         VirtualMachineSpec vmSpec = tree.getVirtualMachineSpec();
         VmExtraSettingsModel extraSettings = vmSpec.getExtraSettings();

         // A VM without extra settings or with an empty map adds nothing to its hardware section.
         if (extraSettings == null) {
            return;
         }

         Map<String, String> extraConfigs = extraSettings.getExtraConfig();
         if (extraConfigs == null || extraConfigs.size() <= 0) {
            return;
         }

         logger.trace("Getting extra configs for {0}: {1}", ovfId, extraConfigs);

         // The asserts run only when JVM assertions are enabled; otherwise an empty list makes
         // next() throw NoSuchElementException, and with several sections only the first is used.
         List<VirtualHardwareSectionElement> hwSections = EnvelopeUtils.getSections(content, VirtualHardwareSectionElement.class, false);
         assert (!hwSections.isEmpty()) : "No hardware section - expected that to have been set by now";
         assert (hwSections.size() == 1) : "Multiple hardware sections - did not expect that on export";
         VirtualHardwareSectionElement hwSection = hwSections.iterator().next();

         for (Map.Entry<String, String> entry : extraConfigs.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            if (featureManager.isEnabled(Feature.VBS_SUPPORT)) {
               // The value becomes an ovf:/file/ reference only when the context knows this VM's
               // nvram file id and a reference file with that id has an href ending in .nvram; for
               // id file3 with href vm.nvram it becomes ovf:/file/file3, and otherwise the
               // original value is kept.
               if ("nvram".equals(key)) {
                  EnvelopeElement.References references = result.getResult().getReferences();
                  String nvramFileId = ctx.getNvramFileId(ovfId);
                  if (references != null && nvramFileId != null) {
                     for (EnvelopeElement.References.FileElement file : references.getFiles()) {
                        if (nvramFileId.equals(file.getId())
                              && StringUtils.endsWithIgnoreCase(file.getHref(), ".nvram")) {
                           value = "ovf:/file/" + file.getId();
                           break;
                        }
                     }
                  }
               }
            }

            // A key that fails to be added is logged and its issues are recorded as errors in the
            // result, while the loop goes on with the remaining keys.
            if (shouldExportExtraConfig(key)) {
               try {
                  hwSection.addExtraConfig(key, value);
               } catch (OvfException e) {
                  logger.warn("Failed to export extra config {0} = {1} on {2}", key, value, ovfId);
                  result.addErrors(e.getIssues());
               }

            }
         }
      }

      private boolean shouldExportExtraConfig(String key) {
         // With the EXTRA_CONFIG flag every key except blacklisted ones is exported; without it
         // only whitelisted keys are.
         if (ctx.hasExportFlag(EXPORT_FLAG_EXTRA_CONFIG)) {
            return !blacklistFilter.contains(key);
         } else {
            return whitelistFilter.contains(key);
         }
      }
   }

   @Override
   public List<Info> getExportFlags() {
      // Advertises exactly one flag, the EXTRA_CONFIG option, with its localized description.
      Info flag = new Info();
      flag.setOption(EXPORT_FLAG_EXTRA_CONFIG);
      LocalizableMessage description = MessageKeys.export_flag_extraconfig.getLocalizable();
      flag.setDescription(description);
      return Arrays.asList(flag);
   }

   public OvfExportResult exportToOvfSync(OvfExportContext ctx) {
      logger.debug("Exporting extra configs");
      // The result wraps the context's envelope, so the visitor's added entries and the nvram
      // reference lookup both use that envelope.
      OvfExportResult result = new OvfExportResult(ctx.getEnvelope());
      ExtraConfigExportVisitor visitor = new ExtraConfigExportVisitor(ctx, result, featureManager, whitelistFilter, blacklistFilter);
      OvfExportVisitor.accept(ctx, visitor);

      return result;
   }

   /**
    * Names HardwareConfigHandler as the one export dependency; the export visitor expects a
    * hardware section to exist already when it runs.
    */
   @Override
   public Collection<Class<? extends ConfigHandler>> getExportDependsOn() {
      return Collections.singleton(HardwareConfigHandler.class);
   }
}

/*
 * Wraps the OVF parser and the export and import implementations behind OvfManager. Each parse or
 * generate call builds a fresh OvfParserFactory and tunes it with properties: the LAX import flag
 * enables lax parsing, and the pre-parse path also tolerates unhandled sections and applies
 * forceOvfAttributes, read from configuration at init. Export runs in two stages:
 * createVAppTreeForExport submits an activity that builds a VAppTree, then createOvfDescriptor
 * turns that tree into an envelope. It generates the descriptor text with the injected section
 * handlers and appends a transfer item for the descriptor file. Import delegates to OvfImportImpl
 * and wraps its result or scale-out failure in an ImmediateFuture. The advertised import flags are
 * LAX plus those from every config handler.
 */
package com.vmware.ovfs.impl;

import com.vmware.ovf.MsgBundle;
import com.vmware.ovf.MsgBundleFactory;
import com.vmware.ovf.OvfParser;
import com.vmware.ovf.OvfParserFactory;
import com.vmware.ovf.OvfResult;
import com.vmware.ovf.handler.OvfSectionHandler;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.OvfExportResult;
import com.vmware.ovfs.OvfImportResult;
import com.vmware.ovfs.OvfManager;
import com.vmware.ovfs.VAppTree;
import com.vmware.ovfs.activities.CreateVAppTreeForExportActivity;
import com.vmware.ovfs.activities.state.OvfTransferItem;
import com.vmware.ovfs.activities.state.TargetInfo;
import com.vmware.ovfs.handler.ConfigHandler;
import com.vmware.ovfs.handler.ConfigHandlerCollection;
import com.vmware.ovfs.scaleout.ApplyScaleOutException;
import com.vmware.ovfs.util.ImmediateFuture;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vcenter.ovf.ExportFlagTypes;
import com.vmware.vcenter.ovf.ExportSessionTypes;
import com.vmware.vcenter.ovf.ImportFlagTypes;
import com.vmware.vcenter.ovf.OvfFileInfo;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vim.binding.vim.HttpNfcLease;
import com.vmware.vim.binding.vim.OvfConsumer;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OvfManagerImpl implements OvfManager {

   private static final Logger logger = LoggerHelper.getLogger(OvfManagerImpl.class);

   /**
    * Import flag option that turns on lax parsing; getDefaultImportFlags also advertises it as the
    * built-in import flag.
    */
   private static final String IMPORT_FLAG_LAX = "LAX";

   /**
    * Value passed to the parser's forceOvfAttributes property. Read once from the configuration
    * when the bean is initialized.
    */
   private static boolean isForceOvfAttributes;

   @Autowired
   private OvfExportImpl ovfExport;

   @Autowired
   private OvfImportImpl ovfImport;

   @Autowired
   private ConfigHandlerCollection configHandlers;

   /**
    * Section handlers from the bean named ovfSectionHandlerList; parseDescriptor and descriptor
    * generation use them, but preParseDescriptor does not.
    */
   @Resource(name = "ovfSectionHandlerList")
   private List<OvfSectionHandler> sectionHandlers;

   @Autowired
   private SimpleActivityExecutor executor;

   @Autowired
   private ConfigurationService configurationService;

   @PostConstruct
   public void init() {
      // Defaults to true when the configuration has no value for the key.
      isForceOvfAttributes = configurationService
            .getBoolean("com.vmware.ovf.parser.forceOvfAttributes", Boolean.TRUE);
      logger.debug("isForceOvfAttributes is {0}", isForceOvfAttributes);
   }

   /**
    * Lighter first pass: parse(source) is called without the section handlers, and unhandled
    * sections are tolerated, so a descriptor with unknown sections can still yield an envelope; no
    * message bundle is attached.
    */
   @Override
   public OvfResult<EnvelopeElement> preParseDescriptor(String ovfDescriptor, String fileName,
         List<String> importFlags) {
      OvfParserFactory parserFactory = OvfParserFactory.newInstance();
      // A null flag list is treated as no flags, and matching is exact and case-sensitive against
      // LAX.
      if (importFlags != null && importFlags.contains(IMPORT_FLAG_LAX)) {
         parserFactory.setProperty("com.vmware.ovf.parser.isParserLax", true);
      }
      parserFactory.setProperty("com.vmware.ovf.parser.isUnhandledSectionLax", true);
      parserFactory.setProperty("com.vmware.ovf.parser.forceOvfAttributes", isForceOvfAttributes);

      OvfParser ovfParser = parserFactory.newOvfParser();
      // fileName becomes the StreamSource system id; the descriptor text itself is read from the
      // string.
      StreamSource source = new StreamSource(new StringReader(ovfDescriptor), fileName);
      return ovfParser.parse(source);
   }

   /**
    * Full parse with the section handlers and the given message bundle; unlike preParseDescriptor
    * it sets neither isUnhandledSectionLax nor forceOvfAttributes.
    */
   @Override
   public OvfResult<EnvelopeElement> parseDescriptor(String ovfDescriptor, String fileName,
         List<String> importFlags, MsgBundle msgBundle) {
      OvfParserFactory parserFactory = OvfParserFactory.newInstance();
      if (importFlags != null && importFlags.contains(IMPORT_FLAG_LAX)) {
         parserFactory.setProperty("com.vmware.ovf.parser.isParserLax", true);
      }
      OvfParser ovfParser = parserFactory.newOvfParser();
      ovfParser.setMessageBundle(msgBundle);

      StreamSource source = new StreamSource(new StringReader(ovfDescriptor), fileName);

      return ovfParser.parse(source, sectionHandlers);
   }

   @Override
   public OvfResult<MsgBundle> createMessageBundle(EnvelopeElement ovfEnvelope,
         Map<String, byte[]> externalStringsMap, String locale) {
      // A default parser is created only to hand to the bundle factory, which builds the bundle
      // for the envelope in the given locale from the external string files in the map.
      OvfParserFactory parserFactory = OvfParserFactory.newInstance();
      OvfParser ovfParser = parserFactory.newOvfParser();

      MsgBundleFactory msgBundleFactory = MsgBundleFactory.newInstance();
      return msgBundleFactory.createMessageBundle(ovfParser, ovfEnvelope, externalStringsMap,
            locale);
   }

   @Override
   public Future<OvfImportResult> createVAppTreeForImport(EnvelopeElement ovfEnvelope,
                                                List<Structure> instantiationParams,
                                                List<String> importFlags, TargetInfo targetInfo,
                                                OvfConsumer.OstNode instantiationOstNode) {
      try {
         // The import runs on the calling thread before anything is returned; an
         // ApplyScaleOutException is logged and wrapped in an ImmediateFuture instead of being
         // thrown, while other exceptions propagate.
         OvfImportResult result = createVAppTree(ovfEnvelope, instantiationParams, importFlags, targetInfo,
               instantiationOstNode);
         return new ImmediateFuture<>(result);
      } catch (ApplyScaleOutException e) {
         logger.error(e, "Applying scale out failed");
         return new ImmediateFuture<>(e);
      }
   }

   @Override
   public Future<VAppTree> createVAppTreeForExport(ExportSessionTypes.SourceInfo sourceInfo,
                                                   ExportSessionTypes.TargetType targetType) {
      CreateVAppTreeForExportActivity activity;
      // A vApp id takes precedence over a VM id; any exception from IdUtils.getMoRef propagates to
      // the caller, and the tree itself is built asynchronously by the executor.
      if (sourceInfo.getVappId() != null) {
         activity = new CreateVAppTreeForExportActivity(IdUtils.getMoRef(sourceInfo.getVappId()), targetType);
      } else {
         activity = new CreateVAppTreeForExportActivity(IdUtils.getMoRef(sourceInfo.getVmId()), targetType);
      }
      return executor.submit(activity);
   }

   @Override
   public OvfManager.CreateOvfDescriptorResult createOvfDescriptor(VAppTree tree, HttpNfcLease.DeviceUrl[] deviceUrls,
		   List<String> exportFlags) {
      // The envelope is built first, and descriptor text is generated only when that envelope has
      // no errors.
      OvfResult<EnvelopeElement> exportResult = createEnvelope(tree, deviceUrls, exportFlags);

      OvfManager.CreateOvfDescriptorResult result = new OvfManager.CreateOvfDescriptorResult();

      if (!exportResult.hasErrors()) {
         OvfParserFactory parserFactory = OvfParserFactory.newInstance();
         OvfParser ovfParser = parserFactory.newOvfParser();

         EnvelopeElement envelope = exportResult.getResult();
         // Generation uses the same section handlers as parseDescriptor, and its issues are added
         // to the result before those of the envelope.
         final OvfResult<String> generateResult = ovfParser.generate(envelope, sectionHandlers);

         result.addResult(generateResult);
         result.setResult(generateResult.getResult());

         // The transfer item is added only when both stages succeed; otherwise no transfer items
         // are set on the result.
         if (!generateResult.hasErrors()) {
            // Add OVF descriptor file item to transfer items.
            assert (exportResult instanceof OvfExportResult) : "Expected "+OvfExportResult.class.getSimpleName()+", "+
                  "got "+exportResult.getClass().getSimpleName();
            // The cast relies on exportToOvf returning an OvfExportResult; the assert above checks
            // this only when assertions are enabled.
            OvfExportResult ovfExportResult = (OvfExportResult) exportResult;
            // Example: a tree named myApp gives myApp.ovf, while a null or empty name falls back
            // to descriptor.ovf.
            String ovfFileHref = "descriptor.ovf";
            final String customDescriptorName = tree.getName();
            if (StringUtils.isNotEmpty(customDescriptorName)) {
               ovfFileHref = customDescriptorName+".ovf";
            }
            // The size passed is String.length(), a count of UTF-16 chars, so a 1200-character
            // descriptor records 1200.
            OvfTransferItem.OvfFileItem fileItem = new OvfTransferItem.OvfFileItem(ovfFileHref,
                  generateResult.getResult().length());
            final OvfTransferItem transferItem = new OvfTransferItem(null,
                  OvfFileInfo.FileType.OVF, Collections.singletonList(fileItem));
            // The descriptor item is appended to the list returned by getTransferItems, and that
            // same list object is then set on the result.
            final List<OvfTransferItem> transferItems = ovfExportResult.getTransferItems();
            transferItems.add(transferItem);
            result.setTransferItems(transferItems);
            logger.debug("Added OVF transfer item: {0}", transferItem);
         }
      }

      // The export result's issues are added last, whether or not it had errors, so envelope
      // errors reach the caller even when generation was skipped.
      result.addResult(exportResult);

      return result;
   }

   public OvfResult<String> generateDescriptor(EnvelopeElement envelope) {
      OvfParserFactory parserFactory = OvfParserFactory.newInstance();
      OvfParser ovfParser = parserFactory.newOvfParser();
      return ovfParser.generate(envelope, sectionHandlers);
   }

   public OvfResult<EnvelopeElement> createEnvelope(VAppTree tree, HttpNfcLease.DeviceUrl[] deviceUrls,
                                                    List<String> flags) {
      // The static beforeExport and afterExport hooks bracket exportToOvf, and the finally block
      // runs afterExport even when the export throws.
      OvfExportImpl.beforeExport();
      try {
         return ovfExport.exportToOvf(tree, deviceUrls, flags);
      } finally {
         OvfExportImpl.afterExport();
      }
   }

   public OvfImportResult createVAppTree(EnvelopeElement envelope, List<Structure> params,
                                  List<String> flags, TargetInfo targetInfo,
                                  OvfConsumer.OstNode instantiationOstNode) throws ApplyScaleOutException {
      return ovfImport.importFromOvf(envelope, params, flags, targetInfo, instantiationOstNode);
   }

   /**
    * Concatenates the export flags of every config handler in iteration order, without removing
    * duplicates.
    */
   public List<ExportFlagTypes.Info> getExportFlags() {
      List<ExportFlagTypes.Info> exportFlags = new ArrayList<>();
      for (ConfigHandler handler : configHandlers) {
         List<ExportFlagTypes.Info> forHandler = handler.getExportFlags();
         exportFlags.addAll(forHandler);
      }
      return exportFlags;
   }

   public List<com.vmware.vcenter.ovf.ImportFlagTypes.Info> getImportFlags(TargetInfo targetInfo) {
      List<ImportFlagTypes.Info> importFlags = new ArrayList<>();

      // LAX always comes first, followed by each handler's flags for the given target in iteration
      // order.
      importFlags.addAll(getDefaultImportFlags());
      for (ConfigHandler handler : configHandlers) {
         List<ImportFlagTypes.Info> forHandler = handler.getImportFlags(targetInfo);
         importFlags.addAll(forHandler);
      }

      return importFlags;
   }

   /**
    * Returns a one-element list holding the LAX option and its localizable description.
    */
   private Collection<? extends com.vmware.vcenter.ovf.ImportFlagTypes.Info> getDefaultImportFlags() {
      ImportFlagTypes.Info flag = new ImportFlagTypes.Info();
      flag.setOption(IMPORT_FLAG_LAX);
      LocalizableMessage description = MessageKeys.import_flag_lax_description.getLocalizable();
      flag.setDescription(description);

      return Arrays.asList(flag);
   }

}

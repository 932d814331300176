package com.vmware.ovfs.activities;

import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.vmware.content.library.item.StorageTypes;
import com.vmware.content.library.item.downloadsession.FileTypes;
import com.vmware.ovf.OvfCertificate;
import com.vmware.ovf.OvfIssue;
import com.vmware.ovf.OvfResult;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovf.ost.StringsElement;
import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.OvfAuxiliaryData;
import com.vmware.ovfs.OvfAuxiliaryDataImpl;
import com.vmware.ovfs.OvfManager;
import com.vmware.ovfs.impl.OvfUnexpectedErrorFactory;
import com.vmware.ovfs.util.ChecksumInfo;
import com.vmware.ovfs.util.HttpUtil;
import com.vmware.ovfs.util.LibraryItemServiceUtil;
import com.vmware.ovfs.util.ManifestParser;
import com.vmware.ovfs.util.TransferServiceUtil;
import com.vmware.transfer.TransferItem;
import com.vmware.transfer.TransferItemState;
import com.vmware.transfer.TransferService;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vcde.common.services.validations.SimpleActivityValidator;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.ovf.ImportSessionTypes;
import com.vmware.vcenter.ovf.OvfFileInfo;
import com.vmware.vcenter.ovf.OvfInfo;
import com.vmware.vcenter.ovf.OvfWarning;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.audit.AuditableSimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vdcs.task.SimpleTaskActivity;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@TransientActivity
public class ImportSessionActivity extends SimpleTaskActivity<Void> implements SimpleActivityValidator,
      AuditableSimpleActivity<Void> {

   private static final Logger logger = LoggerHelper.getLogger(ImportSessionActivity.class);

   private static final ImportSessionActivity PHASES = Phases
         .of(ImportSessionActivity.class);

   private static final List<Pair<String, String>> auxiliaryFiles;

   @Autowired
   private OvfManager ovfManager;

   @Autowired
   @Qualifier("ovfTransferService")
   private TransferService transferService;

   @Autowired
   private TransferServiceUtil transferUtil;

   @Autowired
   private LibraryItemServiceUtil libraryItemUtil;

   @Autowired
   private HttpUtil httpUtil;

   private ImportSessionTypes.CreateSpec importParams;

   private ImportSessionTypes.Info importSession;

   private String ovfDescriptor;

   private transient EnvelopeElement ovfEnvelope;

   private String manifestFileName = null;

   private String manifestContent = null;

   private Map<String, ChecksumInfo> manifestMap = null;

   private OvfCertificate ovfCertificate = null;

   private OvfAuxiliaryData auxiliaryData;

   private Map<String, String> externalMsgBundleFileRefs;

   private String transferSessionId;

   private volatile List<TransferItemState> transferStates;

   List<FileTypes.Info> preparedFileList;

   private Map<String, StorageTypes.Info> storageInfos;

   private boolean fromLibrary;

   private boolean isSourceOva = false;

   private boolean isPush = false;

   private boolean isPull = false;

   private boolean pushManifest = false;

   private boolean pushCertificate = false;

   private int retryCount;

   private int manifestCertificateRetryCount = 0;

   public Phase phaseGetLibraryItemFilesStorageInfoResult() {

      try {
         logger.debug("Get library item files storage info...");
         List<StorageTypes.Info> storageInfoList = getFutureResult("getLibraryItemFilesStorageInfo");
         assert storageInfoList != null;

         storageInfos = Maps.uniqueIndex(storageInfoList,
               new Function<StorageTypes.Info, String>() {
                  @Override
                  public String apply(StorageTypes.Info from) {
                     return from.getName();
                  }
               });

         logger.debug("Got library item files storage info = {0}",
               storageInfoList);

      } catch (final ExecutionException e) {
         Throwable cause = e.getCause();
         logger.error(cause,
               "Failed to get files storage info from library item {0}",
               importParams.getContentLibraryItem());
         if (cause instanceof com.vmware.vapi.std.errors.Error) {
            return finish(cause);
         }
         com.vmware.vapi.std.errors.Error error = OvfUnexpectedErrorFactory
               .asVapiError(cause);
         return finish(error);
      }

      logger.debug("Get ovf descriptor transfer URL of library item...");
      URI descriptorUrl = getOvfDescriptorUrlForLibraryItem(preparedFileList);

      if (descriptorUrl == null) {
         logger.error("Failed to get descriptor URL for library item");
         com.vmware.vapi.std.errors.Error error = new VapiErrorBuilder(
               InvalidArgument.class).append(MessageKeys.invalid_library_item)
               .build();
         return finish(error);
      }

      logger.debug("descriptor URL for library item = {0}", descriptorUrl);

      retryCount = 0;
      // the import session starts with an empty file list
      List<OvfFileInfo> files = Collections.emptyList();
      createImportSession(files);
      return PHASES.phaseRetrieveOvfDescriptorFromUrl(descriptorUrl);
   }

   public Phase phaseRetrieveOvfDescriptorFromUrl(URI descriptorUrl) {
      logger.debug("Requesting retrieval of OVF descriptor from {0}...",
            descriptorUrl);
      Future<String> future = httpUtil.getString(descriptorUrl);
      registerFuture("retrieveDescriptor", future);
      logger.debug("Requested retrieval of OVF descriptor from {0}",
            descriptorUrl);
      return PHASES.phaseGetOvfDescriptorFromUrlResult(descriptorUrl);
   }

   public Phase phaseGetOvfDescriptorFromUrlResult(URI descriptorUrl) {
      try {
         logger.debug("Get OVF descriptor");
         ovfDescriptor = getFutureResult("retrieveDescriptor");
         if (ovfDescriptor == null || ovfDescriptor.isEmpty()) {
            logger.error(
                  "The OVF descriptor turns out empty when downloading from {0}",
                  descriptorUrl);
            com.vmware.vapi.std.errors.Error error = new VapiErrorBuilder(
                  ResourceInaccessible.class).append(
                  MessageKeys.library_item_file_uri_inaccessible,
                  importParams.getContentLibraryItem(), descriptorUrl).build();
            setErrorState(error);
            return PHASES.phaseMonitorSession();
         }

         logger.debug("Got OVF descriptor");
         logger.trace(ovfDescriptor);
         return PHASES.phaseParseOvfDescriptor();
      } catch (final ExecutionException e) {
         final Throwable cause = e.getCause();
         logger.error("Failed to get OVF descriptor");
         if (cause instanceof ServiceUnavailable) {
            int maxRetries = getMaxRetries();
            if ((retryCount++) < maxRetries) {
               logger.debug(
                     "Retry ({0}/{1}) of retrieval of OVF descriptor phase",
                     retryCount, maxRetries);
               return PHASES.phaseRetrieveOvfDescriptorFromUrl(descriptorUrl)
                     .delayInMs(TimeUnit.SECONDS.toMillis(5));
            }
         } else if (cause instanceof com.vmware.vapi.std.errors.Error) {
            setErrorState((com.vmware.vapi.std.errors.Error) cause);
         } else {
            setErrorStateInternalServerError(cause);
         }
         return PHASES.phaseMonitorSession();
      }
   }

   public Phase phaseParseOvfDescriptor() {
      logger.debug("Parsing OVF descriptor...");

      String fileName = "descriptor.ovf";
      final OvfResult<EnvelopeElement> parseDescriptorResult = ovfManager
            .preParseDescriptor(ovfDescriptor, fileName,
                  importParams.getImportFlags());

      if (parseDescriptorResult.hasErrors()) {
         logger.debug("parseDescriptorResult.errors = {0}",
               parseDescriptorResult.getErrors());
         setErrorStateForOvfIssues(parseDescriptorResult.getErrors());
         return PHASES.phaseMonitorSession();
      }

      ovfEnvelope = parseDescriptorResult.getResult();
      logger.debug("Parsed OVF descriptor; envelope: {0}", ovfEnvelope);

      final EnvelopeElement.References refs = ovfEnvelope.getReferences();
      Collection<EnvelopeElement.References.FileElement> files = refs.getFiles();

      for (EnvelopeElement.References.FileElement file : files) {
         if (file.getChunkSize() > 0) {
            logger.error(
                  "Chunked disk is not supported: chunk size is specified for file {0}.",
                  file.getHref());

            com.vmware.vapi.std.errors.Error ovfError = new VapiErrorBuilder(
                  InvalidArgument.class).append(
                  MessageKeys.unsupported_ovf_parameter, "chunkSize",
                  file.getChunkSize()).build();
            setErrorState(ovfError);
            return PHASES.phaseMonitorSession();
         }
         if (file.gzipCompression()) {
            com.vmware.vapi.std.errors.Error ovfError = new VapiErrorBuilder(
                  InvalidArgument.class).append(
                  MessageKeys.unsupported_gzip_compression).build();
            setErrorState(ovfError);
            return PHASES.phaseMonitorSession();
         }
      }
      return PHASES.phaseCheckManifestCertificate();
   }

   public Phase phaseCheckManifestCertificate() {
      if (shouldGetManifest() && manifestMap == null) {
         return PHASES.phaseGetManifest();
      } else if (shouldGetCertificate() && ovfCertificate == null) {
         return PHASES.phaseGetCertificate();
      }
      return getAuxiliaryFiles();
   }

   private boolean shouldGetCertificate() {
      return transferUtil.shouldGetFile(isPush, pushCertificate, isPull,
            isSourceOva);
   }

   private boolean shouldGetManifest() {
      return transferUtil.shouldGetFile(isPush, pushManifest
            || pushCertificate, isPull, isSourceOva);
   }

   public Phase phaseGetManifest() {

      // fetch the manifest only if its content is not known yet
      if (manifestContent == null) {

         TransferServiceUtil.FileContentState state = transferUtil.getFileContent(transferStates,
               ".mf", isSourceOva);
         if (state != null && state.isDone()) {
            // Remember manifest content for further testing
            manifestFileName = state.getFileName();
            manifestContent = state.getContent();
         } else {
            // Retry if retry should be performed
            return retryManifestCertificateRefresh();
         }
      }
      return validateManifestContent();
   }

   private Phase retryManifestCertificateRefresh() {
      int maxRetries = getMaxRetries();
      if ((manifestCertificateRetryCount++) < maxRetries) {
         logger.debug("Retry ({0}/{1}) of retrieval of manifest & certificate "
               + "phase", manifestCertificateRetryCount, maxRetries);
         refreshTransferState(false);
         return PHASES.phaseMonitorSession().delayInMs(
               TimeUnit.SECONDS.toMillis(10));
      }
      logger.error("Maximum manifest & certificate retrieval count reached.!");
      com.vmware.vapi.std.errors.Error ovfError = new VapiErrorBuilder(
            ServiceUnavailable.class).append(
            MessageKeys.transfer_failed_mf_cert_retrieval_timeout).build();
      setErrorState(ovfError);
      return PHASES.phaseMonitorSession();
   }

   private Phase validateManifestContent() {
      if (manifestContent == null) {
         // continue to auxiliary files
         return getAuxiliaryFiles();
      }
      try {
         manifestMap = ManifestParser.parseManifest(manifestContent);
      } catch (RuntimeException re) {
         com.vmware.vapi.std.errors.Error ovfError = new VapiErrorBuilder(
               InvalidArgument.class).append(MessageKeys.invalid_manifest_file,
               re.getMessage()).build();
         setErrorState(ovfError);
         return PHASES.phaseMonitorSession();
      }

      assert manifestMap != null;

      /*
       * An empty manifest skips the checksum validation and the cert check
       * and continues to get auxiliary files.
       */
      if (manifestMap.size() == 0) {
         logger.debug("Empty manifest file, skip cert check and continue to "
               + "get auxiliary files.");
         return getAuxiliaryFiles();
      }

      String ovfFileName = transferUtil.getOvfDescriptorFileName(manifestMap);

      if (ovfFileName != null
            && !transferUtil.isChecksumValid(manifestMap, ovfFileName,
                  ovfDescriptor.getBytes())) {
         com.vmware.vapi.std.errors.Error error = new VapiErrorBuilder(
               InvalidArgument.class).append(
               MessageKeys.invalid_manifest_checksum_mismatch, ovfFileName)
               .build();
         setErrorState(error);
         return PHASES.phaseMonitorSession();
      }

      if (shouldGetCertificate()) {
         return PHASES.phaseGetCertificate();
      }
      return getAuxiliaryFiles();
   }

   public Phase phaseGetCertificate() {
      // check and validate cert if needed
      String certificate = null;
      TransferServiceUtil.FileContentState state = transferUtil.getFileContent(transferStates,
            ".cert", isSourceOva);
      if (state != null && state.isDone()) {
         certificate = state.getContent();
         return validateCertificateContent(certificate);
      } else {
         return retryManifestCertificateRefresh();
      }
   }

   private Phase validateCertificateContent(String certificate) {

      if (StringUtils.isEmpty(manifestContent)
            || StringUtils.isEmpty(certificate)) {
         logger.debug("No manifest or certificate is available, getting "
               + "auxiliary files...");
         return getAuxiliaryFiles();
      }

      String realManifestName = null;
      if (manifestFileName != null
            && !manifestFileName.equals("descriptor.mf")) {
         realManifestName = manifestFileName.substring(0,
               StringUtils.lastIndexOfIgnoreCase(manifestFileName, ".mf"));
      }

      auxiliaryData = new OvfAuxiliaryDataImpl(realManifestName,
            manifestContent.getBytes(), certificate.getBytes());

      final OvfResult<OvfCertificate> certificateResult = OvfCertificate.parse(
            realManifestName, certificate.getBytes());
      if (certificateResult.getErrors().size() > 0) {
         Collection<OvfIssue> errors = certificateResult.getErrors();
         StringBuilder ovfError = new StringBuilder();
         for (OvfIssue issue : errors) {
            ovfError.append(issue.getLocalizedMessage()).append(";");
         }
         com.vmware.vapi.std.errors.Error error = new VapiErrorBuilder(
               InvalidArgument.class).append(MessageKeys.invalid_certificate_file,
               errors.toString()).build();
         setErrorState(error);
         return PHASES.phaseMonitorSession();
      }

      ovfCertificate = certificateResult.getResult();
      final OvfResult<Void> result = ovfCertificate
            .validateSignature(manifestContent.getBytes());

      if (result.getErrors().size() > 0) {
         com.vmware.vapi.std.errors.Error error = new VapiErrorBuilder(
               InvalidArgument.class).append(
               MessageKeys.invalid_certificate_manifest_checksum,
               result.getErrors().toString()).build();
         setErrorState(error);
         return PHASES.phaseMonitorSession();
      }

      return getAuxiliaryFiles();
   }

   private Phase getAuxiliaryFiles() {
      logger.debug("Requesting auxiliary files...");

      externalMsgBundleFileRefs = getExternalMsgBundleRefMap(ovfEnvelope);
      logger.debug("external message bundles = {0}", externalMsgBundleFileRefs);

      if (fromLibrary) {
         // shortcut to directly fetch files from library item URL
         assert preparedFileList != null;

         // get file URI of the descriptor from the library item file list
         URI descriptorUrl = getOvfDescriptorUrlForLibraryItem(preparedFileList);
         String baseName = getBaseNameFromDescriptorUrl(descriptorUrl);
         retryCount = 0;

         logger.debug("Requested auxiliary files from {0}", baseName);
         return PHASES.phaseRetrieveAuxiliaryFiles(baseName);
      }
      if (externalMsgBundleFileRefs.isEmpty()) {
         logger.debug("No message bundles");
         return PHASES.phaseParseDescriptorLocalized(null);
      }

      List<TransferItem> items = null;
      if (isSourceOva) {
         items = transferUtil.createTransferItemsForImportOva(
               externalMsgBundleFileRefs);
      } else {
         items = transferUtil.createTransferItemsForImport(
               externalMsgBundleFileRefs);
      }

      if (!resolveTransferItems(items)) {
         logger.error("Unable to resolve transfer items: {0}", items);
         com.vmware.vapi.std.errors.Error error = new VapiErrorBuilder(
               InvalidArgument.class).append(MessageKeys.invalid_pull_source)
               .build();
         setErrorState(error);
         return PHASES.phaseMonitorSession();
      }

      AsyncCallbackFuture<Void> asyncCallback = new AsyncCallbackFuture<>();
      transferService.addItems(transferSessionId, items, asyncCallback);

      registerFuture("transferSessionAddFiles", asyncCallback);

      logger.debug("Added auxiliary files to transfer session {0}",
            transferSessionId);
      return PHASES.phaseRefreshTransferState();
   }

   private void addWarnings(Collection<OvfWarning> warnings) {
      if (CollectionUtils.isNotEmpty(warnings)) {
         importSession.getWarnings().addAll(warnings);
      }
   }

   private void addWarning(OvfWarning warning) {
      importSession.getWarnings().add(warning);
   }

   private void addInfos(Collection<OvfInfo> infos) {
      importSession.getInformation().addAll(infos);
   }

   private Map<String, String> getExternalMsgBundleRefMap(
         EnvelopeElement envelope) {
      final String locale = getLocale();
      EnvelopeElement.References r = envelope.getReferences();
      Map<String, String> fileRefs = new HashMap<>();
      for (StringsElement se : envelope.getStrings()) {
         if (!se.matchLocale(locale)) {
            continue;
         }

         String fileRef = se.getFileRef();

         if (fileRef.isEmpty()) {
            continue;
         }
         fileRefs.put(fileRef, r.getFile(fileRef).getHref());
      }
      return fileRefs;
   }

   private String getBaseNameFromDescriptorUrl(URI descriptorUrl) {
      String urlBase = descriptorUrl.toString();
      urlBase = urlBase.substring(0, urlBase.length() - 4);
      int index = urlBase.lastIndexOf('/');
      String baseName;
      if (index == -1) {
         baseName = urlBase;
      } else {
         baseName = urlBase.substring(index + 1);
      }
      return baseName;
   }

   public Phase phaseRefreshTransferState() {
      try {
         logger.debug("Get result of adding auxiliary files to transfer...");
         getFutureResult("transferSessionAddFiles");
         logger.debug("Auxiliary files added to transfer");

         // refresh transfer state
         refreshTransferState(true);

         return PHASES
               .phaseUpdateSessionFileInfo(ImportSessionTypes.State.IMPORT_MSG_BUNDLES_TRANSFER);
      } catch (final ExecutionException e) {
         Throwable cause = e.getCause();
         logger.error("Failed to configure transfer session");
         if (cause instanceof com.vmware.vapi.std.errors.Error) {
            setErrorState((com.vmware.vapi.std.errors.Error) cause);
         } else {
            setErrorStateInternalServerError(cause);
         }
         return PHASES.phaseMonitorSession();
      }
   }

   public Phase phaseRetrieveAuxiliaryFiles(String baseName) {
      logger.debug("Requesting auxiliary files from {0}...", baseName);

      boolean hasManifest;
      boolean hasCertificate;
      if (auxiliaryData != null) {
         hasManifest = auxiliaryData.hasManifest();
         hasCertificate = auxiliaryData.hasCertificate();
      } else {
         hasManifest = false;
         hasCertificate = false;
      }

      boolean skipManifest = true;
      boolean skipCertificate = true;

      for (Pair<String, String> auxFile : auxiliaryFiles) {
         String type = auxFile.getLeft();
         String ext = auxFile.getRight();

         // skip retrieving a manifest or certificate that is already available
         if (("manifest".equals(type) && hasManifest)
               || ("certificate".equals(type) && hasCertificate)) {
            continue;
         }

         URI transferUri = libraryItemUtil.getTransferUri(
               preparedFileList, baseName + ext);
         if (transferUri == null) {
            logger.debug("No transfer URI for {0}", baseName + ext);
            continue;
         }
         logger.debug("Retrieving OVF {0} from {1}", type, transferUri);

         Future<byte[]> future = httpUtil.getBytes(transferUri);
         registerFuture("retrieveAuxiliaryFile:" + type, future);

         if ("manifest".equals(type)) {
            skipManifest = false;
         } else if ("certificate".equals(type)) {
            skipCertificate = false;
         }
      }
      logger.debug("Requested auxiliary files from {0}", baseName);
      return PHASES.phaseGetAuxiliaryFilesResult(baseName, skipManifest,
            skipCertificate);
   }
}

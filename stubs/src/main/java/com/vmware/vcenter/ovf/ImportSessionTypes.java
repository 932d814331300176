// Stand-in for the vAPI binding types holder com.vmware.vcenter.ovf.ImportSessionTypes (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;
import com.vmware.vapi.bindings.Structure;
import java.net.URI;
import java.util.List;
import java.util.Map;

public class ImportSessionTypes {
   public static class CreateSpec extends StructBase {
      public String getContentLibraryItem() { return (String) _get("content_library_item"); }
      public void setContentLibraryItem(String contentLibraryItem) { _set("content_library_item", contentLibraryItem); }
      public List<String> getImportFlags() { return (List<String>) _get("import_flags"); }
      public void setImportFlags(List<String> importFlags) { _set("import_flags", importFlags); }
      public String getLocale() { return (String) _get("locale"); }
      public void setLocale(String locale) { _set("locale", locale); }
      public URI getPullSource() { return (URI) _get("pull_source"); }
      public void setPullSource(URI pullSource) { _set("pull_source", pullSource); }
      public ImportSessionTypes.PushSourceContentType getPushSourceContentType() { return (ImportSessionTypes.PushSourceContentType) _get("push_source_content_type"); }
      public void setPushSourceContentType(ImportSessionTypes.PushSourceContentType pushSourceContentType) { _set("push_source_content_type", pushSourceContentType); }
      public ImportSessionTypes.PushSourceOvfOption getPushSourceOvfOption() { return (ImportSessionTypes.PushSourceOvfOption) _get("push_source_ovf_option"); }
      public void setPushSourceOvfOption(ImportSessionTypes.PushSourceOvfOption pushSourceOvfOption) { _set("push_source_ovf_option", pushSourceOvfOption); }
      public ImportSessionTypes.SourceType getSourceType() { return (ImportSessionTypes.SourceType) _get("source_type"); }
      public void setSourceType(ImportSessionTypes.SourceType sourceType) { _set("source_type", sourceType); }
   }
   public static class Info extends StructBase {
      public Map<String, Boolean> getCustomizationResults() { return (Map<String, Boolean>) _get("customization_results"); }
      public void setCustomizationResults(Map<String, Boolean> customizationResults) { _set("customization_results", customizationResults); }
      public List<OvfError> getErrors() { return (List<OvfError>) _get("errors"); }
      public void setErrors(List<OvfError> errors) { _set("errors", errors); }
      public List<OvfFileInfo> getFiles() { return (List<OvfFileInfo>) _get("files"); }
      public void setFiles(List<OvfFileInfo> files) { _set("files", files); }
      public List<OvfInfo> getInformation() { return (List<OvfInfo>) _get("information"); }
      public void setInformation(List<? extends Structure> information) { _set("information", information); }
      /**
       * There is no getProgress here, unlike the vAPI binding.
       */
      public void setProgress(long progress) { _set("progress", progress); }
      public ImportSessionTypes.State getState() { return (ImportSessionTypes.State) _get("state"); }
      public void setState(ImportSessionTypes.State state) { _set("state", state); }
      public String getVappId() { return (String) _get("vapp_id"); }
      public void setVappId(String vappId) { _set("vapp_id", vappId); }
      public String getVmId() { return (String) _get("vm_id"); }
      public void setVmId(String vmId) { _set("vm_id", vmId); }
      public List<OvfWarning> getWarnings() { return (List<OvfWarning>) _get("warnings"); }
      public void setWarnings(List<? extends Structure> warnings) { _set("warnings", warnings); }
   }
   public static class OvfValidationResult extends StructBase {
      public List<OvfError> getErrors() { return (List<OvfError>) _get("errors"); }
      public void setErrors(List<OvfError> errors) { _set("errors", errors); }
      public List<OvfInfo> getInformation() { return (List<OvfInfo>) _get("information"); }
      public void setInformation(List<OvfInfo> information) { _set("information", information); }
      public List<Structure> getParameters() { return (List<Structure>) _get("parameters"); }
      public void setParameters(List<Structure> parameters) { _set("parameters", parameters); }
      public List<OvfWarning> getWarnings() { return (List<OvfWarning>) _get("warnings"); }
      public void setWarnings(List<OvfWarning> warnings) { _set("warnings", warnings); }
   }
   public static class Preview extends StructBase {
      /**
       * Preview and PreviewFile have only setters here; the vAPI binding also has getters for
       * these fields.
       */
      public void setErrors(List<OvfError> errors) { _set("errors", errors); }
      public void setFiles(List<ImportSessionTypes.PreviewFile> files) { _set("files", files); }
      public void setInformation(List<OvfInfo> information) { _set("information", information); }
      public void setWarnings(List<OvfWarning> warnings) { _set("warnings", warnings); }
   }
   public static class PreviewFile extends StructBase {
      public void setName(String name) { _set("name", name); }
   }
   public static final class PushSourceContentType extends ApiEnumeration<PushSourceContentType> {
      public enum Values { OVA_SOURCE, _UNKNOWN }
      public static final PushSourceContentType OVA_SOURCE = new PushSourceContentType("OVA_SOURCE");
      private PushSourceContentType(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static PushSourceContentType valueOf(String name) { return _lookup(PushSourceContentType.class, name); }
   }
   public static final class PushSourceOvfOption extends ApiEnumeration<PushSourceOvfOption> {
      public enum Values { MANIFEST, MANIFEST_CERTIFICATE, _UNKNOWN }
      public static final PushSourceOvfOption MANIFEST = new PushSourceOvfOption("MANIFEST");
      public static final PushSourceOvfOption MANIFEST_CERTIFICATE = new PushSourceOvfOption("MANIFEST_CERTIFICATE");
      private PushSourceOvfOption(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static PushSourceOvfOption valueOf(String name) { return _lookup(PushSourceOvfOption.class, name); }
   }
   public static final class SourceType extends ApiEnumeration<SourceType> {
      public enum Values { CONTENT_LIBRARY_SOURCE, PULL_SOURCE, PUSH_SOURCE, _UNKNOWN }
      public static final SourceType CONTENT_LIBRARY_SOURCE = new SourceType("CONTENT_LIBRARY_SOURCE");
      public static final SourceType PULL_SOURCE = new SourceType("PULL_SOURCE");
      public static final SourceType PUSH_SOURCE = new SourceType("PUSH_SOURCE");
      private SourceType(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static SourceType valueOf(String name) { return _lookup(SourceType.class, name); }
   }
   public static final class State extends ApiEnumeration<State> {
      public enum Values { IMPORT_COMPLETED, IMPORT_ERROR, IMPORT_FILE_TRANSFER, IMPORT_INSTANTIATING, IMPORT_MSG_BUNDLES_TRANSFER, IMPORT_OVF_TRANSFER, IMPORT_SELECTING_OVF_PARAMS, IMPORT_FILE_POSTPROCESSING, IMPORT_FILE_UPLOADING, IMPORT_VANILLA_SESSION, _UNKNOWN }
      public static final State IMPORT_COMPLETED = new State("IMPORT_COMPLETED");
      public static final State IMPORT_ERROR = new State("IMPORT_ERROR");
      public static final State IMPORT_FILE_TRANSFER = new State("IMPORT_FILE_TRANSFER");
      public static final State IMPORT_INSTANTIATING = new State("IMPORT_INSTANTIATING");
      public static final State IMPORT_MSG_BUNDLES_TRANSFER = new State("IMPORT_MSG_BUNDLES_TRANSFER");
      public static final State IMPORT_OVF_TRANSFER = new State("IMPORT_OVF_TRANSFER");
      public static final State IMPORT_SELECTING_OVF_PARAMS = new State("IMPORT_SELECTING_OVF_PARAMS");
      private State(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static State valueOf(String name) { return _lookup(State.class, name); }
   }
}

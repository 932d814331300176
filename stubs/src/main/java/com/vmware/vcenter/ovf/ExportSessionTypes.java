// Stand-in for the vAPI binding types holder com.vmware.vcenter.ovf.ExportSessionTypes (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;
import java.util.List;

public class ExportSessionTypes {
   public static class CreateSpec extends StructBase {
      public String getContentLibrary() { return (String) _get("content_library"); }
      public void setContentLibrary(String contentLibrary) { _set("content_library", contentLibrary); }
      public String getContentLibraryItem() { return (String) _get("content_library_item"); }
      public void setContentLibraryItem(String contentLibraryItem) { _set("content_library_item", contentLibraryItem); }
      public String getDescription() { return (String) _get("description"); }
      public void setDescription(String description) { _set("description", description); }
      public List<String> getExportFlags() { return (List<String>) _get("export_flags"); }
      public void setExportFlags(List<String> exportFlags) { _set("export_flags", exportFlags); }
      public String getName() { return (String) _get("name"); }
      public void setName(String name) { _set("name", name); }
      public ExportSessionTypes.TargetContentType getTargetContentType() { return (ExportSessionTypes.TargetContentType) _get("target_content_type"); }
      public void setTargetContentType(ExportSessionTypes.TargetContentType targetContentType) { _set("target_content_type", targetContentType); }
      public ExportSessionTypes.TargetType getTargetType() { return (ExportSessionTypes.TargetType) _get("target_type"); }
      public void setTargetType(ExportSessionTypes.TargetType targetType) { _set("target_type", targetType); }
   }
   public static class Info extends StructBase {
      public List<OvfError> getErrors() { return (List<OvfError>) _get("errors"); }
      public void setErrors(List<OvfError> errors) { _set("errors", errors); }
      /**
       * getFiles and getProgress are missing here, but the vAPI binding has both.
       */
      public void setFiles(List<OvfFileInfo> files) { _set("files", files); }
      public List<OvfInfo> getInformation() { return (List<OvfInfo>) _get("information"); }
      public void setInformation(List<OvfInfo> information) { _set("information", information); }
      public String getLibraryItemId() { return (String) _get("library_item_id"); }
      public void setLibraryItemId(String libraryItemId) { _set("library_item_id", libraryItemId); }
      public void setProgress(Long progress) { _set("progress", progress); }
      public ExportSessionTypes.State getState() { return (ExportSessionTypes.State) _get("state"); }
      public void setState(ExportSessionTypes.State state) { _set("state", state); }
      public List<OvfWarning> getWarnings() { return (List<OvfWarning>) _get("warnings"); }
      public void setWarnings(List<OvfWarning> warnings) { _set("warnings", warnings); }
   }
   public static class Preview extends StructBase {
      /**
       * Preview and PreviewFile have only setters here; the vAPI binding also has getters for
       * files and name.
       */
      public void setFiles(List<ExportSessionTypes.PreviewFile> files) { _set("files", files); }
   }
   public static class PreviewFile extends StructBase {
      public void setName(String name) { _set("name", name); }
   }
   /**
    * Only getters exist here; the vAPI binding also has setExportFlags and setTargetType.
    */
   public static class PreviewSpec extends StructBase {
      public List<String> getExportFlags() { return (List<String>) _get("export_flags"); }
      public ExportSessionTypes.TargetType getTargetType() { return (ExportSessionTypes.TargetType) _get("target_type"); }
   }
   public static class SourceInfo extends StructBase {
      public String getVappId() { return (String) _get("vapp_id"); }
      public void setVappId(String vappId) { _set("vapp_id", vappId); }
      public String getVmId() { return (String) _get("vm_id"); }
      public void setVmId(String vmId) { _set("vm_id", vmId); }
   }
   public static final class State extends ApiEnumeration<State> {
      public enum Values { EXPORT_COMPLETED, EXPORT_ERROR, EXPORT_IN_PROGRESS, EXPORT_PREPARING, EXPORT_READY, _UNKNOWN }
      public static final State EXPORT_COMPLETED = new State("EXPORT_COMPLETED");
      public static final State EXPORT_ERROR = new State("EXPORT_ERROR");
      public static final State EXPORT_IN_PROGRESS = new State("EXPORT_IN_PROGRESS");
      public static final State EXPORT_PREPARING = new State("EXPORT_PREPARING");
      public static final State EXPORT_READY = new State("EXPORT_READY");
      private State(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static State valueOf(String name) { return _lookup(State.class, name); }
   }
   public static final class TargetContentType extends ApiEnumeration<TargetContentType> {
      public enum Values { OVA_TARGET, _UNKNOWN }
      public static final TargetContentType OVA_TARGET = new TargetContentType("OVA_TARGET");
      private TargetContentType(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static TargetContentType valueOf(String name) { return _lookup(TargetContentType.class, name); }
   }
   public static final class TargetType extends ApiEnumeration<TargetType> {
      public enum Values { CONTENT_LIBRARY_TARGET, DOWNLOAD_TARGET, _UNKNOWN }
      public static final TargetType CONTENT_LIBRARY_TARGET = new TargetType("CONTENT_LIBRARY_TARGET");
      public static final TargetType DOWNLOAD_TARGET = new TargetType("DOWNLOAD_TARGET");
      private TargetType(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static TargetType valueOf(String name) { return _lookup(TargetType.class, name); }
   }
}

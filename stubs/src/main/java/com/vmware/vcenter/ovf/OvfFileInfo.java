// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.OvfFileInfo (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;
import java.net.URI;

/**
 * Every field of the file info is write-only here, with setters and no getters, while the real
 * structure has both.
 */
public class OvfFileInfo extends StructBase {
   public void setBytesTransferred(Long bytesTransferred) { _set("bytes_transferred", bytesTransferred); }
   public void setFileType(OvfFileInfo.FileType fileType) { _set("file_type", fileType); }
   public void setFileUrl(URI fileUrl) { _set("file_url", fileUrl); }
   public void setName(String name) { _set("name", name); }
   public void setOptionalUpload(Boolean optionalUpload) { _set("optional_upload", optionalUpload); }
   public void setSha256(String sha256) { _set("sha256", sha256); }
   public void setSize(Long size) { _set("size", size); }
   public static final class FileType extends ApiEnumeration<FileType> {
      public enum Values { CERT, CONTENT, DISK, MANIFEST, MSG_BUNDLE, NVRAM, OVA, OVF, _UNKNOWN }
      public static final FileType CERT = new FileType("CERT");
      public static final FileType CONTENT = new FileType("CONTENT");
      public static final FileType DISK = new FileType("DISK");
      public static final FileType MANIFEST = new FileType("MANIFEST");
      public static final FileType MSG_BUNDLE = new FileType("MSG_BUNDLE");
      public static final FileType NVRAM = new FileType("NVRAM");
      public static final FileType OVA = new FileType("OVA");
      public static final FileType OVF = new FileType("OVF");
      private FileType(String name) { super(name); }
      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }
      public static FileType valueOf(String name) { return _lookup(FileType.class, name); }
   }
}

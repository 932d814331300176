// Stand-in for the vAPI binding types holder com.vmware.content.library.item.updatesession.FileTypes (written from this project's calls).
package com.vmware.content.library.item.updatesession;

import com.vmware.content.library.item.TransferEndpoint;
import com.vmware.transfer.TransferStatus;
import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;

public class FileTypes {
   public static final class SourceType extends ApiEnumeration<SourceType> {
      /**
       * The published enumeration also has NONE; this stub defines only PULL and PUSH.
       */
      public enum Values { PULL, PUSH, _UNKNOWN }

      public static final SourceType PULL = new SourceType("PULL");
      public static final SourceType PUSH = new SourceType("PUSH");

      private SourceType(String name) { super(name); }

      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }

      public static SourceType valueOf(String name) { return _lookup(SourceType.class, name); }
   }

   /**
    * The published AddSpec also carries size and checksum information, which this stub leaves out.
    */
   public static class AddSpec extends StructBase {
      public String getName() { return (String) _get("name"); }
      public void setName(String name) { _set("name", name); }

      public SourceType getSourceType() { return (SourceType) _get("sourceType"); }
      public void setSourceType(SourceType sourceType) { _set("sourceType", sourceType); }

      public TransferEndpoint getSourceEndpoint() { return (TransferEndpoint) _get("sourceEndpoint"); }
      public void setSourceEndpoint(TransferEndpoint sourceEndpoint) { _set("sourceEndpoint", sourceEndpoint); }
   }

   public static class Info extends StructBase {
      public String getName() { return (String) _get("name"); }
      public void setName(String name) { _set("name", name); }

      public SourceType getSourceType() { return (SourceType) _get("sourceType"); }
      public void setSourceType(SourceType sourceType) { _set("sourceType", sourceType); }

      public TransferEndpoint getUploadEndpoint() { return (TransferEndpoint) _get("uploadEndpoint"); }
      public void setUploadEndpoint(TransferEndpoint uploadEndpoint) { _set("uploadEndpoint", uploadEndpoint); }

      public TransferStatus getStatus() { return (TransferStatus) _get("status"); }
      public void setStatus(TransferStatus status) { _set("status", status); }

      public Long getSize() { return (Long) _get("size"); }
      public void setSize(Long size) { _set("size", size); }

      public Long getBytesTransferred() { return (Long) _get("bytesTransferred"); }
      public void setBytesTransferred(Long bytesTransferred) { _set("bytesTransferred", bytesTransferred); }
   }
}

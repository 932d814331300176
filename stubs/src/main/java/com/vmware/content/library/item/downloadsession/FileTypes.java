// Stand-in for the vAPI binding types holder com.vmware.content.library.item.downloadsession.FileTypes (written from this project's calls).
package com.vmware.content.library.item.downloadsession;

import com.vmware.content.library.item.TransferEndpoint;
import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;
import com.vmware.vapi.std.LocalizableMessage;

public class FileTypes {
   public static final class EndpointType extends ApiEnumeration<EndpointType> {
      /**
       * The published enumeration also has DIRECT; this stub defines only HTTPS.
       */
      public enum Values { HTTPS, _UNKNOWN }

      public static final EndpointType HTTPS = new EndpointType("HTTPS");

      private EndpointType(String name) { super(name); }

      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }

      public static EndpointType valueOf(String name) { return _lookup(EndpointType.class, name); }
   }

   public static final class PrepareStatus extends ApiEnumeration<PrepareStatus> {
      /**
       * The published status set also has UNPREPARED, PREPARE_REQUESTED and PREPARING; here only
       * PREPARED and ERROR are defined.
       */
      public enum Values { PREPARED, ERROR, _UNKNOWN }

      public static final PrepareStatus PREPARED = new PrepareStatus("PREPARED");
      public static final PrepareStatus ERROR = new PrepareStatus("ERROR");

      private PrepareStatus(String name) { super(name); }

      public Values getEnumValue() { return _enumValue(Values.class, Values._UNKNOWN); }

      public static PrepareStatus valueOf(String name) { return _lookup(PrepareStatus.class, name); }
   }

   public static class Info extends StructBase {
      public String getName() { return (String) _get("name"); }
      public void setName(String name) { _set("name", name); }

      public PrepareStatus getStatus() { return (PrepareStatus) _get("status"); }
      public void setStatus(PrepareStatus status) { _set("status", status); }

      public TransferEndpoint getDownloadEndpoint() { return (TransferEndpoint) _get("downloadEndpoint"); }
      public void setDownloadEndpoint(TransferEndpoint downloadEndpoint) { _set("downloadEndpoint", downloadEndpoint); }

      public LocalizableMessage getErrorMessage() { return (LocalizableMessage) _get("errorMessage"); }
      public void setErrorMessage(LocalizableMessage errorMessage) { _set("errorMessage", errorMessage); }
   }
}

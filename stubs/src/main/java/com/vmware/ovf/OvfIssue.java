// Stand-in for the OVF library's com.vmware.ovf.OvfIssue (written from this project's calls).
package com.vmware.ovf;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.Location;

import com.vmware.vapi.std.LocalizableMessage;

public class OvfIssue implements Serializable {
   private static final long serialVersionUID = 1L;

   private final OvfError ovfError;
   private final OvfMessage message;
   private final Object[] args;
   private final Throwable cause;
   private String filename;
   private long lineNumber = -1;
   private long columnNumber = -1;

   public OvfIssue(Throwable cause, OvfError ovfError, OvfMessage message) {
      this(cause, ovfError, message, new Object[] { cause == null ? "" : String.valueOf(cause) });
   }

   private OvfIssue(Throwable cause, OvfError ovfError, OvfMessage message, Object... args) {
      this.cause = cause;
      this.ovfError = ovfError;
      this.message = message;
      this.args = args;
   }

   public OvfIssue(OvfError ovfError, OvfMessage message, Object... args) {
      this(null, ovfError, message, args);
   }

   public OvfIssue at(Location location) {
      if (location != null) {
         filename = location.getSystemId();
         lineNumber = location.getLineNumber();
         columnNumber = location.getColumnNumber();
      }
      return this;
   }

   public static OvfIssue createInternalError(String text) {
      return new OvfIssue(OvfError.INTERNAL_ERROR, OvfMessage.INTERNAL_ERROR, text);
   }

   public static OvfIssue createMalformedDeviceIdIssue(String deviceId) {
      return new OvfIssue(OvfError.VALIDATION_ERROR, OvfMessage.MALFORMED_DEVICE_ID, deviceId);
   }

   public static OvfIssue createNoSuchControllerIssue(String controllerId, String deviceId) {
      return new OvfIssue(OvfError.VALIDATION_ERROR, OvfMessage.NO_SUCH_CONTROLLER, controllerId, deviceId);
   }

   public static OvfIssue createUnmatchedExportFileIssue(String deviceKey) {
      return new OvfIssue(OvfError.VALIDATION_ERROR, OvfMessage.UNMATCHED_EXPORT_FILE, deviceKey);
   }

   public static OvfIssue createResourceTypeNotFound(Location location, String type, String configuration) {
      return new OvfIssue(OvfError.VALIDATION_ERROR, OvfMessage.RESOURCE_TYPE_NOT_FOUND, type, configuration)
            .at(location);
   }

   public static OvfIssue createInstanceIdNotFoundInHWConfiguration(Location location, String instanceId,
         String configuration) {
      return new OvfIssue(OvfError.VALIDATION_ERROR, OvfMessage.INSTANCE_ID_NOT_FOUND, instanceId, configuration)
            .at(location);
   }

   public OvfError getOvfError() {
      return ovfError;
   }

   public String getFilename() {
      return filename;
   }

   public long getLineNumber() {
      return lineNumber;
   }

   public long getColumnNumber() {
      return columnNumber;
   }

   private List<String> argStrings() {
      List<String> l = new ArrayList<>();
      for (Object a : args) {
         l.add(String.valueOf(a));
      }
      return l;
   }

   public String getLocalizedMessage() {
      return new MessageFormat(message.getTemplate()).format(argStrings().toArray());
   }

   public LocalizableMessage getLocalizableMessage() {
      LocalizableMessage m = new LocalizableMessage();
      m.setId(message.getKey());
      m.setDefaultMessage(getLocalizedMessage());
      m.setArgs(argStrings());
      return m;
   }

   @Override
   public String toString() {
      String where = filename == null && lineNumber < 0 ? "" : " (" + filename + ":" + lineNumber + ":" + columnNumber + ")";
      return ovfError + ": " + getLocalizedMessage() + where + (cause == null ? "" : " caused by " + cause);
   }
}

// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.event.EventEx (written from this project's calls).
package com.vmware.vim.binding.vim.event;

import com.vmware.vim.binding.vim.KeyAnyValue;

/**
 * Here userName and fullFormattedMessage live on EventEx, while vSphere declares them on Event
 * beside the key and creation time; the stub also lacks EventEx's fault field.
 */
public interface EventEx extends Event {
   default String getEventTypeId() { return _get("eventTypeId"); }
   default void setEventTypeId(String v) { _set("eventTypeId", v); }
   default String getUserName() { return _get("userName"); }
   default void setUserName(String v) { _set("userName", v); }
   default String getFullFormattedMessage() { return _get("fullFormattedMessage"); }
   default void setFullFormattedMessage(String v) { _set("fullFormattedMessage", v); }
   default String getSeverity() { return _get("severity"); }
   default void setSeverity(String v) { _set("severity", v); }
   default String getObjectName() { return _get("objectName"); }
   default void setObjectName(String v) { _set("objectName", v); }
   default String getObjectType() { return _get("objectType"); }
   default void setObjectType(String v) { _set("objectType", v); }
   default String getObjectId() { return _get("objectId"); }
   default void setObjectId(String v) { _set("objectId", v); }
   default KeyAnyValue[] getArguments() { return _get("arguments"); }
   default void setArguments(KeyAnyValue[] v) { _set("arguments", v); }
}

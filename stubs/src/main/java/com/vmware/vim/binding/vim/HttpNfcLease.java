// Stand-in for the vSphere binding managed-object type com.vmware.vim.binding.vim.HttpNfcLease (written from this project's calls).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

/**
 * Declares progress only in its Future form, while the vSphere HttpNfcLease also has a blocking
 * progress call, and leaves out lease properties such as initializeProgress.
 */
public interface HttpNfcLease extends ManagedObject {
   void abort(Exception fault);
   void abort(Exception fault, Future<?> future);
   void complete();
   void complete(Future<?> future);
   Exception getError();
   void getError(Future<?> future);
   HttpNfcLease.Info getInfo();
   void getInfo(Future<?> future);
   HttpNfcLease.State getState();
   void getState(Future<?> future);
   void progress(int percent, Future<?> future);
   enum State { initializing, ready, done, error }
   interface Info extends DataObject {
      default ManagedObjectReference getEntity() { return _get("entity"); }
      default void setEntity(ManagedObjectReference v) { _set("entity", v); }
      default HttpNfcLease.DeviceUrl[] getDeviceUrl() { return _get("deviceUrl"); }
      default void setDeviceUrl(HttpNfcLease.DeviceUrl[] v) { _set("deviceUrl", v); }
   }
   interface DeviceUrl extends DataObject {
      default String getKey() { return _get("key"); }
      default void setKey(String v) { _set("key", v); }
      default String getImportKey() { return _get("importKey"); }
      default void setImportKey(String v) { _set("importKey", v); }
      default String getUrl() { return _get("url"); }
      default void setUrl(String v) { _set("url", v); }
      default String getSslThumbprint() { return _get("sslThumbprint"); }
      default void setSslThumbprint(String v) { _set("sslThumbprint", v); }
      default Boolean getDisk() { return _get("disk"); }
      default void setDisk(Boolean v) { _set("disk", v); }
      default Long getFileSize() { return _get("fileSize"); }
      default void setFileSize(Long v) { _set("fileSize", v); }
   }
}

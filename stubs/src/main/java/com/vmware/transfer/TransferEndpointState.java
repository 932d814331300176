// Stand-in for the vAPI binding structure com.vmware.transfer.TransferEndpointState (written from this project's calls).
package com.vmware.transfer;

import com.vmware.vapi.bindings.StructBase;

import java.net.URI;

public class TransferEndpointState extends StructBase {
   public String getName() { return (String) _get("name"); }
   public void setName(String name) { _set("name", name); }

   public URI getUri() { return (URI) _get("uri"); }
   public void setUri(URI uri) { _set("uri", uri); }

   public TransferStatus getStatus() { return (TransferStatus) _get("status"); }
   public void setStatus(TransferStatus status) { _set("status", status); }

   public Long getStatusCode() { return (Long) _get("statusCode"); }
   public void setStatusCode(Long statusCode) { _set("statusCode", statusCode); }

   public TransferError getError() { return (TransferError) _get("error"); }
   public void setError(TransferError error) { _set("error", error); }

   public Long getSizeInBytes() { return (Long) _get("sizeInBytes"); }
   public void setSizeInBytes(Long sizeInBytes) { _set("sizeInBytes", sizeInBytes); }

   public Long getBytesTransferred() { return (Long) _get("bytesTransferred"); }
   public void setBytesTransferred(Long bytesTransferred) { _set("bytesTransferred", bytesTransferred); }

   public String getChecksum() { return (String) _get("checksum"); }
   public void setChecksum(String checksum) { _set("checksum", checksum); }

   public String getChecksumAlgorithm() { return (String) _get("checksumAlgorithm"); }
   public void setChecksumAlgorithm(String checksumAlgorithm) { _set("checksumAlgorithm", checksumAlgorithm); }

   public String getContent() { return (String) _get("content"); }
   public void setContent(String content) { _set("content", content); }
}

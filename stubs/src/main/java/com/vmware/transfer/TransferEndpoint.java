// Stand-in for the vAPI binding structure com.vmware.transfer.TransferEndpoint (written from this project's calls).
package com.vmware.transfer;

import com.vmware.vapi.bindings.StructBase;

import java.net.URI;

public class TransferEndpoint extends StructBase {
   public String getName() { return (String) _get("name"); }
   public void setName(String name) { _set("name", name); }

   public URI getUri() { return (URI) _get("uri"); }
   public void setUri(URI uri) { _set("uri", uri); }

   public String getSslCertificateThumbprint() { return (String) _get("sslCertificateThumbprint"); }
   public void setSslCertificateThumbprint(String sslCertificateThumbprint) { _set("sslCertificateThumbprint", sslCertificateThumbprint); }

   public Boolean getUseHttpPost() { return (Boolean) _get("useHttpPost"); }
   public void setUseHttpPost(Boolean useHttpPost) { _set("useHttpPost", useHttpPost); }

   public Long getSizeInBytes() { return (Long) _get("sizeInBytes"); }
   public void setSizeInBytes(Long sizeInBytes) { _set("sizeInBytes", sizeInBytes); }

   public String getChecksumAlgorithm() { return (String) _get("checksumAlgorithm"); }
   public void setChecksumAlgorithm(String checksumAlgorithm) { _set("checksumAlgorithm", checksumAlgorithm); }

   public String getContent() { return (String) _get("content"); }
   public void setContent(String content) { _set("content", content); }
}

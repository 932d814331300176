// Stand-in for the vAPI binding structure com.vmware.transfer.TransferItemState (written from this project's calls).
package com.vmware.transfer;

import com.vmware.vapi.bindings.StructBase;

import java.net.URI;
import java.util.List;

public class TransferItemState extends StructBase {
   public String getName() { return (String) _get("name"); }
   public void setName(String name) { _set("name", name); }

   public ItemType getType() { return (ItemType) _get("type"); }
   public void setType(ItemType type) { _set("type", type); }

   public TransferStatus getStatus() { return (TransferStatus) _get("status"); }
   public void setStatus(TransferStatus status) { _set("status", status); }

   public Long getSizeInBytes() { return (Long) _get("sizeInBytes"); }
   public void setSizeInBytes(Long sizeInBytes) { _set("sizeInBytes", sizeInBytes); }

   public String getChecksum() { return (String) _get("checksum"); }
   public void setChecksum(String checksum) { _set("checksum", checksum); }

   public String getChecksumAlgorithm() { return (String) _get("checksumAlgorithm"); }
   public void setChecksumAlgorithm(String checksumAlgorithm) { _set("checksumAlgorithm", checksumAlgorithm); }

   public URI getTransferUri() { return (URI) _get("transferUri"); }
   public void setTransferUri(URI transferUri) { _set("transferUri", transferUri); }

   public TransferEndpointState getSource() { return (TransferEndpointState) _get("source"); }
   public void setSource(TransferEndpointState source) { _set("source", source); }

   @SuppressWarnings("unchecked")
   public List<TransferEndpointState> getSourceEndpointStates() { return (List<TransferEndpointState>) _get("sourceEndpointStates"); }
   public void setSourceEndpointStates(List<TransferEndpointState> sourceEndpointStates) { _set("sourceEndpointStates", sourceEndpointStates); }

   @SuppressWarnings("unchecked")
   public List<TransferEndpointState> getTargets() { return (List<TransferEndpointState>) _get("targets"); }
   public void setTargets(List<TransferEndpointState> targets) { _set("targets", targets); }

   @SuppressWarnings("unchecked")
   public List<TransferEndpointState> getTargetEndpointStates() { return (List<TransferEndpointState>) _get("targetEndpointStates"); }
   public void setTargetEndpointStates(List<TransferEndpointState> targetEndpointStates) { _set("targetEndpointStates", targetEndpointStates); }
}

// Stand-in for the OVF library's com.vmware.ovf.hardware.convert.HardwareSectionCreatorContext (the creator's callbacks).
package com.vmware.ovf.hardware.convert;

import java.util.Collection;

import com.vmware.ovf.handler.ovf11.DiskSectionElement.DiskElement;
import com.vmware.ovf.hardware.model.HardwareBase;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovf.ost.EnvelopeElement.References.FileElement;

public interface HardwareSectionCreatorContext {
   EnvelopeElement getEnvelope();

   Collection<FileElement> getFileElements();

   void addFileElement(FileElement fileElement);

   Collection<DiskElement> getDiskElements();

   void addDiskElement(DiskElement diskElement);

   void addNetworkElementIfNotExists(String networkName);

   /** Returns the group id. */
   String addStorageGroupSectionIfNotExists(String storageGroupName);

   void addStorageSection(String storageGroupId);

   void recordInstanceId(HardwareBase hardware, int instanceId);

   void recordVsOvfIdToNvramFileId(String vsOvfId, String nvramFileId);
}

/*
 * Reads transfer details for content library items: the single file name of an export transfer
 * item, and the download URI of a named file from a list of file infos.
 */
package com.vmware.ovfs.util;

import com.vmware.content.library.item.downloadsession.FileTypes;
import com.vmware.ovfs.activities.state.OvfTransferItem;

import java.net.URI;
import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class LibraryItemServiceUtil {

    public String getContentLibraryFileNameForExport(
            OvfTransferItem transferItem) {
        Collection<OvfTransferItem.OvfFileItem> fileItems = transferItem.getFileItems();
        // The assert is checked only when assertions are enabled; otherwise the first file item is
        // used, and an empty collection makes next() throw NoSuchElementException.
        assert fileItems.size() == 1 : "Expected exactly one fileitem in transfer item"
                + transferItem
                + ", "
                + "got "
                + fileItems.size();
        OvfTransferItem.OvfFileItem item = fileItems.iterator().next();
        return item.getHref();
    }

    public URI getTransferUri(List<FileTypes.Info> fileInfos, String name) {
        // A null list or name, or no info with an equal name, yields null; the first matching info
        // wins.
        if (fileInfos == null || name == null) {
            return null;
        }
        for (FileTypes.Info fileInfo : fileInfos) {
            if (name.equals(fileInfo.getName())) {
                return fileInfo.getDownloadEndpoint().getUri();
            }
        }
        return null;
    }
}

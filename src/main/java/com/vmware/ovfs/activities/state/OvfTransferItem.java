/*
 * Lists the files to transfer for one OVF device: a device ID, a file type from the OVF API, and
 * OvfFileItem entries, each holding a file's href, size and optional format. The list is copied
 * and frozen when the item is built. Each entry can still take a URI and an SSL thumbprint later
 * through its setters, so the list's membership is fixed but its entries are not.
 */
package com.vmware.ovfs.activities.state;

import com.vmware.vcenter.ovf.OvfFileInfo;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Info for transferring the files of an OVF item.
 */
public class OvfTransferItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A particular OVF file to transfer.
     */
    public static class OvfFileItem implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * The OVF file href.
         */
        private final String href;

        /**
         * Optional; the two-argument constructor leaves it null.
         */
        private final String format;
        /**
         * The file size in bytes.
         */
        private final long sizeInBytes;
        /**
         * The URI for this file.
         */
        private URI uri;

        /**
         * The SSL thumbprint if applicable or null.
         */
        private String sslCertificateThumbprint;

        public OvfFileItem(String href, long sizeInBytes) {
            this(href, sizeInBytes, null);
        }

        public OvfFileItem(String href, long sizeInBytes, String format) {
            this.href = href;
            this.sizeInBytes = sizeInBytes;
            this.format = format;
        }

        public String getHref() {
            return href;
        }

        public long getSizeInBytes() {
            return sizeInBytes;
        }

        public String getFormat() {
            return format;
        }

        public URI getUri() {
            return uri;
        }

        public void setUri(URI uri) {
            this.uri = uri;
        }

        public String getSslCertificateThumbprint() {
            return sslCertificateThumbprint;
        }

        public void setSslCertificateThumbprint(
                String sslCertificateThumbprint) {
            this.sslCertificateThumbprint = sslCertificateThumbprint;
        }

        @Override
        public String toString() {
            // Only the href is printed, so a list of these renders as, for example, [a.vmdk,
            // b.vmdk].
            return href;
        }
    }

    private final String deviceId;
    private final OvfFileInfo.FileType type;
    private final List<OvfFileItem> fileItems;

    public OvfTransferItem(String deviceId, OvfFileInfo.FileType type,
            List<OvfFileItem> fileItems) {
        this.deviceId = deviceId;
        this.type = type;
        // Copying into a new ArrayList before wrapping keeps later changes to the caller's list
        // from showing here, and the returned list rejects changes. A null list throws
        // NullPointerException from the ArrayList constructor. The copy is shallow, so the
        // OvfFileItem objects are shared with the caller.
        this.fileItems = Collections
                .unmodifiableList(new ArrayList<>(fileItems));
    }

    public OvfTransferItem(String deviceId, OvfFileInfo.FileType type) {
        this.deviceId = deviceId;
        this.type = type;
        // With no file list, the item starts blank and isBlank returns true.
        this.fileItems = Collections.emptyList();
    }

    public String getDeviceId() {
        return deviceId;
    }

    public OvfFileInfo.FileType getType() {
        return type;
    }

    public List<OvfFileItem> getFileItems() {
        return fileItems;
    }

    public boolean isBlank() {
        return getFileItems().isEmpty();
    }

    @Override
    public String toString() {
        // String.valueOf prints "null" for a missing device ID; device "disk1" with two files
        // gives "disk1 -> [a.vmdk, b.vmdk]".
        return new StringBuilder(String.valueOf(deviceId)).append(" -> ")
                .append(fileItems).toString();
    }
}

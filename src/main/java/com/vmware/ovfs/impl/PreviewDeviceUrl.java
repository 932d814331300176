/*
 * Supplies an HttpNfcLease.DeviceUrl for OVF import preview that answers only the URL, the SSL
 * thumbprint and the file size. The URL is built from the device key, while the thumbprint and the
 * size are null. Every other getter and every setter throws UnsupportedOperationException, so code
 * handed this object must read only those three.
 */
package com.vmware.ovfs.impl;

import com.vmware.vim.binding.vim.HttpNfcLease;
import com.vmware.vim.binding.vmodl.DynamicProperty;

/**
 * Device URL Used by OVF import preview if HttpNfcLease doesn't
 * return a valid device URL
 */
public class PreviewDeviceUrl
        implements
        HttpNfcLease.DeviceUrl {

    private static final long serialVersionUID = 5572256816881637432L;
    /**
     * This is the only state, used solely to build the URL, and it is fixed at construction.
     */
    private final String deviceKey;

    public PreviewDeviceUrl(String deviceKey) {
        this.deviceKey = deviceKey;
    }

    public String getDynamicType() {
        // Dynamic type and properties, key, import key, disk flag, target id and datastore key all
        // fail when read.
        throw new UnsupportedOperationException();
    }

    public void setDynamicType(String value) {
        throw new UnsupportedOperationException();
    }

    public DynamicProperty[] getDynamicProperty() {
        throw new UnsupportedOperationException();
    }

    public void setDynamicProperty(DynamicProperty[] property) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getKey() {
        throw new UnsupportedOperationException();
    }

    public void setKey(String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getImportKey() {
        throw new UnsupportedOperationException();
    }

    public void setImportKey(String importKey) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getUrl() {
        return "file://preview/" + deviceKey;
    }

    public void setUrl(String url) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getSslThumbprint() {
        // Returns null instead of throwing, so a caller reading the thumbprint gets no value
        // rather than an exception.
        return null;
    }

    public void setSslThumbprint(String sslThumbprint) {
        throw new UnsupportedOperationException();
    }

    public Boolean isDisk() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Boolean getDisk() {
        throw new UnsupportedOperationException();
    }

    public void setDisk(Boolean disk) {
        throw new UnsupportedOperationException();
    }

    public String getTargetId() {
        throw new UnsupportedOperationException();
    }

    public void setTargetId(String targetId) {
        throw new UnsupportedOperationException();
    }

    public String getDatastoreKey() {
        throw new UnsupportedOperationException();
    }

    public void setDatastoreKey(String datastoreKey) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Long getFileSize() {
        // The file size is likewise null rather than an exception, so size totals must allow for a
        // missing value.
        return null;
    }

    public void setFileSize(Long fileSize) {
        throw new UnsupportedOperationException();
    }

}

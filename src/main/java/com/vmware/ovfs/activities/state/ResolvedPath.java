/*
 * Pairs a path string with the ManagedObjectReference of its datacenter, in a mutable serializable
 * bean. Equality and hashing use both fields and tolerate nulls, which lets DiskItem compare and
 * hash its source and destination by value.
 */
package com.vmware.ovfs.activities.state;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang3.StringUtils;

/**
 * Utility class with fully resolved path and DC specification.
 */
public final class ResolvedPath implements Serializable {
   private static final long serialVersionUID = 1L;

    private String path;
    private ManagedObjectReference datacenterRef;

    /**
     * Leaves both fields null until the setters run.
     */
    public ResolvedPath() {
    }

    public ResolvedPath(String path, ManagedObjectReference datacenterRef) {
        this.path = path;
        this.datacenterRef = datacenterRef;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public ManagedObjectReference getDatacenterRef() {
        return datacenterRef;
    }

    public void setDatacenterRef(ManagedObjectReference datacenterRef) {
        this.datacenterRef = datacenterRef;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("\n\tpath", path)
                .append("\n\tdatacenterRef", datacenterRef)
                .toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof ResolvedPath)) {
            return false;
        }

        ResolvedPath other = (ResolvedPath)obj;
        // A match needs both the string and the datacenter reference to match, with two nulls
        // counting as equal.
        if (StringUtils.equals(this.path, other.getPath())
                && Objects.equals(this.datacenterRef, other.getDatacenterRef())) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, with null adding 0. For path "p" with no datacenter,
        // "p".hashCode() is 112, so the result is 31 * 112 + 0 = 3472.
        int result = 0;
        result = 31 * result + (path == null ? 0 : path.hashCode());
        result = 31 * result + (datacenterRef == null ? 0 : datacenterRef.hashCode());
        return result;
    }
}

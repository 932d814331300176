/*
 * Holds one disk's source ID together with its resolved source and destination paths, as a mutable
 * serializable bean. Equality and hashing cover all three fields and hand the two paths to
 * ResolvedPath's own equals and hashCode, so two items match only when the ID and both paths,
 * datacenter references included, match.
 */
package com.vmware.ovfs.activities.state;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang3.StringUtils;

/**
 * A disk item with its source and destination files.
 */
public final class DiskItem implements Serializable {
   private static final long serialVersionUID = 1L;

    /**
     * The source ID.
     */
    private String sourceId;

    /**
     * The source file.
     */
    private ResolvedPath sourceFile;

    /**
     * The destination file.
     */
    private ResolvedPath destFile;

    /**
     * Leaves every field null until the setters fill it.
     */
    public DiskItem() {
    }

    public DiskItem(String sourceId, ResolvedPath sourceFile,
            ResolvedPath destFile) {
        this.sourceId = sourceId;
        this.sourceFile = sourceFile;
        this.destFile = destFile;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public ResolvedPath getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(ResolvedPath sourceFile) {
        this.sourceFile = sourceFile;
    }

    public ResolvedPath getDestFile() {
        return destFile;
    }

    public void setDestFile(ResolvedPath destFile) {
        this.destFile = destFile;
    }

    @Override
    public String toString() {
        // Each field name carries a newline and tab prefix, so every field prints on its own
        // indented line.
        return new ToStringBuilder(this)
                .append("\n\tsourceId", sourceId)
                .append("\n\tsourceFile", sourceFile)
                .append("\n\tdestFile", destFile)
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

        if (!(obj instanceof DiskItem)) {
            return false;
        }

        DiskItem other = (DiskItem)obj;
        // StringUtils.equals and Objects.equals both treat two nulls as equal, so items with the
        // same unset fields still compare equal.
        if (StringUtils.equals(this.sourceId, other.getSourceId())
                && Objects.equals(this.sourceFile, other.getSourceFile())
                && Objects.equals(this.destFile, other.getDestFile())) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, with null adding 0, so an item with every field
        // null hashes to 0. Changing a field through a setter while the item sits in a hash-based
        // collection changes this value and strands the entry.
        int result = 0;
        result = 31 * result + (sourceId == null ? 0 : sourceId.hashCode());
        result = 31 * result + (sourceFile == null ? 0 : sourceFile.hashCode());
        result = 31 * result + (destFile == null ? 0 : destFile.hashCode());
        return result;
    }
}

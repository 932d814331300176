/*
 * Describes where an operation is aimed: either a resource pool, identified by a URI with an
 * optional host system and folder, or a probe that has no target ID. Instances are immutable and
 * built only through the static factories. The pool factories take the ID as a URI or as a string
 * converted through IdUtils.getUri, and the probe factory leaves every ID null. Check isProbe or
 * isResourcePoolTarget before asking for a target ID, since both ID accessors throw for a probe.
 */
package com.vmware.ovfs.activities.state;

import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.io.Serializable;
import java.net.URI;

/**
 * A target: either a resource pool or a probe.
 */
public class TargetInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Supported target types.
     */
    public enum Type {
        RP, PROBE
    }

    private final Type type;
    private final URI rpId;
    private final String hostSystemId;
    private final String folderId;

    /**
     * Private, so the factories below decide which fields are set for each type.
     */
    private TargetInfo(Type type, URI rpId, String hostSystemId, String folderId) {
        this.type = type;
        this.rpId = rpId;
        this.hostSystemId = hostSystemId;
        this.folderId = folderId;
    }

    public Type getType() {
        return type;
    }

    public boolean isResourcePoolTarget() {
        if (Type.RP == this.type) {
            return true;
        }

        return false;
    }

    public boolean isProbe() {
        if (Type.PROBE == this.type) {
            return true;
        }

        return false;
    }

    /**
     * @return the target ID as an URI
     * @throws UnsupportedOperationException if the target is a probe.
     */
    public URI getTargetId() {
        // The default branch throws AssertionError and is reached only if Type gains a constant
        // that is not handled here.
        switch (type) {
        case RP:
            return rpId;
        case PROBE:
            throw new UnsupportedOperationException(
                    "There is no target id for a probe");
        default:
            throw new AssertionError(
                    new StringBuilder("Unexpected target type: ")
                            .append(type).toString());
        }
    }

    /**
     * @return the target ID as a formatted vAPI ID.
     * @throws UnsupportedOperationException if the target is a probe.
     */
    public String getFormattedTargetId() {
        switch (type) {
        case RP:
            // The pool URI is turned into its vAPI string form by IdUtils.toVapiId.
            return IdUtils.toVapiId(rpId);
        case PROBE:
            throw new UnsupportedOperationException(
                    "There is no target id for a probe");
        default:
            throw new AssertionError(
                    new StringBuilder("Unexpected target type: ")
                            .append(type).toString());
        }
    }

    public String getHostSystemId() {
        return hostSystemId;
    }

    public String getFolderId() {
        return folderId;
    }

    @Override
    public String toString() {
        // Host and folder appear only when set; a pool with a folder but no host prints as
        // Rp[<uri>,folder=<id>].
        if (isResourcePoolTarget())  {
            StringBuilder sb = new StringBuilder();
            sb.append("Rp[").append(rpId);
            if (hostSystemId != null) {
                sb.append(",host=").append(hostSystemId);
            }
            if (folderId != null) {
                sb.append(",folder=").append(folderId);
            }
            sb.append("]");
            return sb.toString();
        }

        if (isProbe()) {
            return "Probe";
        }

        return new StringBuilder("Unexpected type ").append(type).toString();
    }

    public static TargetInfo resourcePool(URI rpId, String hostSystemId,
            String folderId) {
        return new TargetInfo(Type.RP, rpId, hostSystemId, folderId);
    }

    public static TargetInfo resourcePool(String rpId, String hostSystemId,
                                          String folderId) {
        // The string ID becomes a URI here and is then handled like the URI overload.
        URI rpUri = IdUtils.getUri(rpId);
        return resourcePool(rpUri, hostSystemId, folderId);
    }

    /**
     * Host and folder stay null, so toString leaves them out.
     */
    public static TargetInfo resourcePool(URI rpId) {
        return resourcePool(rpId, null, null);
    }

    public static TargetInfo resourcePool(String rpId) {
        return resourcePool(rpId, null, null);
    }

    public static TargetInfo probe() {
        return new TargetInfo(Type.PROBE, null, null, null);
    }
}

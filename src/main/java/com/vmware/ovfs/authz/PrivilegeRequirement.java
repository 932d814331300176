package com.vmware.ovfs.authz;

import com.vmware.ovfs.params.OvfParam;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Represents the need for a privilege on some object. A specific instance of a
 * privilege requires a privilege ID and the object name it refers to, and it
 * may refer to an entity referred to by an OVF parameter.
 */
public class PrivilegeRequirement implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Named null marking "no parameter". isForParam compares param against it.
     */
    private static final OvfParam NO_PARAM = null;

    private final String privilegeId;
    private final String entityId;
    private final OvfParam param;

    private PrivilegeRequirement(String privilegeId, String entityId,
            OvfParam param) {
        // Only the privilege ID is mandatory. entityId and param may both be null.
        if (privilegeId == null) {
            throw new IllegalArgumentException(
                    "A privilege id must be given");
        }

        this.privilegeId = privilegeId;
        this.entityId = entityId;
        this.param = param;
    }

    /**
     * @return true if this privilege is for a parameter therefore its required
     * object is not fully defined.
     */
    public boolean isForParam() {
        // True whenever param is set, whatever entityId holds.
        if (NO_PARAM != param) {
            return true;
        }

        return false;
    }

    /**
     * @return The privilege ID
     */
    public String getPrivilegeId() {
        return privilegeId;
    }

    /**
     * @return The object name this privilege refers to. May be null if it
     * refers to an OVF parameter.
     */
    public String getEntityId() {
        return entityId;
    }

    /**
     * @return The OVF parameter this privilege refers to, if any.
     */
    public OvfParam getParam() {
        return param;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal requirements hash alike.
        return new HashCodeBuilder().append(privilegeId).append(entityId)
                .append(param).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false.
        if (obj instanceof PrivilegeRequirement) {
            PrivilegeRequirement that = (PrivilegeRequirement) obj;
            return new EqualsBuilder().append(privilegeId, that.privilegeId)
                    .append(entityId, that.entityId).append(param, that.param)
                    .isEquals();
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(privilegeId);
        // A null entityId prints as "null".
        sb.append(" on ").append(entityId);
        if (isForParam()) {
            sb.append(" referred to by ").append(param);
        }
        return sb.toString();
    }

    /**
     * Creates a privilege requirement for the given entity.
     */
    public static PrivilegeRequirement forEntity(String privilegeId,
            String entityId) {
        // Requirements built here never refer to a parameter, so isForParam returns false for
        // them.
        return new PrivilegeRequirement(privilegeId, entityId, NO_PARAM);
    }
}

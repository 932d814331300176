/*
 * JPA entity stored in table vdc_dirty_marker that records a change to a resource. It holds the
 * provider, the binding class, the change type, when the change happened, an owner, a permission
 * flag and an opaque byte payload. The mapping annotations sit on the getters, so the persistence
 * provider reads and writes state through the getter and setter pairs. The id comes from a
 * database sequence and is exposed as the generation number. Before the first insert, the
 * lifecycle hook fills in a missing timestamp, and equality and hashing cover every column
 * including the id.
 */
package com.vmware.vdcs.ispublishing;

import com.vmware.vcde.ispublishing.persist.DirtyMarkerModel;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.PrePersist;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "vdc_dirty_marker")
public class VdcsDirtyMarkerModel implements DirtyMarkerModel, Serializable {
   private static final long serialVersionUID = 1L;

   protected Long id;
   private String providerId;
   private String resourceId;
   private String bindingClass;
   private String changeType;
   private Date timestamp;
   private String owner;
   private boolean permissionAssigned;
   private byte[] opaqueData;

   /**
    * The id stays null until the persistence provider assigns it from the vdc_sq_dirty_marker_id
    * sequence.
    */
   @Override
   @Id
   @Column(name = "id")
   @SequenceGenerator(name = "DIRTY_MARKER_SEQ", sequenceName = "vdc_sq_dirty_marker_id")
   @GeneratedValue(strategy = GenerationType.AUTO, generator = "DIRTY_MARKER_SEQ")
   public Long getGenerationNumber() {
      return id;
   }

   public void setGenerationNumber(Long value) {
      id = value;
   }

   @Override
   @Column(name = "provider_id", nullable = false, unique = false, length = 128)
   public String getProviderId() {
      return providerId;
   }

   public void setProviderId(String value) {
      providerId = value;
   }

   @Override
   @Column(name = "resource_id", nullable = false, unique = false, length = 1024)
   public String getResourceId() {
      return resourceId;
   }

   public void setResourceId(String value) {
      resourceId = value;
   }

   @Override
   @Column(name = "binding_class", nullable = false, unique = false, length = 128)
   public String getBindingClassName() {
      return bindingClass;
   }

   public void setBindingClassName(String value) {
      bindingClass = value;
   }

   @Override
   @Column(name = "change_type", nullable = false, unique = false, length = 16)
   public String getChangeType() {
      return changeType;
   }

   public void setChangeType(String value) {
      changeType = value;
   }

   /**
    * The column is indexed as vdc_ix_dirty_marker_timestamp, so lookups by time can use that
    * index, and it is stored with both date and time.
    */
   @Override
   @Index(name = "vdc_ix_dirty_marker_timestamp")
   @Temporal(TemporalType.TIMESTAMP)
   @Column(name = "time_stamp", nullable = false, length = 23)
   public Date getTimestamp() {
      return timestamp;
   }

   public void setTimestamp(Date value) {
      timestamp = value;
   }

   /**
    * Owner is mapped as a character LOB with no length given here, and it may be null.
    */
   @Override
   @Lob
   @Column(name = "owner", nullable = true)
   @Type(type = "org.hibernate.type.MaterializedClobType")
   public String getOwner() {
      return owner;
   }

   public void setOwner(String owner) {
      this.owner = owner;
   }

   @Override
   @Column(name = "permission_assigned", nullable = false)
   public boolean isPermissionAssigned() {
      return permissionAssigned;
   }

   public void setPermissionAssigned(boolean permissionAssigned) {
      this.permissionAssigned = permissionAssigned;
   }

   @Override
   @Column(name = "opaque_data", nullable = true, length = 16777215)
   public byte[] getOpaqueData() {
      return opaqueData;
   }

   public void setOpaqueData(byte[] opaqueData) {
      this.opaqueData = opaqueData;
   }

   // ------------------------------------------ JPA Lifecycle Hooks -----------

   /**
    * Ensures that the `timestamp` property is always set to the timestamp of when the entity is initially persisted to the database, if it hasn't been explicitly set previously.
    */
   @PrePersist
   protected void prePersist() {
      if (timestamp == null) {
         timestamp = new Date();
      }
   }

   // ------------------------------------------ Object Methods ----------------

   @Override
   public int hashCode() {
      final int PRIME = 37;
      // Each field is folded in by multiplying the running value by 37 and adding the field's
      // hash, and null and empty strings both add 0. Because the id takes part, the hash of a new
      // entity changes once an id is assigned.
      int result = 1;

      result = (result * PRIME) + (id == null ? 0 : id.hashCode());

      result = (result * PRIME) + (StringUtils.isEmpty(providerId) ? 0 : providerId.hashCode());
      result = (result * PRIME) + (StringUtils.isEmpty(resourceId) ? 0 : resourceId.hashCode());
      result = (result * PRIME) + (StringUtils.isEmpty(bindingClass) ? 0 : bindingClass.hashCode());
      result = (result * PRIME) + (StringUtils.isEmpty(changeType) ? 0 : changeType.hashCode());

      result = (result * PRIME) + (timestamp == null ? 0 : timestamp.hashCode());

      result = (result * PRIME) + (StringUtils.isEmpty(owner) ? 0 : owner.hashCode());

      // Boolean.hashCode adds 1231 when the flag is true and 1237 when it is false.
      result = (result * PRIME) + Boolean.valueOf(permissionAssigned).hashCode();
      if (opaqueData != null) {
         for (int i = 0; i < opaqueData.length; i++) {
            // Each byte is sign-extended and XORed in after the multiply rather than added, so for
            // bytes {1, 2} the running value r becomes ((r*37)^1)*37^2.
            result = (result * PRIME) ^ opaqueData[i];
         }
      }

      return result;
   }

   @Override
   public boolean equals(Object thatObj) {
      if (this == thatObj) {
         return true;
      }

      // Null and other DirtyMarkerModel implementations are rejected, and the remaining fields are
      // compared through the interface getters.
      if (!(thatObj instanceof VdcsDirtyMarkerModel)) {
         return false;
      }

      final DirtyMarkerModel that = (DirtyMarkerModel) thatObj;

      // ObjectUtils.equals treats two nulls as equal, and Arrays.equals compares the payloads
      // element by element. So two unsaved markers with identical fields compare equal.
      if (ObjectUtils.equals(id, that.getGenerationNumber()) && ObjectUtils.equals(providerId, that.getProviderId()) && ObjectUtils.equals(resourceId, that.getResourceId()) &&

      ObjectUtils.equals(bindingClass, that.getBindingClassName()) && ObjectUtils.equals(changeType, that.getChangeType()) &&

      ObjectUtils.equals(timestamp, that.getTimestamp()) &&

      ObjectUtils.equals(owner, that.getOwner()) && permissionAssigned == that.isPermissionAssigned() && Arrays.equals(opaqueData, that.getOpaqueData())) {
         return true;
      } else {
         return false;
      }
   }

   @Override
   public String toString() {
      // The labels differ from the field names: resourceId prints as objectUri, bindingClass as
      // objectType and changeType as eventTopic. Only the payload length is shown, which is 0 when
      // the payload is null.
      return String.format("%s { id:%d, providerId:'%s', objectUri:'%s', objectType:'%s', eventTopic:'%s', timestamp:'%s', owner: '%s', permissionAssigned: '%s', opaqueData: '%d'}", VdcsDirtyMarkerModel.class.getSimpleName(), id, providerId, resourceId, bindingClass, changeType, timestamp != null ? timestamp.toString()
            : "(null)", owner != null ? owner : "(null)", permissionAssigned, opaqueData != null ? opaqueData.length : 0);
   }
}

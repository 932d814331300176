// Stand-in for the activity toolkit entity com.vmware.vcloud.activity.toolkit.persistence.model.SimpleActivityModel (written from this project's calls).
package com.vmware.vcloud.activity.toolkit.persistence.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/** The stored record of a (non-transient) activity. */
@Entity
@Table(name = "simple_activity")
public class SimpleActivityModel {

   @Id
   @Column(name = "handle", length = 255)
   private String handle;

   @Column(name = "activity_class", length = 255)
   private String activityClass;

   @Column(name = "entity_id", length = 255)
   private String entityId;
}

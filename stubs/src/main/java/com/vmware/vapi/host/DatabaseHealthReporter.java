// Stand-in for the vCenter service host's health reporter of the service's database.
package com.vmware.vapi.host;

import com.vmware.cis.cm.common.endpoint.HealthStatusServlet.Status;
import com.vmware.cis.cm.common.endpoint.HealthStatusServlet.StatusInfo;
import com.vmware.vcde.common.services.cm.health.ServiceHealthReporter;
import com.vmware.vcloud.activity.toolkit.persistence.model.SimpleActivityModel;
import com.vmware.vsphere.vcde.persist.Conversation;
import com.vmware.vsphere.vcde.persist.ConversationFactoryInterface;

import java.util.Collections;

/** GREEN when a query on the database answers, RED with the reason otherwise. */
public class DatabaseHealthReporter implements ServiceHealthReporter {

   private final ConversationFactoryInterface conversationFactory;

   public DatabaseHealthReporter(ConversationFactoryInterface conversationFactory) {
      this.conversationFactory = conversationFactory;
   }

   @Override
   public StatusInfo call() {
      try (Conversation conversation = conversationFactory.getConversation()) {
         conversation.createCriteria(SimpleActivityModel.class).setMaxResults(1).list();
         return new StatusInfo(Status.GREEN, Collections.singletonList("Database reachable"));
      } catch (RuntimeException e) {
         return new StatusInfo(Status.RED, Collections.singletonList("Database unreachable: " + e.getMessage()));
      }
   }
}

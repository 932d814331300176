// Stand-in for the vCDE persistence type com.vmware.vsphere.vcde.persist.ConversationFactoryInterface (written from this project's calls).
package com.vmware.vsphere.vcde.persist;

public interface ConversationFactoryInterface {
   Conversation getConversation();
}

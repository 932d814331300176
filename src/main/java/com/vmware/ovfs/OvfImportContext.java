package com.vmware.ovfs;

import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovfs.activities.state.TargetInfo;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vim.binding.vim.OvfConsumer;

import java.io.Serializable;
import java.util.List;

/**
 * Import context for OVF instantiation.
 */
public interface OvfImportContext extends Serializable {

   EnvelopeElement getEnvelope();

   /**
    * Tree of vApp and VM specs to instantiate. Nodes are addressed by OVF id.
    */
   VAppTree getTree();

   List<Structure> getParams();

   /**
    * Import flags, which hasImportFlag checks one at a time.
    */
   List<String> getFlags();

   boolean hasImportFlag(final String wantedFlag);

   TargetInfo getTargetInfo();

   OvfConsumer.OstNode getInstantiationOstNode();

   /**
    * Returns the VM configuration that the caller passed in.
    */
   String getConfiguration();

   /**
    * Sets an updated VM configuration value into the import context.
    *
    * <p>See {@link OvfImportContext#getConfiguration()}.
    */
   void setConfiguration(String value);
}

/*
 * Carries the inputs of one import: envelope, VAppTree, parameters, flags, target info and the
 * instantiation OST node. Params and flags are copied into unmodifiable lists, so they stay fixed
 * for the whole import. Configuration is the only field that can change; it stays null until
 * setConfiguration is called.
 */
package com.vmware.ovfs;

import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovfs.activities.state.TargetInfo;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vim.binding.vim.OvfConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of OvfImportContext.
 */
public class OvfImportContextImpl implements OvfImportContext {
   private static final long serialVersionUID = 1L;

   private final EnvelopeElement envelope;
   private final VAppTree tree;
   private final List<Structure> params;
   private final List<String> flags;
   private final TargetInfo targetInfo;
   private final OvfConsumer.OstNode instantiationOstNode;
   private String configuration;

   public OvfImportContextImpl(final EnvelopeElement envelope, final VAppTree tree,
         final List<Structure> params, final List<String> flags, final TargetInfo targetInfo,
         final OvfConsumer.OstNode instantiationOstNode) {
      this.envelope = envelope;
      this.tree = tree;
      // Copying takes a snapshot, so later edits to the caller's lists are not seen. Passing null
      // for params or flags throws NullPointerException.
      this.params = Collections.unmodifiableList(new ArrayList<>(params));
      this.flags = Collections.unmodifiableList(new ArrayList<>(flags));
      this.targetInfo = targetInfo;
      this.instantiationOstNode = instantiationOstNode;
   }

   @Override
   public EnvelopeElement getEnvelope() {
      return envelope;
   }

   @Override
   public VAppTree getTree() {
      return tree;
   }

   @Override
   public List<Structure> getParams() {
      return params;
   }

   public List<String> getFlags() {
      return flags;
   }

   public boolean hasImportFlag(final String flag) {
      // List.contains uses equals, so a flag matches only on exact, case-sensitive text.
      return flags.contains(flag);
   }

   @Override
   public TargetInfo getTargetInfo() {
      return targetInfo;
   }

   @Override
   public OvfConsumer.OstNode getInstantiationOstNode() {
      return instantiationOstNode;
   }

   /**
    * Null until setConfiguration has been called.
    */
   @Override
   public String getConfiguration() {
      return configuration;
   }

   @Override
   public void setConfiguration(final String configuration) {
      this.configuration = configuration;
   }

}

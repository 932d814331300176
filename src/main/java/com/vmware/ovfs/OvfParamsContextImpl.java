/*
 * Collects the state for working out OVF parameters. It starts from the envelope, raw descriptor,
 * params, flags, target and auxiliary data, and later steps fill in the envelope, configuration
 * and properties through setters. Unlike flags, the params list is kept by reference, so addParams
 * grows the very list the caller passed in.
 */
package com.vmware.ovfs;

import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovfs.activities.state.TargetInfo;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vcenter.ovf.Property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Implementation of OvfParamsContext.
 */
public class OvfParamsContextImpl implements OvfParamsContext {
   private static final long serialVersionUID = 1L;

   private EnvelopeElement envelope;
   private final List<Structure> params;
   private final List<String> flags;
   private final TargetInfo targetInfo;
   private final boolean isInstantiating;
   private final OvfAuxiliaryData auxiliaryData;
   private List<Property> properties;
   private String configuration;
   private String ovfDescriptor;

   public OvfParamsContextImpl(final EnvelopeElement envelope, final String ovfDescriptor,
         final List<Structure> params, final List<String> flags, final TargetInfo targetInfo,
         final OvfAuxiliaryData auxiliaryData, final boolean isInstantiating) {
      this.envelope = envelope;
      this.ovfDescriptor = ovfDescriptor;
      // Not copied, unlike flags: addParams writes into this list, so it must be mutable, and the
      // caller sees every addition.
      this.params = params;
      // Flags are copied into an unmodifiable snapshot; a null list throws NullPointerException
      // here.
      this.flags = Collections.unmodifiableList(new ArrayList<>(flags));
      this.targetInfo = targetInfo;
      this.auxiliaryData = auxiliaryData;
      this.isInstantiating = isInstantiating;
   }

   @Override
   public EnvelopeElement getEnvelope() {
      return envelope;
   }

   @Override
   public String getOvfDescriptor() {
      return ovfDescriptor;
   }

   @Override
   public void setEnvelope(final EnvelopeElement envelope) {
      this.envelope = envelope;
   }

   @Override
   public List<Structure> getParams() {
      return params;
   }

   @Override
   public void addParams(final List<Structure> params) {
      Objects.requireNonNull(params);
      // requireNonNull throws before anything is added, so a null argument leaves params
      // unchanged. Duplicates are kept, since addAll appends them all.
      this.params.addAll(params);
   }

   public List<String> getFlags() {
      return flags;
   }

   @Override
   public TargetInfo getTargetInfo() {
      return targetInfo;
   }

   @Override
   public boolean isInstantiating() {
      return isInstantiating;
   }

   @Override
   public OvfAuxiliaryData getAuxiliaryData() {
      return auxiliaryData;
   }

   /**
    * Both configuration and properties are null until their setters run.
    */
   @Override
   public String getConfiguration() {
      return configuration;
   }

   @Override
   public void setConfiguration(final String configuration) {
      this.configuration = configuration;
   }

   @Override
   public List<Property> getProperties() {
      return properties;
   }

   @Override
   public void setProperties(final List<Property> properties) {
      this.properties = properties;
   }

}

package com.vmware.ovfs;

import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovfs.activities.state.TargetInfo;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vcenter.ovf.Property;

import java.io.Serializable;
import java.util.List;

/**
 * Context object shared between validators and producers.
 */
public interface OvfParamsContext extends Serializable {

   EnvelopeElement getEnvelope();

   /**
    * Raw OVF descriptor text, beside its parsed envelope.
    */
   String getOvfDescriptor();

   void setEnvelope(EnvelopeElement envelope);

   List<Structure> getParams();

   void addParams(List<Structure> params);

   List<String> getFlags();

   TargetInfo getTargetInfo();

   boolean isInstantiating();

   OvfAuxiliaryData getAuxiliaryData();

   /**
    * VM configuration as it currently stands. setConfiguration may replace it while parameters are
    * produced.
    */
   String getConfiguration();

   /**
    * Sets an updated VM configuration value into the params context.
    *
    * <p>See {@link OvfImportContext#getConfiguration()}.
    */
   void setConfiguration(String value);

   List<Property> getProperties();

   void setProperties(List<Property> properties);
}

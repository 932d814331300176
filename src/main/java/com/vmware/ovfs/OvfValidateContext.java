/*
 * Read-only view handed to validators: the parsed OVF envelope, the deployment target and any
 * manifest or certificate data.
 */
package com.vmware.ovfs;

import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovfs.activities.state.TargetInfo;

import java.io.Serializable;

/**
 * Context object shared between validators.
 */
public interface OvfValidateContext extends Serializable {

   EnvelopeElement getEnvelope();

   TargetInfo getTargetInfo();

   OvfAuxiliaryData getAuxiliaryData();
}

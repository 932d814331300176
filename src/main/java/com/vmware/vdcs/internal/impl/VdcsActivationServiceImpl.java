/*
 * Binds the inherited ActivationManager behavior to the VdcsActivationServiceProvider interface,
 * without adding members.
 */
package com.vmware.vdcs.internal.impl;

import com.vmware.vdcs.activation.ActivationManager;
import com.vmware.vdcs.activation.VdcsActivationServiceProvider;

public class VdcsActivationServiceImpl extends ActivationManager implements
        VdcsActivationServiceProvider {

}

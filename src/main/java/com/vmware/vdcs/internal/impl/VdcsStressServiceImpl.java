package com.vmware.vdcs.internal.impl;

import com.vmware.vdcs.stress.VdcsStressServiceProvider;
import com.vmware.vsphere.vcde.diagnostics.impl.StressServiceImpl;

/**
 * Stress service implementation for VDCS.
 */
public class VdcsStressServiceImpl extends StressServiceImpl implements
        VdcsStressServiceProvider {

}

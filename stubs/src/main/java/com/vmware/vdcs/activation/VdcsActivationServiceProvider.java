// Stand-in for the vAPI binding provider interface com.vmware.vdcs.activation.VdcsActivationServiceProvider (written from this project's calls).
package com.vmware.vdcs.activation;

public interface VdcsActivationServiceProvider {
}

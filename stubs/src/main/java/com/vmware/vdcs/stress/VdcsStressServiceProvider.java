// Stand-in for the vAPI binding provider interface com.vmware.vdcs.stress.VdcsStressServiceProvider (written from this project's calls).
package com.vmware.vdcs.stress;

public interface VdcsStressServiceProvider {
}

package com.vmware.ovfs.impl;

import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;

/**
 * Helper class to reset the vCenter connection.
 *
 */
public class VCenterResetter {

    /**
     * Borrows a handle, closes it, then borrows a fresh one to force a new login, and closes that
     * as well. Any failure is rethrown as a RuntimeException with a fixed message.
     */
    public static void resetVCenterConnection(final VcVimHandleFactory vcVimHandleFactory) {
        VcVimHandle handle = vcVimHandleFactory.borrow();
        try {
            // Close the current handle.
            handle.close();
            // Acquire a new handle to reset the connection.
            handle = vcVimHandleFactory.borrow();
        } catch(Exception e) {
            throw new RuntimeException("Error logging in to vCenter again");
        } finally {
            // Release the handle.
            handle.close();
        }
    }
}

package com.vmware.ovfs.impl;

import com.vmware.ovf.ost.ContentElement;
import com.vmware.ovf.ost.VirtualSystemCollectionElement;
import com.vmware.ovf.ost.VirtualSystemElement;
import com.vmware.ovfs.VAppTree;
import com.vmware.vcenter.vdcs.VAppModel;
import com.vmware.vcenter.vdcs.VAppTypes;
import com.vmware.vcenter.vdcs.VirtualMachineModel;
import com.vmware.vcenter.vdcs.VirtualMachineSpec;
import com.vmware.vdcs.util.VdcsUtil;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

/**
 * Converts OST ContentElement to VAppTree used by OVF import service.
 */
public class VAppTreeFactory {
    /**
     * The WSDL type names are used to build random MoRef URIs for the temporary ids below.
     */
    private static final String VM_TYPE =
        VdcsUtil.getWsdlName(VirtualMachine.class);
    private static final String VAPP_TYPE =
        VdcsUtil.getWsdlName(VirtualApp.class);

    /**
     * Create VAppTree from OST ContentElement with only hierarchy and no specs
     *
     * @param content
     *            OST ContentElement used to create result
     * @return VAppTree which mirrors the structure of content element
     */
    public static VAppTree createVAppTree(ContentElement content) {
        String ovfId = content.getOvfId();
        // A VirtualSystemElement becomes a leaf VM. Any other element is treated as a
        // VirtualSystemCollectionElement, and a different ContentElement type fails with
        // ClassCastException at the cast.
        if (content instanceof VirtualSystemElement) {
            // Only a temporary ID is set on the VM
            String tempId = IdUtils.toVapiId(IdUtils.getRandomMoRefUri(VM_TYPE));

            VirtualMachineModel vm = new VirtualMachineModel();
            vm.setId(tempId);
            VirtualMachineSpec vmSpec = new VirtualMachineSpec();
            vmSpec.setVm(vm);

            return new VAppTree(vmSpec, ovfId);
        } else {
            VAppModel vApp = new VAppModel();
            // Ids are random per call, so building a tree twice from the same content gives
            // different ids.
            String tempId = IdUtils.toVapiId(IdUtils.getRandomMoRefUri(VAPP_TYPE));
            vApp.setId(tempId);
            VAppTypes.ConfigSpec vAppConfigSpec = new VAppTypes.ConfigSpec();
            vAppConfigSpec.setVApp(vApp);
            VAppTree tree = new VAppTree(vAppConfigSpec, ovfId);
            VirtualSystemCollectionElement vsc =
                (VirtualSystemCollectionElement) content;
            // Children are converted recursively and added in the order the collection returns
            // them.
            for (ContentElement child : vsc.getChildren()) {
                tree.addChild(createVAppTree(child));
            }

            return tree;
        }
    }
}

// Stand-in for the vSphere binding data-object type com.vmware.vim.binding.vim.vm.UsbInfo (written from this project's calls).
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.DataObject;

public interface UsbInfo extends DataObject {
   enum Family { audio, hid, hid_bootable, physical, communication, imaging, printer, storage, hub, smart_card, security, video, wireless, bluetooth, wusb, pda, vendor_specific, other, unknownFamily }
   enum Speed { low, full, high, superSpeed, unknownSpeed }
}

// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.OvfInfo (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.StructBase;
import com.vmware.vapi.std.LocalizableMessage;
import java.util.List;

public class OvfInfo extends StructBase {
   public void setMessages(List<LocalizableMessage> messages) { _set("messages", messages); }
}

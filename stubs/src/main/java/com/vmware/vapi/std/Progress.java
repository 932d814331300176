// Stand-in for the vAPI std structure com.vmware.vapi.std.Progress (written from this project's calls).
package com.vmware.vapi.std;

import com.vmware.vapi.bindings.StructBase;

public class Progress extends StructBase {
}

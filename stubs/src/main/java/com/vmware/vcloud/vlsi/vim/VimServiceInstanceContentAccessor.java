// Stand-in for the VLSI type com.vmware.vcloud.vlsi.vim.VimServiceInstanceContentAccessor (written from this project's calls).
package com.vmware.vcloud.vlsi.vim;

import com.vmware.vim.vmomi.client.Client;

/** Access to one vCenter's managed objects: its vmomi client connection. */
public interface VimServiceInstanceContentAccessor {
   Client getClient();
}

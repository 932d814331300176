// Stand-in for the vmomi client type com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl (written from this project's calls).
package com.vmware.vim.vmomi.client.common.impl;

import com.vmware.vim.vmomi.core.impl.BlockingFuture;

public class ClientFutureImpl<T> extends BlockingFuture<T> {
}

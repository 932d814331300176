// Stand-in for the vmomi client type com.vmware.vim.vmomi.core.Future (written from this project's calls).
package com.vmware.vim.vmomi.core;

/** The result slot of an asynchronous call: the stub completes it, the caller waits on it. */
public interface Future<T> extends java.util.concurrent.Future<T> {

   void set(T result);

   void setException(Exception fault);
}

// Stand-in for the vAPI server type com.vmware.vapi.bindings.server.AsyncContext (written from this project's calls).
package com.vmware.vapi.bindings.server;

public abstract class AsyncContext<T> {
   public abstract void setResult(T result);

   public abstract void setError(RuntimeException error);
}

// Stand-in for a vmomi server endpoint: stubs whose calls it answers, synchronously or through a trailing future.
package com.vmware.vcenter.stub;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

abstract class Endpoint implements Client {

   /** Runs the asynchronous forms of the calls, one at a time and in order, like one server connection. */
   private final ExecutorService calls;
   /** Completes the futures of the asynchronous calls, so that what the caller chains on them never holds up the calls. */
   private final ExecutorService completions;

   Endpoint(String name) {
      calls = Executors.newSingleThreadExecutor(r -> daemon(r, name + "-calls"));
      completions = Executors.newCachedThreadPool(r -> daemon(r, name + "-results"));
   }

   private static Thread daemon(Runnable r, String name) {
      Thread t = new Thread(r, name);
      t.setDaemon(true);
      return t;
   }

   /** The WSDL type of the object behind a reference; null if there is no such object. */
   abstract String typeOf(ManagedObjectReference ref);

   /** One call of a managed-object method, answered as the server would; faults are thrown. */
   abstract Object call(ManagedObjectReference ref, String method, Object[] args);

   /**
    * A stub of a managed object. It implements the asked interface and, when the object is of a
    * subtype (a vApp asked for as a resource pool), the interface of that subtype instead.
    */
   @Override
   public <T> T createStub(Class<T> type, ManagedObjectReference ref) {
      ManagedObjectReference stubRef = new ManagedObjectReference(ref.getType(), ref.getValue());
      String actualType = typeOf(stubRef);
      VmodlType actual = actualType == null ? null : VmodlTypeMap.Factory.getTypeMap().getVmodlType(actualType);
      Class<?> iface = actual != null && type.isAssignableFrom(actual.getTypeClass()) ? actual.getTypeClass() : type;
      return type.cast(Proxy.newProxyInstance(Endpoint.class.getClassLoader(), new Class<?>[] { iface },
            (proxy, method, args) -> invoke(stubRef, method, args == null ? new Object[0] : args)));
   }

   private Object invoke(ManagedObjectReference ref, Method method, Object[] args) {
      switch (method.getName()) {
         case "_getRef":
            return ref;
         case "toString":
            return "stub " + ref;
         case "hashCode":
            return ref.hashCode();
         case "equals":
            return args[0] instanceof ManagedObject && ref.equals(((ManagedObject) args[0])._getRef());
         default:
      }
      Class<?>[] params = method.getParameterTypes();
      if (params.length > 0 && Future.class.isAssignableFrom(params[params.length - 1])) {
         @SuppressWarnings("unchecked")
         Future<Object> future = (Future<Object>) args[args.length - 1];
         callAsync(() -> call(ref, method.getName(), Arrays.copyOf(args, args.length - 1)), future);
         return null;
      }
      return call(ref, method.getName(), args);
   }

   /** Runs a call in the background and completes the future with its result or fault. */
   void callAsync(java.util.function.Supplier<Object> call, Future<Object> future) {
      calls.execute(() -> {
         try {
            Object result = call.get();
            completions.execute(() -> future.set(result));
         } catch (RuntimeException e) {
            completions.execute(() -> future.setException(e));
         }
      });
   }

   void close() {
      calls.shutdownNow();
      completions.shutdownNow();
   }
}

// Stand-in for com.vmware.vsphere.vcde.vspheremgmt.vim.VimActivityAdapter (written from this project's calls).
package com.vmware.vsphere.vcde.vspheremgmt.vim;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;

/**
 * Binds asynchronous vCenter calls to the phases of an activity. A stub from createStub registers
 * every NamedFuture passed to it with the activity under the future's name, so the next phase
 * waits for it; a stub from getResultStub answers any call with the result of the future of that
 * name (the call's arguments are not used) and throws its failure unwrapped.
 */
public class VimActivityAdapter {

   private final SimpleActivity<?> activity;

   public VimActivityAdapter(SimpleActivity<?> activity) {
      this.activity = activity;
   }

   public <T> T createStub(Class<T> type, ManagedObjectReference ref, VcVimHandle handle) {
      Object stub = handle.getManagedObject(type, ref);
      Set<Class<?>> interfaces = new LinkedHashSet<>();
      interfaces.add(type);
      for (Class<?> i : stub.getClass().getInterfaces()) {
         if (type.isAssignableFrom(i)) {
            interfaces.add(i); // e.g. VirtualApp for a ResourcePool stub of a vApp
         }
      }
      return type.cast(Proxy.newProxyInstance(type.getClassLoader(),
            interfaces.toArray(new Class<?>[0]), (proxy, method, args) -> {
               if (args != null && args.length > 0 && args[args.length - 1] instanceof NamedFuture) {
                  NamedFuture<?> future = (NamedFuture<?>) args[args.length - 1];
                  activity.registerFuture(future.getName(), future);
               }
               try {
                  return method.invoke(stub, args);
               } catch (InvocationTargetException e) {
                  throw e.getCause();
               }
            }));
   }

   public <T> T getResultStub(Class<T> type, String futureName) {
      return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
            (proxy, method, args) -> {
               if (method.getDeclaringClass() == Object.class) {
                  return objectMethod(proxy, method, args, futureName);
               }
               return activity.getUncheckedFutureResult(futureName);
            }));
   }

   private static Object objectMethod(Object proxy, Method method, Object[] args, String futureName) {
      switch (method.getName()) {
      case "equals":
         return proxy == args[0];
      case "hashCode":
         return System.identityHashCode(proxy);
      default:
         return "result stub of " + futureName;
      }
   }
}

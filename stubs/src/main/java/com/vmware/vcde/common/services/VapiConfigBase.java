// Stand-in for the vCDE base of vAPI client configurations com.vmware.vcde.common.services.VapiConfigBase (written from this project's calls).
package com.vmware.vcde.common.services;

import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the vAPI client services of other web apps. The client of an interface is the in-memory
 * service registered for it (registerService); an interface without one gets a client whose calls
 * fail with ServiceUnavailable (through the call's AsyncCallbackFuture when it has one).
 */
public class VapiConfigBase {

   private static final Logger logger = LoggerHelper.getLogger(VapiConfigBase.class);

   private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

   private final String clientPool;

   public VapiConfigBase(int threadPoolSize, int keepAliveSeconds, int queueSize, String threadPrefix) {
      this.clientPool = threadPrefix + " (" + threadPoolSize + " threads, keep-alive " + keepAliveSeconds
            + " s, queue " + queueSize + ")";
   }

   /** Makes the service the client of the interface for every web app. */
   public static <T> void registerService(Class<T> type, T service) {
      SERVICES.put(type, service);
   }

   public void initStub(String webAppName, Class<?> type) {
      logger.debug("vAPI client {0} of web app {1}: {2}, pool {3}", type.getName(), webAppName,
            SERVICES.containsKey(type) ? "in-memory service" : "unavailable", clientPool);
   }

   public <T> T createStub(String webAppName, Class<T> type) {
      Object service = SERVICES.get(type);
      if (service != null) {
         // a client of just this interface, as vAPI client stubs are (one service may serve several)
         return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
               (proxy, method, args) -> {
                  try {
                     return method.invoke(service, args);
                  } catch (InvocationTargetException e) {
                     throw e.getCause();
                  }
               }));
      }
      return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
            (proxy, method, args) -> {
               switch (method.getName()) {
               case "toString":
                  return "unavailable vAPI client " + type.getName() + " of " + webAppName;
               case "hashCode":
                  return System.identityHashCode(proxy);
               case "equals":
                  return proxy == args[0];
               default:
                  break;
               }
               ServiceUnavailable error = VapiErrorBuilder.build(ServiceUnavailable.class, new LocalizableMessage(
                     type.getName() + "." + method.getName(),
                     "No vAPI service " + type.getName() + " in web app " + webAppName,
                     Arrays.asList(type.getName(), webAppName)));
               if (args != null && args.length > 0 && args[args.length - 1] instanceof AsyncCallbackFuture) {
                  ((AsyncCallbackFuture<?>) args[args.length - 1]).onError(error);
                  return null;
               }
               throw error;
            }));
   }
}

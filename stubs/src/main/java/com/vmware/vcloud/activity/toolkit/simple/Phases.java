// Stand-in for the activity toolkit type com.vmware.vcloud.activity.toolkit.simple.Phases (written from this project's calls).
package com.vmware.vcloud.activity.toolkit.simple;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.cglib.proxy.Callback;
import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.Factory;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.cglib.proxy.NoOp;
import org.springframework.objenesis.ObjenesisStd;

/**
 * Makes the phase proxy of an activity class: a subclass, defined in the class's own package (so
 * package-private phase methods are overridden too), whose methods returning {@link Phase} only
 * record the call and return it. The proxy is made without running constructors.
 */
public final class Phases {

   private static final Map<Class<?>, Object> PROXIES = new ConcurrentHashMap<>();
   private static final ObjenesisStd OBJENESIS = new ObjenesisStd();
   private static final MethodInterceptor RECORDER =
         (proxy, method, args, methodProxy) -> new Phase(method, args.clone(), 0);

   private Phases() {
   }

   public static <T> T of(Class<T> type) {
      Object proxy = PROXIES.get(type);
      if (proxy == null) {
         proxy = create(type);
         Object other = PROXIES.putIfAbsent(type, proxy);
         if (other != null) {
            proxy = other;
         }
      }
      return type.cast(proxy);
   }

   private static Object create(Class<?> type) {
      Enhancer enhancer = new Enhancer();
      enhancer.setSuperclass(type);
      enhancer.setClassLoader(type.getClassLoader());
      enhancer.setUseFactory(true);
      enhancer.setCallbackFilter(method -> method.getReturnType() == Phase.class ? 0 : 1);
      enhancer.setCallbackTypes(new Class<?>[] { MethodInterceptor.class, NoOp.class });
      Class<?> proxyClass = enhancer.createClass();
      Factory proxy = (Factory) OBJENESIS.newInstance(proxyClass);
      proxy.setCallbacks(new Callback[] { RECORDER, NoOp.INSTANCE });
      return proxy;
   }
}

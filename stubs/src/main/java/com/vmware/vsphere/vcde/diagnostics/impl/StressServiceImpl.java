// Stand-in for the vCDE stress-test service com.vmware.vsphere.vcde.diagnostics.impl.StressServiceImpl (written from this project's calls).
package com.vmware.vsphere.vcde.diagnostics.impl;

import com.vmware.vsphere.vcde.diagnostics.StressService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** In-memory stress settings and actions; set() and run() are what a test (or the host) calls. */
public class StressServiceImpl implements StressService {

   private final Map<String, Class<?>> types = new ConcurrentHashMap<>();
   private final Map<String, Object> values = new ConcurrentHashMap<>();
   private final Map<String, RunListener> listeners = new ConcurrentHashMap<>();

   @Override
   public Object get(String key) {
      if (!types.containsKey(key)) {
         throw new IllegalArgumentException("Unknown stress setting " + key);
      }
      return values.get(key);
   }

   @Override
   public void registerSetting(String key, Object defaultValue, Class<?> type) {
      types.put(key, type);
      if (defaultValue != null) {
         values.put(key, type.cast(defaultValue));
      }
   }

   @Override
   public void registerListener(String key, RunListener listener) {
      listeners.put(key, listener);
   }

   /** Sets a registered setting from its text (Boolean, Integer, Long or String settings). */
   public void set(String key, String value) {
      Class<?> type = types.get(key);
      if (type == null) {
         throw new IllegalArgumentException("Unknown stress setting " + key);
      }
      Object typed;
      if (type == Boolean.class) {
         typed = Boolean.valueOf(value);
      } else if (type == Integer.class) {
         typed = Integer.valueOf(value);
      } else if (type == Long.class) {
         typed = Long.valueOf(value);
      } else {
         typed = type.cast(value);
      }
      values.put(key, typed);
   }

   /** Runs the action registered under the key. */
   public void run(String key, Map<String, String> arguments) {
      RunListener listener = listeners.get(key);
      if (listener == null) {
         throw new IllegalArgumentException("Unknown stress action " + key);
      }
      listener.run(key, arguments);
   }
}

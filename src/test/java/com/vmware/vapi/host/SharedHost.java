package com.vmware.vapi.host;

import org.json.JSONObject;

/** One host for all the tests of a run: its context starts once. */
public final class SharedHost {
   private static VapiHost host;

   private SharedHost() {
   }

   /**
    * synchronized so only one host is created even under parallel tests. The hook closes it when
    * the JVM exits.
    */
   public static synchronized VapiHost get() {
      if (host == null) {
         host = new VapiHost();
         Runtime.getRuntime().addShutdownHook(new Thread(host::close));
      }
      return host;
   }

   /** Runs a command line on the shared host and gives its JSON answer. */
   public static JSONObject run(String line) {
      return new JSONObject(get().run(line));
   }
}

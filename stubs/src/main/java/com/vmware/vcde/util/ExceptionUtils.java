// Stand-in for the vCDE utility com.vmware.vcde.util.ExceptionUtils (written from this project's calls).
package com.vmware.vcde.util;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutionException;

public final class ExceptionUtils {

   private ExceptionUtils() {
   }

   /** The failure inside the ExecutionException (and InvocationTargetException) wrappers. */
   public static Throwable unwrap(ExecutionException e) {
      Throwable t = e;
      while ((t instanceof ExecutionException || t instanceof InvocationTargetException) && t.getCause() != null) {
         t = t.getCause();
      }
      return t;
   }
}

// Stand-in for the vCDE logger com.vmware.vsphere.vcde.logging.Logger (written from this project's calls).
package com.vmware.vsphere.vcde.logging;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.logging.Level;

public class Logger {

   private final java.util.logging.Logger delegate;

   public Logger(String name) {
      this.delegate = java.util.logging.Logger.getLogger(name);
   }

   public boolean isTraceEnabled() {
      return delegate.isLoggable(Level.FINEST);
   }

   public boolean isDebugEnabled() {
      return delegate.isLoggable(Level.FINE);
   }

   public void trace(String msg, Object... args) {
      log(Level.FINEST, null, msg, args);
   }

   public void trace(Throwable t, String msg, Object... args) {
      log(Level.FINEST, t, msg, args);
   }

   public void debug(String msg, Object... args) {
      log(Level.FINE, null, msg, args);
   }

   public void debug(Throwable t, String msg, Object... args) {
      log(Level.FINE, t, msg, args);
   }

   public void info(String msg, Object... args) {
      log(Level.INFO, null, msg, args);
   }

   public void info(Throwable t, String msg, Object... args) {
      log(Level.INFO, t, msg, args);
   }

   public void warn(String msg, Object... args) {
      log(Level.WARNING, null, msg, args);
   }

   public void warn(Throwable t, String msg, Object... args) {
      log(Level.WARNING, t, msg, args);
   }

   public void error(String msg, Object... args) {
      log(Level.SEVERE, null, msg, args);
   }

   public void error(Throwable t, String msg, Object... args) {
      log(Level.SEVERE, t, msg, args);
   }

   private void log(Level level, Throwable t, String msg, Object... args) {
      if (!delegate.isLoggable(level)) {
         return;
      }
      delegate.logp(level, delegate.getName(), "", format(msg, args), t);
   }

   static String format(String msg, Object... args) {
      if (msg == null || args == null || args.length == 0) {
         return msg;
      }
      try {
         // an apostrophe inside a word (can't, it's) is text, not a MessageFormat quote
         return MessageFormat.format(msg.replaceAll("(?<=\\p{L})'(?=\\p{L})", "''"), args);
      } catch (IllegalArgumentException e) {
         return msg + " " + Arrays.toString(args);
      }
   }
}

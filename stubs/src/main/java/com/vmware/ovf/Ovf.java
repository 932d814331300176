// Stand-in for the OVF library's com.vmware.ovf.Ovf version context (written from this project's calls).
package com.vmware.ovf;

import javax.xml.namespace.QName;

import com.vmware.ovf.impl.XNode;

public abstract class Ovf {
   private static final ThreadLocal<Ovf> CONTEXT = new ThreadLocal<>();

   public abstract String getNamespace();

   public static Ovf getContext() {
      return CONTEXT.get();
   }

   public static void clearContext() {
      CONTEXT.remove();
   }

   public void setupContext() {
      CONTEXT.set(this);
   }

   /** The OVF namespace the builders use: that of the context, OVF 1 by default. */
   public static String ns() {
      Ovf o = CONTEXT.get();
      return o == null ? XNode.OVF1 : o.getNamespace();
   }

   public static final class Ovf1 extends Ovf {
      private static final Ovf1 INSTANCE = new Ovf1();
      public static final QName INFO = new QName(XNode.OVF1, "Info");

      public static Ovf1 getInstance() {
         return INSTANCE;
      }

      @Override
      public String getNamespace() {
         return XNode.OVF1;
      }
   }

   public static final class Ovf2 extends Ovf {
      private static final Ovf2 INSTANCE = new Ovf2();

      public static Ovf2 getInstance() {
         return INSTANCE;
      }

      @Override
      public String getNamespace() {
         return XNode.OVF2;
      }
   }
}

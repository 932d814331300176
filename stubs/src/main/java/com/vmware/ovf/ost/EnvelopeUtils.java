// Stand-in for the OVF library's com.vmware.ovf.ost.EnvelopeUtils (written from this project's calls).
package com.vmware.ovf.ost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import com.vmware.ovf.handler.ovf11.DeploymentOptionSectionElement;

public final class EnvelopeUtils {
   private EnvelopeUtils() {
   }

   /** The first section of the type directly on the node, else null. */
   public static <T> T getSection(NodeElement node, Class<T> type) {
      for (SectionElement s : node.getSections()) {
         if (type.isInstance(s)) {
            return type.cast(s);
         }
      }
      return null;
   }

   public static <T> List<T> getSections(NodeElement node, Class<T> type, boolean recurse) {
      List<T> l = new ArrayList<>();
      collect(node, type, recurse, l);
      return l;
   }

   private static <T> void collect(NodeElement node, Class<T> type, boolean recurse, List<T> l) {
      for (SectionElement s : node.getSections()) {
         if (type.isInstance(s)) {
            l.add(type.cast(s));
         }
      }
      if (!recurse) {
         return;
      }
      if (node instanceof EnvelopeElement) {
         ContentElement c = ((EnvelopeElement) node).getContent();
         if (c != null) {
            collect(c, type, true, l);
         }
      } else if (node instanceof ContentElement) {
         for (ContentElement c : ((ContentElement) node).getChildContent()) {
            collect(c, type, true, l);
         }
      }
   }

   public static boolean hasSection(EnvelopeElement envelope, Class<?> type, boolean recurse) {
      return !getSections(envelope, type, recurse).isEmpty();
   }

   public static Collection<VirtualSystemElement> getVirtualSystemElements(EnvelopeElement envelope) {
      List<VirtualSystemElement> l = new ArrayList<>();
      for (Pair<String, ContentElement> p : envelope) {
         if (p.getValue() instanceof VirtualSystemElement) {
            l.add((VirtualSystemElement) p.getValue());
         }
      }
      return l;
   }

   public static Collection<VirtualSystemCollectionElement> getVirtualSystemCollectionElements(EnvelopeElement envelope) {
      List<VirtualSystemCollectionElement> l = new ArrayList<>();
      for (Pair<String, ContentElement> p : envelope) {
         if (p.getValue() instanceof VirtualSystemCollectionElement) {
            l.add((VirtualSystemCollectionElement) p.getValue());
         }
      }
      return l;
   }

   /** The deployment option ids, or [""] without a DeploymentOptionSection. */
   public static Collection<String> getConfigurations(EnvelopeElement envelope) {
      Collection<String> ids = new LinkedHashSet<>();
      DeploymentOptionSectionElement d = getSection(envelope, DeploymentOptionSectionElement.class);
      if (d != null) {
         for (DeploymentOptionSectionElement.ConfigurationElement c : d.getConfigurations()) {
            ids.add(c.getId());
         }
      }
      if (ids.isEmpty()) {
         ids.add("");
      }
      return ids;
   }
}

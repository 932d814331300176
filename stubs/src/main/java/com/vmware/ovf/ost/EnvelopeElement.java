// Stand-in for the OVF library's com.vmware.ovf.ost.EnvelopeElement (written from this project's calls).
package com.vmware.ovf.ost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import com.vmware.ovf.OvfException;
import com.vmware.ovf.impl.XNode;

public class EnvelopeElement extends NodeElement implements Iterable<Pair<String, ContentElement>> {
   private static final long serialVersionUID = 1L;

   private References references;
   private ContentElement content;
   private final List<StringsElement> strings = new ArrayList<>();

   public EnvelopeElement(XNode node) {
      super(node);
   }

   public References getReferences() {
      return references;
   }

   public void setReferences(References references) {
      this.references = references;
   }

   public ContentElement getContent() {
      return content;
   }

   public void setContent(ContentElement content) {
      this.content = content;
   }

   public List<StringsElement> getStrings() {
      return strings;
   }

   /** The first section of the type, on the envelope or anywhere in the content tree. */
   public <T> T findSection(Class<T> type) {
      List<T> l = EnvelopeUtils.getSections(this, type, true);
      return l.isEmpty() ? null : l.get(0);
   }

   @Override
   public Iterator<Pair<String, ContentElement>> iterator() {
      if (content == null) {
         return Collections.<Pair<String, ContentElement>>emptyList().iterator();
      }
      return content.iterator();
   }

   private static final List<String> FIRST = List.of("DiskSection", "NetworkSection", "DeploymentOptionSection");

   /** Writes the envelope in OVF order: References, sections, content, Strings. */
   public XNode toNode() {
      XNode n = new XNode(node.name);
      n.attrs.putAll(node.attrs);
      if (references != null) {
         n.add(references.getNode());
      }
      List<SectionElement> ordered = new ArrayList<>();
      for (String first : FIRST) {
         for (SectionElement s : sections) {
            if (s.getNode().local().equals(first)) {
               ordered.add(s);
            }
         }
      }
      for (SectionElement s : sections) {
         if (!ordered.contains(s)) {
            ordered.add(s);
         }
      }
      for (SectionElement s : ordered) {
         n.add(s.getNode());
      }
      if (content != null) {
         n.add(content.toNode());
      }
      for (StringsElement s : strings) {
         n.add(s.getNode());
      }
      return n;
   }

   public static Builder builder() {
      return new Builder();
   }

   public static class Builder extends Element.Builder {
      private References references;
      private ContentElement content;
      private final List<SectionElement> sections = new ArrayList<>();
      private final List<StringsElement> strings = new ArrayList<>();

      public Builder references(References references) {
         this.references = references;
         return this;
      }

      public Builder content(ContentElement content) {
         this.content = content;
         return this;
      }

      public Builder section(SectionElement section) {
         sections.add(section);
         return this;
      }

      public Builder strings(StringsElement s) {
         strings.add(s);
         return this;
      }

      public EnvelopeElement build() {
         XNode n = XNode.ovf("Envelope");
         n.attrs.putAll(attributes);
         EnvelopeElement e = new EnvelopeElement(n);
         e.references = references != null ? references : new References(XNode.ovf("References"));
         e.content = content;
         e.sections.addAll(sections);
         e.strings.addAll(strings);
         return e;
      }
   }

   public static class References extends Element {
      private static final long serialVersionUID = 1L;

      public References(XNode node) {
         super(node);
      }

      public Collection<FileElement> getFiles() {
         List<FileElement> l = new ArrayList<>();
         for (XNode f : node.kids("File")) {
            l.add(new FileElement(f));
         }
         return l;
      }

      public FileElement getFile(String id) {
         for (XNode f : node.kids("File")) {
            if (id != null && id.equals(f.attr("id"))) {
               return new FileElement(f);
            }
         }
         return null;
      }

      public void addFile(FileElement file) {
         node.add(file.getNode());
      }

      public static Builder builder() {
         return new Builder();
      }

      public static class Builder {
         public References build() throws OvfException {
            return new References(XNode.ovf("References"));
         }
      }

      public static class FileElement extends Element {
         private static final long serialVersionUID = 1L;

         public FileElement(XNode node) {
            super(node);
         }

         public FileElement(String id, String href, long size) {
            super(XNode.ovf("File"));
            node.set("href", href).set("id", id);
            if (size >= 0) {
               node.set("size", size);
            }
         }

         public String getId() {
            return node.attr("id");
         }

         public String getHref() {
            return node.attr("href");
         }

         public long getSize() {
            return XNode.num(node.attr("size"), -1);
         }

         public long getChunkSize() {
            return XNode.num(node.attr("chunkSize"), -1);
         }

         public boolean gzipCompression() {
            return "gzip".equalsIgnoreCase(node.attr("compression"));
         }
      }
   }
}

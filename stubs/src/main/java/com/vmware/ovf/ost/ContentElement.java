// Stand-in for the OVF library's com.vmware.ovf.ost.ContentElement (VirtualSystem or collection).
package com.vmware.ovf.ost;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

import com.vmware.ovf.OvfError;
import com.vmware.ovf.OvfException;
import com.vmware.ovf.OvfIssue;
import com.vmware.ovf.OvfMessage;
import com.vmware.ovf.impl.XNode;
import com.vmware.ovf.util.StringUtil;

public abstract class ContentElement extends NodeElement implements Iterable<Pair<String, ContentElement>> {
   private static final long serialVersionUID = 1L;

   protected MsgElement info;
   protected MsgElement name;

   protected ContentElement(XNode node, MsgElement info, MsgElement name) {
      super(node);
      this.info = info;
      this.name = name;
   }

   public String getOvfId() {
      return node.attr("id");
   }

   public MsgElement getInfo() {
      return info;
   }

   public MsgElement getName() {
      if (name == null) {
         name = new MsgElement(XNode.ovf("Name", ""));
      }
      return name;
   }

   public void setName(String text) {
      name = new MsgElement(XNode.ovf("Name", text));
   }

   @Override
   public Map<QName, String> getAnyAttributes() {
      Map<QName, String> m = super.getAnyAttributes();
      m.keySet().removeIf(q -> q.getLocalPart().equals("id") && XNode.isOvfNs(q.getNamespaceURI()));
      return m;
   }

   /** The child content; empty for a VirtualSystem. */
   public Collection<ContentElement> getChildContent() {
      return Collections.emptyList();
   }

   /** Iterates this node and its descendants (breadth first) as (path, content). */
   @Override
   public Iterator<Pair<String, ContentElement>> iterator() {
      List<Pair<String, ContentElement>> all = new ArrayList<>();
      Deque<Pair<String, ContentElement>> queue = new ArrayDeque<>();
      queue.add(new ImmutablePair<>("/" + StringUtil.normalizeEntityName(getOvfId()), this));
      while (!queue.isEmpty()) {
         Pair<String, ContentElement> p = queue.removeFirst();
         all.add(p);
         for (ContentElement c : p.getValue().getChildContent()) {
            queue.addLast(new ImmutablePair<>(p.getKey() + "/" + StringUtil.normalizeEntityName(c.getOvfId()), c));
         }
      }
      return all.iterator();
   }

   /** Writes this content (Info, Name, sections, children) as a fresh XML node. */
   public XNode toNode() {
      XNode n = new XNode(node.name);
      n.attrs.putAll(node.attrs);
      if (info != null) {
         n.add(rename(info.getNode(), "Info"));
      }
      if (name != null && name.getTagValue() != null && !name.getTagValue().isEmpty()) {
         n.add(rename(name.getNode(), "Name"));
      }
      for (SectionElement s : sections) {
         n.add(s.getNode());
      }
      for (ContentElement c : getChildContent()) {
         n.add(c.toNode());
      }
      return n;
   }

   static XNode rename(XNode msg, String local) {
      if (msg.local().equals(local) && XNode.isOvfNs(msg.name.getNamespaceURI())) {
         return msg;
      }
      XNode c = XNode.ovf(local, msg.text);
      c.attrs.putAll(msg.attrs);
      return c;
   }

   /** The shared part of the VirtualSystem and VirtualSystemCollection builders. */
   @SuppressWarnings("unchecked")
   public abstract static class ContentBuilder<B extends ContentBuilder<B>> extends Element.Builder {
      protected String id;
      protected MsgElement info;
      protected String name;
      protected final List<SectionElement> sections = new ArrayList<>();

      public B id(String id) {
         this.id = id;
         return (B) this;
      }

      public B info(MsgElement info) {
         this.info = info;
         return (B) this;
      }

      public B name(String name) {
         this.name = name;
         return (B) this;
      }

      public B section(SectionElement section) {
         sections.add(section);
         return (B) this;
      }

      protected XNode newNode(String local) throws OvfException {
         if (id == null || id.isEmpty()) {
            throw new OvfException(new OvfIssue(OvfError.VALIDATION_ERROR, OvfMessage.ATTRIBUTE_MISSING, "id", local));
         }
         XNode n = XNode.ovf(local);
         n.set("id", id);
         n.attrs.putAll(attributes);
         return n;
      }

      protected <C extends ContentElement> C fill(C c) {
         c.sections.addAll(sections);
         if (name != null) {
            c.setName(name);
         }
         return c;
      }
   }
}

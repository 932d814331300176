// Stand-in for the OVF library's com.vmware.ovf.OvfParser: reads and writes OVF descriptors with StAX.
package com.vmware.ovf;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.xml.stream.XMLStreamException;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang3.tuple.Pair;

import com.vmware.ovf.handler.OvfSectionHandler;
import com.vmware.ovf.handler.ovf11.AnnotationSectionElement;
import com.vmware.ovf.handler.ovf11.DeploymentOptionSectionElement;
import com.vmware.ovf.handler.ovf11.DiskSectionElement;
import com.vmware.ovf.handler.ovf11.EulaSectionElement;
import com.vmware.ovf.handler.ovf11.InstallSectionElement;
import com.vmware.ovf.handler.ovf11.NetworkSectionElement;
import com.vmware.ovf.handler.ovf11.OperatingSystemSectionElement;
import com.vmware.ovf.handler.ovf11.ProductSectionElement;
import com.vmware.ovf.handler.ovf11.StartupSectionElement;
import com.vmware.ovf.handler.ovf11.VirtualHardwareSectionElement;
import com.vmware.ovf.handler.ovf20.ScaleOutSectionElement;
import com.vmware.ovf.handler.rasd.ItemElement;
import com.vmware.ovf.handler.vmw.BootOrderSectionElement;
import com.vmware.ovf.handler.vmw.CpuCompatibilitySectionElement;
import com.vmware.ovf.handler.vmw.IpAssignmentSectionElement;
import com.vmware.ovf.handler.vmw.StorageGroupSectionElement;
import com.vmware.ovf.handler.vmw.StorageSectionElement;
import com.vmware.ovf.handler.vmw.VServiceDependencySectionElement;
import com.vmware.ovf.impl.XNode;
import com.vmware.ovf.ost.ContentElement;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovf.ost.EnvelopeUtils;
import com.vmware.ovf.ost.MsgElement;
import com.vmware.ovf.ost.SectionElement;
import com.vmware.ovf.ost.StringsElement;
import com.vmware.ovf.ost.UnhandledSectionElement;
import com.vmware.ovf.ost.VirtualSystemCollectionElement;
import com.vmware.ovf.ost.VirtualSystemElement;

public class OvfParser {
   private static final Map<String, Function<XNode, SectionElement>> OVF_SECTIONS = new HashMap<>();
   private static final Map<String, Function<XNode, SectionElement>> VMW_SECTIONS = new HashMap<>();
   static {
      OVF_SECTIONS.put("AnnotationSection", AnnotationSectionElement::new);
      OVF_SECTIONS.put("DeploymentOptionSection", DeploymentOptionSectionElement::new);
      OVF_SECTIONS.put("DiskSection", DiskSectionElement::new);
      OVF_SECTIONS.put("EulaSection", EulaSectionElement::new);
      OVF_SECTIONS.put("InstallSection", InstallSectionElement::new);
      OVF_SECTIONS.put("NetworkSection", NetworkSectionElement::new);
      OVF_SECTIONS.put("OperatingSystemSection", OperatingSystemSectionElement::new);
      OVF_SECTIONS.put("ProductSection", ProductSectionElement::new);
      OVF_SECTIONS.put("StartupSection", StartupSectionElement::new);
      OVF_SECTIONS.put("VirtualHardwareSection", VirtualHardwareSectionElement::new);
      OVF_SECTIONS.put("ScaleOutSection", ScaleOutSectionElement::new);
      VMW_SECTIONS.put("BootOrderSection", BootOrderSectionElement::new);
      VMW_SECTIONS.put("CpuCompatibilitySection", CpuCompatibilitySectionElement::new);
      VMW_SECTIONS.put("IpAssignmentSection", IpAssignmentSectionElement::new);
      VMW_SECTIONS.put("StorageGroupSection", StorageGroupSectionElement::new);
      VMW_SECTIONS.put("StorageSection", StorageSectionElement::new);
      VMW_SECTIONS.put("VServiceDependencySection", VServiceDependencySectionElement::new);
   }

   private final boolean lax;
   private final boolean unhandledSectionLax;
   private MsgBundle messageBundle;

   OvfParser(boolean lax, boolean unhandledSectionLax) {
      this.lax = lax;
      this.unhandledSectionLax = unhandledSectionLax;
   }

   public void setMessageBundle(MsgBundle messageBundle) {
      this.messageBundle = messageBundle;
   }

   public OvfResult<EnvelopeElement> parse(Source source) {
      return parse(source, null);
   }

   /** Parses a descriptor; the section handler list is accepted and the built-in registry used. */
   public OvfResult<EnvelopeElement> parse(Source source, List<OvfSectionHandler> handlers) {
      OvfResult<EnvelopeElement> result = new OvfResult<>();
      XNode root = read(source, result);
      if (root == null) {
         return result;
      }
      if (!root.local().equals("Envelope") || !XNode.isOvfNs(root.name.getNamespaceURI())) {
         result.addError(issue(OvfMessage.ELEMENT_MISSING, root, "Envelope"));
         return result;
      }
      if (messageBundle != null) {
         localize(root, messageBundle.getMessages());
      }
      new Reading(result).envelope(root);
      return result;
   }

   /** Reads one section (an unknown one is kept as XML). */
   public OvfResult<UnhandledSectionElement> parseFragment(Source source, String nsUri) {
      OvfResult<UnhandledSectionElement> result = new OvfResult<>();
      XNode n = read(source, result);
      if (n != null) {
         result.setResult(new UnhandledSectionElement(n));
      }
      return result;
   }

   public OvfResult<String> generate(EnvelopeElement envelope, List<OvfSectionHandler> handlers) {
      OvfResult<String> result = new OvfResult<>();
      try {
         XNode root = envelope.toNode();
         result.setResult(XNode.write(root, root.name.getNamespaceURI(), true));
      } catch (RuntimeException e) {
         result.addError(new OvfIssue(e, OvfError.INTERNAL_ERROR, OvfMessage.INTERNAL_ERROR));
      }
      return result;
   }

   public OvfResult<String> generateFragment(UnhandledSectionElement section, String nsUri) {
      OvfResult<String> result = new OvfResult<>();
      result.setResult(XNode.write(section.getNode(), nsUri, false));
      return result;
   }

   private XNode read(Source source, OvfResult<?> result) {
      String systemId = source.getSystemId();
      try {
         StreamSource ss = (StreamSource) source;
         Reader reader = ss.getReader() != null ? ss.getReader()
               : new InputStreamReader(ss.getInputStream(), StandardCharsets.UTF_8);
         return XNode.read(reader, systemId);
      } catch (XMLStreamException e) {
         OvfIssue issue = new OvfIssue(OvfError.PARSE_ERROR, OvfMessage.XML_ERROR, e.getMessage());
         result.addError(e.getLocation() == null ? issue
               : issue.at(new XNode.Loc(systemId, e.getLocation().getLineNumber(), e.getLocation().getColumnNumber())));
         return null;
      }
   }

   private static void localize(XNode n, Map<String, String> messages) {
      String id = n.attr("msgid");
      if (id != null && messages.containsKey(id)) {
         n.localized = messages.get(id);
      }
      for (XNode c : n.children) {
         localize(c, messages);
      }
   }

   private static OvfIssue issue(OvfMessage message, XNode at, Object... args) {
      return new OvfIssue(OvfError.VALIDATION_ERROR, message, args).at(at.location());
   }

   /** One parse: builds the OST and validates it. */
   private class Reading {
      private final OvfResult<EnvelopeElement> result;

      Reading(OvfResult<EnvelopeElement> result) {
         this.result = result;
      }

      private void problem(OvfMessage message, XNode at, Object... args) {
         if (lax) {
            result.addWarning(issue(message, at, args));
         } else {
            result.addError(issue(message, at, args));
         }
      }

      void envelope(XNode root) {
         EnvelopeElement env = new EnvelopeElement(root);
         for (XNode c : root.children) {
            switch (c.local()) {
               case "References":
                  env.setReferences(new EnvelopeElement.References(c));
                  break;
               case "Strings":
                  env.getStrings().add(new StringsElement(c));
                  break;
               case "VirtualSystem":
               case "VirtualSystemCollection":
                  env.setContent(content(c));
                  break;
               default:
                  env.addSection(section(c));
            }
         }
         if (env.getReferences() == null) {
            problem(OvfMessage.ELEMENT_MISSING, root, "References");
            env.setReferences(new EnvelopeElement.References(XNode.ovf("References")));
         }
         if (env.getContent() == null) {
            result.addError(issue(OvfMessage.ELEMENT_MISSING, root, "VirtualSystem"));
         } else {
            validate(env);
         }
         result.setResult(env);
      }

      private ContentElement content(XNode n) {
         XNode info = n.child("Info");
         if (info == null) {
            problem(OvfMessage.ELEMENT_MISSING, n, "Info");
         }
         if (n.attr("id") == null) {
            problem(OvfMessage.ATTRIBUTE_MISSING, n, "id", n.local());
         }
         XNode name = n.child("Name");
         MsgElement infoMsg = info == null ? null : new MsgElement(info);
         MsgElement nameMsg = name == null ? null : new MsgElement(name);
         ContentElement content;
         if (n.local().equals("VirtualSystem")) {
            content = new VirtualSystemElement(n, infoMsg, nameMsg);
         } else {
            content = new VirtualSystemCollectionElement(n, infoMsg, nameMsg);
         }
         for (XNode c : n.children) {
            switch (c.local()) {
               case "Info":
               case "Name":
                  break;
               case "VirtualSystem":
               case "VirtualSystemCollection":
                  if (content instanceof VirtualSystemCollectionElement) {
                     ((VirtualSystemCollectionElement) content).addChild(content(c));
                  } else {
                     problem(OvfMessage.VALUE_ILLEGAL, c, c.local(), n.local());
                  }
                  break;
               default:
                  content.addSection(section(c));
            }
         }
         if (content instanceof VirtualSystemCollectionElement
               && EnvelopeUtils.getSection(content, StartupSectionElement.class) == null) {
            content.addSection(defaultStartup((VirtualSystemCollectionElement) content));
         }
         return content;
      }

      /** One item per child: order 0, powerOn, powerOff, no delays. */
      private StartupSectionElement defaultStartup(VirtualSystemCollectionElement vsc) {
         XNode n = new XNode(new javax.xml.namespace.QName(vsc.getQName().getNamespaceURI(), "StartupSection"));
         XNode info = new XNode(new javax.xml.namespace.QName(vsc.getQName().getNamespaceURI(), "Info"));
         info.text = "VApp startup section";
         n.add(info);
         for (ContentElement c : vsc.getChildren()) {
            XNode item = new XNode(new javax.xml.namespace.QName(vsc.getQName().getNamespaceURI(), "Item"));
            item.attrs.put(new javax.xml.namespace.QName(vsc.getQName().getNamespaceURI(), "id", "ovf"), c.getOvfId());
            item.attrs.put(new javax.xml.namespace.QName(vsc.getQName().getNamespaceURI(), "order", "ovf"), "0");
            item.attrs.put(new javax.xml.namespace.QName(vsc.getQName().getNamespaceURI(), "startAction", "ovf"),
                  "powerOn");
            item.attrs.put(new javax.xml.namespace.QName(vsc.getQName().getNamespaceURI(), "stopAction", "ovf"),
                  "powerOff");
            n.add(item);
         }
         return new StartupSectionElement(n);
      }

      private SectionElement section(XNode n) {
         String ns = n.name.getNamespaceURI();
         Function<XNode, SectionElement> f = XNode.isOvfNs(ns) ? OVF_SECTIONS.get(n.local())
               : XNode.VMW.equals(ns) ? VMW_SECTIONS.get(n.local()) : null;
         if (n.child("Info") == null) {
            problem(OvfMessage.ELEMENT_MISSING, n, "Info");
         }
         if (f != null) {
            return f.apply(n);
         }
         if (XNode.bool(n.attr("required"), true)) {
            if (unhandledSectionLax) {
               result.addWarning(issue(OvfMessage.UNKNOWN_SECTION, n, n.name));
            } else {
               problem(OvfMessage.UNKNOWN_SECTION, n, n.name);
            }
         }
         return new UnhandledSectionElement(n);
      }

      private void validate(EnvelopeElement env) {
         Set<String> files = new HashSet<>();
         for (XNode f : env.getReferences().getNode().kids("File")) {
            String id = f.attr("id");
            if (id == null || f.attr("href") == null) {
               problem(OvfMessage.ATTRIBUTE_MISSING, f, id == null ? "id" : "href", "File");
            } else if (!files.add(id)) {
               problem(OvfMessage.DUPLICATE_ID, f, id);
            }
         }
         Set<String> disks = new HashSet<>();
         for (DiskSectionElement ds : EnvelopeUtils.getSections(env, DiskSectionElement.class, true)) {
            for (XNode d : ds.getNode().kids("Disk")) {
               String id = d.attr("diskId");
               if (id == null) {
                  problem(OvfMessage.ATTRIBUTE_MISSING, d, "diskId", "Disk");
               } else if (!disks.add(id)) {
                  problem(OvfMessage.DUPLICATE_ID, d, id);
               }
               String fileRef = d.attr("fileRef");
               if (fileRef != null && !files.contains(fileRef)) {
                  problem(OvfMessage.NO_SUCH_REFERENCE, d, id, fileRef);
               }
               String cap = d.attr("capacity");
               if (cap == null) {
                  problem(OvfMessage.ATTRIBUTE_MISSING, d, "capacity", "Disk");
               }
            }
         }
         Set<String> networks = new HashSet<>();
         for (NetworkSectionElement ns : EnvelopeUtils.getSections(env, NetworkSectionElement.class, true)) {
            for (NetworkSectionElement.NetworkElement net : ns.getNetworks()) {
               networks.add(net.getName());
            }
         }
         for (Pair<String, ContentElement> p : env) {
            for (VirtualHardwareSectionElement vhs : EnvelopeUtils.getSections(p.getValue(),
                  VirtualHardwareSectionElement.class, false)) {
               Set<String> instanceIds = new HashSet<>();
               for (ItemElement item : vhs.getItems()) {
                  if (item.getInstanceId() != null) {
                     instanceIds.add(item.getInstanceId());
                  }
               }
               for (ItemElement item : vhs.getItems()) {
                  XNode at = item.getNode();
                  if (item.getInstanceId() == null || item.get("ResourceType") == null) {
                     problem(OvfMessage.ELEMENT_MISSING, at, item.getInstanceId() == null ? "InstanceID" : "ResourceType");
                  }
                  String parent = item.get("Parent");
                  if (parent != null && !instanceIds.contains(parent)) {
                     problem(OvfMessage.NO_SUCH_REFERENCE, at, item.getInstanceId(), parent);
                  }
                  for (XNode hr : at.kids("HostResource")) {
                     String disk = XNode.ref(hr.text, "disk");
                     String file = XNode.ref(hr.text, "file");
                     if (disk != null && !disks.contains(disk) || file != null && !files.contains(file)) {
                        problem(OvfMessage.NO_SUCH_REFERENCE, hr, item.getInstanceId(), hr.text);
                     }
                  }
                  String connection = item.get("Connection");
                  if (item.getResourceType() == 10 && connection != null && !networks.contains(connection)) {
                     result.addWarning(issue(OvfMessage.UNKNOWN_NETWORK, at, connection));
                  }
               }
            }
         }
      }
   }
}

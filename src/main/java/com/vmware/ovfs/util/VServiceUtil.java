/*
 * Reads and writes vService dependency sections, which are held as XML strings in the OvfConsumer
 * sections of an OST node tree. getVServiceOvfSectionsWithXml finds those sections, and
 * getProviderBindingInfo reads each one's id, Type and bound provider from them.
 * generateVServiceDependencies then merges those bindings with the client's selections, as built
 * by getDependencyProviderSelectionMap, and with the providers on offer.
 * updateVServiceProviderSelection writes selections back into the sections as Binding elements and
 * re-serializes their XML. Elements and attributes are looked up by local name, so namespace
 * prefixes don't affect reading, and XML parse or serialize failures are rethrown unchecked.
 */
package com.vmware.ovfs.util;

import com.vmware.ovf.handler.vmw.VServiceDependencySectionElement;
import com.vmware.ovfs.OvfCommons;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vcenter.ovf.VServiceDependency;
import com.vmware.vcenter.ovf.VServiceParams;
import com.vmware.vim.binding.vim.OvfConsumer;
import com.vmware.vim.binding.vsm.ProviderInfo;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * vService dependencies of an OVF package: the VServiceDependencySections of
 * the instantiation OST that vCenter returns, the providers that vCenter's
 * vService manager offers for them, and the provider selected for each
 * dependency (kept in the section as its Binding element).
 */
@Component
public class VServiceUtil {
   private static final Logger logger = LoggerHelper.getLogger(VServiceUtil.class);

   private static final String SECTION = "VServiceDependencySection";
   private static final String ID = "id";
   private static final String TYPE = "Type";
   private static final String BINDING = "Binding";
   private static final String PROVIDER = "provider";

   /**
    * @return the provider selected by the client for each dependency id, as
    *         given in the VServiceParams of the instantiation parameters
    */
   public Map<String, String> getDependencyProviderSelectionMap(List<Structure> instantiationParams) {
      // The map is empty when there are no VServiceParams or no dependencies. Dependencies without
      // a selected provider are left out rather than mapped to null, and for a repeated id the
      // last one wins.
      Map<String, String> selections = new HashMap<>();
      VServiceParams params = OvfCommons.getOvfParameter(instantiationParams, VServiceParams.class);
      if (params == null || params.getDependencies() == null) {
         return selections;
      }
      for (VServiceDependency dependency : params.getDependencies()) {
         if (dependency.getSelectedProvider() != null) {
            selections.put(dependency.getId(), dependency.getSelectedProvider());
         }
      }
      return selections;
   }

   /**
    * @return the VServiceDependencySections of the OST node and its children
    */
   public List<OvfConsumer.OvfSection> getVServiceOvfSectionsWithXml(OvfConsumer.OstNode node) {
      // Collection is depth-first: a node's own sections come before those of its children.
      List<OvfConsumer.OvfSection> result = new ArrayList<>();
      collectVServiceSections(node, result);
      return result;
   }

   /**
    * @return for each dependency id, the vService type and the provider the
    *         section is bound to (null if none)
    */
   public Map<String, Pair<String, String>> getProviderBindingInfo(List<OvfConsumer.OvfSection> sections) {
      Map<String, Pair<String, String>> bindings = new HashMap<>();
      for (OvfConsumer.OvfSection section : sections) {
         // Each section's XML is parsed afresh here. A section without an id attribute goes under
         // the null key, and a later section with the same id replaces an earlier one.
         Element root = parse(section.getXml()).getDocumentElement();
         Element type = getChild(root, TYPE);
         Element binding = getChild(root, BINDING);
         // The left side is the trimmed Type text, or null when there is no Type child. The right
         // side is null when there is no Binding or the Binding has no provider attribute.
         bindings.put(getAttribute(root, ID),
               ImmutablePair.of(type == null ? null : type.getTextContent().trim(),
                     binding == null ? null : getAttribute(binding, PROVIDER)));
      }
      logger.debug("vService provider bindings: {0}", bindings);
      return bindings;
   }

   /**
    * Creates a dependency for each section. Its provider is the one the client
    * selected, else the one the section is bound to, else the only provider of
    * the dependency's type if there is exactly one.
    */
   public List<VServiceDependency> generateVServiceDependencies(ProviderInfo[] providers,
         List<VServiceDependencySectionElement> sections,
         Map<String, Pair<String, String>> providerBindings,
         Map<String, String> providerSelections) {
      List<VServiceDependency> dependencies = new ArrayList<>();
      for (VServiceDependencySectionElement section : sections) {
         String id = section.getId();
         String type = section.getType().getTagValue();

         VServiceDependency dependency = new VServiceDependency();
         dependency.setId(id);
         dependency.setType(type);
         dependency.setRequired(section.isRequired());

         // The order of choice is the client selection, then the bound provider, then the only
         // provider of the type. A binding entry whose provider is null falls through to the last
         // step.
         String provider = providerSelections.get(id);
         if (provider == null && providerBindings.containsKey(id)) {
            provider = providerBindings.get(id).getRight();
         }
         if (provider == null) {
            // getOnlyProvider returns null when zero or several providers offer the type, and the
            // dependency is then left without a selected provider.
            provider = getOnlyProvider(providers, type);
         }
         dependency.setSelectedProvider(provider);
         dependencies.add(dependency);
      }
      return dependencies;
   }

   /**
    * Binds the sections of the OST node (and its children) to the providers
    * selected in the params.
    */
   public void updateVServiceProviderSelection(OvfConsumer.OstNode node, VServiceParams params) {
      if (params == null || params.getDependencies() == null) {
         return;
      }
      // Builds the same selection map that getDependencyProviderSelectionMap builds, taken
      // straight from these params.
      Map<String, String> selections = new HashMap<>();
      for (VServiceDependency dependency : params.getDependencies()) {
         if (dependency.getSelectedProvider() != null) {
            selections.put(dependency.getId(), dependency.getSelectedProvider());
         }
      }
      for (OvfConsumer.OvfSection section : getVServiceOvfSectionsWithXml(node)) {
         Document document = parse(section.getXml());
         Element root = document.getDocumentElement();
         // A section whose id has no selection is left as it is, including any Binding it already
         // has.
         String provider = selections.get(getAttribute(root, ID));
         if (provider == null) {
            continue;
         }
         // An existing Binding is reused, so a repeated call overwrites its provider attribute
         // instead of adding a second Binding.
         Element binding = getChild(root, BINDING);
         if (binding == null) {
            // The new element takes the root's namespace and prefix. For example, a root with
            // prefix "vmw" gets a "vmw:Binding" child, so it is written in the section's own
            // namespace.
            binding = document.createElementNS(root.getNamespaceURI(), qualify(root, BINDING));
            root.appendChild(binding);
         }
         // Because getAttribute matches by local name, getProviderBindingInfo reads this prefixed
         // provider attribute back.
         binding.setAttributeNS(root.getNamespaceURI(), qualify(root, PROVIDER), provider);
         // The section's XML is replaced in place, so later reads of this section see the new
         // binding.
         section.setXml(serialize(document));
         logger.debug("Bound vService dependency {0} to provider {1}", getAttribute(root, ID), provider);
      }
   }

   private void collectVServiceSections(OvfConsumer.OstNode node, List<OvfConsumer.OvfSection> result) {
      if (node.getSection() != null) {
         for (OvfConsumer.OvfSection section : node.getSection()) {
            // Blank XML is skipped before parsing. Any other section is parsed in full just to
            // test its root's local name, and a parse failure there is rethrown.
            if (StringUtils.isNotBlank(section.getXml())
                  && SECTION.equals(parse(section.getXml()).getDocumentElement().getLocalName())) {
               result.add(section);
            }
         }
      }
      if (node.getChild() != null) {
         for (OvfConsumer.OstNode child : node.getChild()) {
            collectVServiceSections(child, result);
         }
      }
   }

   /**
    * Returns the key only if exactly one provider matches the type. For example, with providers of
    * types A (k1), B (k2) and A (k3), type A gives null on the second match, B gives k2 and C
    * gives null. A null array also gives null.
    */
   private static String getOnlyProvider(ProviderInfo[] providers, String type) {
      String result = null;
      if (providers != null) {
         for (ProviderInfo provider : providers) {
            if (type.equals(provider.getVServiceType())) {
               if (result != null) {
                  return null;
               }
               result = provider.getKey();
            }
         }
      }
      return result;
   }

   private static Element getChild(Element parent, String localName) {
      NodeList children = parent.getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
         Node child = children.item(i);
         // Only direct children are searched, and the first element whose local name matches is
         // returned whatever its namespace.
         if (child instanceof Element && localName.equals(child.getLocalName())) {
            return (Element) child;
         }
      }
      return null;
   }

   private static String getAttribute(Element element, String localName) {
      for (int i = 0; i < element.getAttributes().getLength(); i++) {
         Node attribute = element.getAttributes().item(i);
         // Matches on local name alone, so "id" and a prefixed "vmw:id" are both found, and the
         // first one in attribute order is returned.
         if (localName.equals(attribute.getLocalName())) {
            return attribute.getNodeValue();
         }
      }
      return null;
   }

   private static String qualify(Element root, String localName) {
      // With no prefix on the root, the name stays unprefixed.
      return root.getPrefix() == null ? localName : root.getPrefix() + ":" + localName;
   }

   @SneakyThrows
   private static Document parse(String xml) {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Namespace awareness is needed because without it DOM nodes report a null local name and
      // every lookup by local name would fail.
      factory.setNamespaceAware(true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      return builder.parse(new InputSource(new StringReader(xml)));
   }

   @SneakyThrows
   private static String serialize(Document document) {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      // Leaving out the declaration keeps the stored section XML free of a leading XML
      // declaration.
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter writer = new StringWriter();
      transformer.transform(new DOMSource(document), new StreamResult(writer));
      return writer.toString();
   }
}

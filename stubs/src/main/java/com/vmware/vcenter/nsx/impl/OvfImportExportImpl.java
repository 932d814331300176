// Stand-in for the NSX OVF networking bean com.vmware.vcenter.nsx.impl.OvfImportExportImpl (written from this project's calls).
package com.vmware.vcenter.nsx.impl;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcenter.nsx.NsxErrors;

public class OvfImportExportImpl {
   // Maps each network of the descriptor's NetworkSection to the name it has in the network fabric (the same name).
   public Future<Map<String, String>> mapNetworksFromOvf(String transportZone, String ovfDescriptor) {
      CompletableFuture<Map<String, String>> future = new CompletableFuture<>();
      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware(true);
         Element envelope = factory.newDocumentBuilder()
               .parse(new InputSource(new StringReader(ovfDescriptor))).getDocumentElement();
         Map<String, String> networks = new LinkedHashMap<>();
         NodeList sections = envelope.getElementsByTagNameNS("*", "NetworkSection");
         for (int i = 0; i < sections.getLength(); i++) {
            NodeList nets = ((Element) sections.item(i)).getElementsByTagNameNS("*", "Network");
            for (int j = 0; j < nets.getLength(); j++) {
               String name = nameAttribute((Element) nets.item(j));
               networks.put(name, name);
            }
         }
         future.complete(networks);
      } catch (Exception e) {
         future.completeExceptionally(NsxErrors.error(new InvalidArgument(), "vcenter.nsx.ovf.invalid",
               "Cannot read the networks of the OVF descriptor: " + e.getMessage()));
      }
      return future;
   }

   // Nothing to create in a fabric without NSX: the networks are taken as they are mapped.
   public Future<Void> setupNetworkingFromOvf(String transportZone, String ovfDescriptor,
                                              Map<String, String> networkMap) {
      return CompletableFuture.completedFuture(null);
   }

   // the ovf:name attribute, whatever prefix the descriptor binds to the OVF namespace
   private static String nameAttribute(Element element) {
      for (int i = 0; i < element.getAttributes().getLength(); i++) {
         Node attr = element.getAttributes().item(i);
         if ("name".equals(attr.getLocalName())) {
            return attr.getNodeValue();
         }
      }
      return "";
   }
}

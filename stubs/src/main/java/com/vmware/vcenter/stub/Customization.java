// Stand-in for vCenter's guest customization: CustomizationSpecManager.get/xmlToSpecItem, VirtualMachine.checkCustomizationSpec/customize.
package com.vmware.vcenter.stub;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.vmware.vim.binding.vim.CustomizationSpecItem;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.CustomizationFault;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

final class Customization {

   private Customization() {
   }

   static CustomizationSpecItem get(Server server, String name) {
      CustomizationSpecItem item = server.customizationSpecs.get(name);
      if (item == null) {
         throw new NotFound("The customization specification '" + name + "' was not found");
      }
      return Server.copy(item);
   }

   /** Reads a spec item written as XML: a root holding info (name, description, type) and spec. */
   static CustomizationSpecItem fromXml(String xml) {
      Document doc;
      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         javax.xml.parsers.DocumentBuilder builder = factory.newDocumentBuilder();
         builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
         doc = builder.parse(new InputSource(new StringReader(xml)));
      } catch (Exception e) {
         throw new CustomizationFault("The customization specification XML is not well-formed: " + e.getMessage());
      }
      if (doc.getElementsByTagName("spec").getLength() == 0) {
         throw new CustomizationFault("The customization specification XML has no spec");
      }
      String type = text(doc, "type");
      // Only name, description and type are taken from the XML, and the spec element is checked
      // for presence but never read, whereas vCenter's xmlToSpecItem converts the whole spec.
      return Server.specItem(text(doc, "name"), text(doc, "description"), type == null ? "Linux" : type);
   }

   private static String text(Document doc, String tag) {
      Node node = doc.getElementsByTagName(tag).item(0);
      return node == null ? null : node.getTextContent().trim();
   }

   /** The spec must suit the guest: Windows specs for Windows guests, Linux specs for the others. */
   static void check(Server server, Mo vm, CustomizationSpecItem.Spec spec) {
      String guestId = ((ConfigInfo) vm.get("config"))._get("guestId");
      boolean windowsGuest = guestId != null && guestId.startsWith("win");
      boolean windowsSpec = "Windows".equalsIgnoreCase(spec._get("type"));
      if (windowsGuest != windowsSpec) {
         throw new CustomizationFault("A " + spec._get("type") + " customization specification cannot be applied to guest " + guestId);
      }
   }

   static ManagedObjectReference customize(Server server, Mo vm, CustomizationSpecItem.Spec spec) {
      check(server, vm, spec);
      if (Server.powerState(vm) != VirtualMachine.PowerState.poweredOff) {
         throw new InvalidState("The virtual machine must be powered off to be customized");
      }
      return server.tasks.start("customizeVM", vm, task -> {
         // The task only records a copy of the spec under the vm's customization key, whereas
         // vCenter customizes the guest on its next power-on.
         vm.set("customization", Server.copy(spec));
         return null;
      });
   }
}

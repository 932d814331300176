/*
 * Carries OVF sections that no other handler consumes through the vApp tree unchanged. On import,
 * each unhandled section at envelope level and on each content node is serialized to an XML string
 * and stored on the tree as an OvfSectionInfo, with its namespace, local name, an envelope-level
 * flag and a key. On export, each stored non-blank fragment is parsed again and attached to the
 * envelope or to that node's content element, depending on the flag. Both directions use the
 * envelope's OVF version namespace, as chosen by getNamespaceUri. queryOvfSync reports any
 * unhandled sections still in the envelope as UnknownSectionParams.
 */
package com.vmware.ovfs.handler;

import com.vmware.ovf.OvfParser;
import com.vmware.ovf.OvfParserFactory;
import com.vmware.ovf.OvfResult;
import com.vmware.ovf.ost.ContentElement;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovf.ost.EnvelopeUtils;
import com.vmware.ovf.ost.NodeElement;
import com.vmware.ovf.ost.UnhandledSectionElement;
import com.vmware.ovfs.OvfCommons;
import com.vmware.ovfs.OvfExportContext;
import com.vmware.ovfs.OvfExportResult;
import com.vmware.ovfs.OvfExportVisitor;
import com.vmware.ovfs.OvfImportContext;
import com.vmware.ovfs.OvfImportResult;
import com.vmware.ovfs.OvfImportVisitor;
import com.vmware.ovfs.OvfParamsContext;
import com.vmware.ovfs.OvfParamsResult;
import com.vmware.ovfs.VAppTree;
import com.vmware.vcenter.ovf.UnknownSection;
import com.vmware.vcenter.ovf.UnknownSectionParams;
import com.vmware.vim.binding.impl.vim.vApp.OvfSectionInfoImpl;
import com.vmware.vim.binding.vim.vApp.OvfSectionInfo;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import lombok.SneakyThrows;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * OVF sections that are not otherwise handled are preserved as is.
 *
 * <p>The pass-through support of unknown OVF sections is done as follows:
 * <ul>
 *    <li>When importing OVF, each unknown section fragment is stored on the tree as an
 *        {@link OvfSectionInfo}.</li>
 *    <li>Then, when exporting to OVF, each stored XML fragment is parsed and put back
 *        into the OVF descriptor.</li>
 * </ul>
 */
public class UnknownSectionsConfigHandler extends ConfigHandler {

   /**
    * One parser and one namespace are shared by all visits of this export.
    */
   public OvfExportResult exportToOvfSync(final OvfExportContext ctx) {
      final OvfParser parser = getOvfParser();
      final String namespaceUri = getNamespaceUri(ctx.getEnvelope());

      OvfExportVisitor.accept(ctx, new OvfExportVisitor() {
         // @SneakyThrows lets checked exceptions from parsing leave visit without being declared,
         // so a fragment that fails to parse propagates out of the traversal.
         @Override
         @SneakyThrows
         public void visit(final VAppTree vapp, final ContentElement cel) {
            if (vapp.getUnknownOvfSections().isEmpty()) {
               return;
            }
            // We can have several pass-through sections, each with its own xml fragment.
            for (OvfSectionInfo sectionInfo : vapp.getUnknownOvfSections()) {
               String xmlFragment = sectionInfo.getContents();
               // Null, empty or whitespace-only contents have nothing to parse and are skipped.
               if (StringUtils.isBlank(xmlFragment)) {
                  // Skip this section
                  continue;
               }

               UnhandledSectionElement sectionElement;
               // try-with-resources closes the reader once the fragment has been parsed.
               try (StringReader sr = new StringReader(xmlFragment)) {
                  StreamSource source = new StreamSource(sr);
                  OvfResult<UnhandledSectionElement> ovfResult =
                     parser.parseFragment(source, namespaceUri);
                  sectionElement = ovfResult.getResult();
               }

               // A missing envelope-level flag is treated as true.
               boolean atEnvelopeLevel = sectionInfo.getAtEnvelopeLevel() == null
                  || sectionInfo.getAtEnvelopeLevel();
               // Envelope-level sections go onto the envelope even when they are stored on a
               // nested vApp; the others go onto this node's content element.
               if (atEnvelopeLevel) {
                  ctx.getEnvelope().addSection(sectionElement);
               } else {
                  cel.addSection(sectionElement);
               }
            }
         }
      });

      // The result wraps the envelope that the visits added sections to.
      OvfExportResult result = new OvfExportResult(ctx.getEnvelope());

      return result;
   }

   public OvfImportResult importFromOvfSync(final OvfImportContext ctx) {
      final OvfParser parser = getOvfParser();
      final String namespaceUri = getNamespaceUri(ctx.getEnvelope());

      // Envelope-level sections are stored on the root tree with the envelope flag set; each
      // node's own sections are added during the traversal below.
      addUnknownSectionsToTree(ctx.getEnvelope(), ctx.getTree(), parser, namespaceUri);

      OvfImportVisitor.accept(ctx, new OvfImportVisitor() {
         @Override
         public void visit(final ContentElement node, final VAppTree tree) {
            addUnknownSectionsToTree(node, tree, parser, namespaceUri);
         }
      });

      OvfImportResult result = new OvfImportResult(ctx.getTree());

      return result;
   }

   @Override
   public OvfParamsResult queryOvfSync(final OvfParamsContext ctx) {
      EnvelopeElement envelope = ctx.getEnvelope();
      // Recursive search, so sections on nested nodes are reported as well as those on the
      // envelope.
      boolean recurse = true;
      List<UnhandledSectionElement> sections = EnvelopeUtils.getSections(
         envelope,
         UnhandledSectionElement.class,
         recurse);

      // No unhandled sections means there is nothing to report, and the base class answers.
      if (CollectionUtils.isEmpty(sections)) {
         return super.queryOvfSync(ctx);
      }

      // There are OVF sections left and the UnknownSectionParams
      // need to reflect that.
      UnknownSectionParams params = new UnknownSectionParams();
      params.setType(OvfCommons.getType(params));
      List<UnknownSection> outputSections = new ArrayList<UnknownSection>();
      for (UnhandledSectionElement section : sections) {
         UnknownSection outputSection = new UnknownSection();
         // QName.toString gives "{namespace}local", or just the local name when the namespace is
         // empty.
         outputSection.setTag(section.getQName().toString());
         outputSection.setInfo(section.getInfo().getTagValue());
         outputSections.add(outputSection);
      }

      params.setUnknownSections(outputSections);
      OvfParamsResult result = new OvfParamsResult(params);
      return result;
   }

   /**
    * A new parser is created on each call.
    */
   private OvfParser getOvfParser() {
      OvfParserFactory parserFactory = OvfParserFactory.newInstance();
      return parserFactory.newOvfParser();
   }

   private String getNamespaceUri(final EnvelopeElement envelope) {
      // Only an exact match with the version 1 envelope namespace selects version 1; any other
      // namespace selects version 2.
      if ("http://schemas.dmtf.org/ovf/envelope/1".equals(envelope.getQName().getNamespaceURI())) {
         return "http://schemas.dmtf.org/ovf/envelope/1";
      } else {
         return "http://schemas.dmtf.org/ovf/envelope/2";
      }
   }

   private void addUnknownSectionsToTree(
         final NodeElement node,
         final VAppTree tree,
         final OvfParser parser,
         final String namespaceUri) {
      List<UnhandledSectionElement> sections = EnvelopeUtils.getSections(
            node, UnhandledSectionElement.class, false);
      if (CollectionUtils.isEmpty(sections)) {
         return;
      }

      // True only for the envelope itself; sections found on content nodes are restored on their
      // node.
      boolean atEnvelopeLevel = node instanceof EnvelopeElement;
      // Keys continue from the sections already stored, e.g. a tree holding 2 gets keys 2, 3 and 4
      // for three new ones, so the root's envelope and node sections never share a key.
      int keyOffset = tree.getUnknownOvfSections().size();
      for (int i = 0; i < sections.size(); i++) {
         UnhandledSectionElement section = sections.get(i);
         OvfSectionInfo info = toOvfSectionInfo(section, atEnvelopeLevel, parser, namespaceUri);
         info.setKey(keyOffset + i);
         tree.getUnknownOvfSections().add(info);
      }
   }

   private OvfSectionInfo toOvfSectionInfo(final UnhandledSectionElement section,
         final boolean atEnvelopeLevel, final OvfParser parser, final String namespaceUri) {
      OvfSectionInfo info = new OvfSectionInfoImpl();
      QName qname = section.getQName();
      info.setAtEnvelopeLevel(atEnvelopeLevel);
      info.setNamespace(qname.getNamespaceURI());
      info.setType(qname.getLocalPart());
      // The fragment is written with the envelope's namespace, so export can parse it back with
      // the same namespace.
      OvfResult<String> ovfResult = parser.generateFragment(section, namespaceUri);
      String xmlFragment = ovfResult.getResult();
      info.setContents(xmlFragment);
      return info;
   }

}

// Stand-in for the OVF library's com.vmware.ovf.MsgBundleFactory (written from this project's calls).
package com.vmware.ovf;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import com.vmware.ovf.impl.XNode;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovf.ost.StringsElement;

public class MsgBundleFactory {
   protected MsgBundleFactory() {
   }

   public static MsgBundleFactory newInstance() {
      return new MsgBundleFactory();
   }

   /** The Msg texts of the envelope's Strings (embedded, or external by File id) matching the locale. */
   public OvfResult<MsgBundle> createMessageBundle(OvfParser parser, EnvelopeElement envelope,
         Map<String, byte[]> externalStrings, String locale) {
      OvfResult<MsgBundle> result = new OvfResult<>();
      MsgBundle bundle = new MsgBundle();
      for (StringsElement strings : envelope.getStrings()) {
         if (!strings.matchLocale(locale)) {
            continue;
         }
         XNode node = strings.getNode();
         if (!strings.getFileRef().isEmpty()) {
            byte[] bytes = externalStrings == null ? null : externalStrings.get(strings.getFileRef());
            if (bytes == null) {
               result.addWarning(new OvfIssue(OvfError.VALIDATION_ERROR, OvfMessage.NO_SUCH_REFERENCE,
                     "Strings", strings.getFileRef()).at(node.location()));
               continue;
            }
            try {
               node = XNode.read(new StringReader(new String(bytes, StandardCharsets.UTF_8)), strings.getFileRef());
            } catch (XMLStreamException e) {
               result.addWarning(new OvfIssue(OvfError.PARSE_ERROR, OvfMessage.XML_ERROR, e.getMessage()));
               continue;
            }
         }
         for (XNode msg : node.kids("Msg")) {
            if (msg.attr("msgid") != null) {
               bundle.getMessages().put(msg.attr("msgid"), msg.text == null ? "" : msg.text);
            }
         }
      }
      result.setResult(bundle);
      return result;
   }
}

// Stand-in for the OVF library's com.vmware.ovf.Manifest: "ALG(file)= hex" lines (written from this project's calls).
package com.vmware.ovf;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovf.ost.EnvelopeElement.References.FileElement;

public class Manifest {
   private static final Pattern LINE = Pattern.compile("(\\w+)\\((.+)\\)\\s*=\\s*([0-9a-fA-F]+)");

   private final byte[] bytes;
   private final Map<String, String> digests = new LinkedHashMap<>();

   private Manifest(byte[] bytes) {
      this.bytes = bytes;
   }

   public static OvfResult<Manifest> parse(String baseName, byte[] data) {
      OvfResult<Manifest> result = new OvfResult<>();
      Manifest mf = new Manifest(data);
      int lineNo = 0;
      for (String line : new String(data, StandardCharsets.UTF_8).split("\\r?\\n")) {
         lineNo++;
         if (line.trim().isEmpty()) {
            continue;
         }
         Matcher m = LINE.matcher(line.trim());
         if (m.matches()) {
            mf.digests.put(m.group(2), m.group(1).toUpperCase() + ":" + m.group(3).toLowerCase());
         } else {
            result.addError(new OvfIssue(OvfError.VALIDATION_ERROR, OvfMessage.MANIFEST_ERROR, line)
                  .at(new com.vmware.ovf.impl.XNode.Loc(baseName + ".mf", lineNo, 1)));
         }
      }
      result.setResult(mf);
      return result;
   }

   public byte[] getBytes() {
      return bytes;
   }

   /** Every file of the package (descriptor and References) must be listed. */
   public OvfResult<Void> validateCoverage(String baseName, EnvelopeElement envelope, boolean isSigned) {
      OvfResult<Void> result = new OvfResult<>();
      if (baseName != null && !digests.containsKey(baseName + ".ovf")) {
         result.addError(new OvfIssue(OvfError.VALIDATION_ERROR, OvfMessage.MANIFEST_ERROR,
               "missing entry for " + baseName + ".ovf"));
      }
      for (FileElement f : envelope.getReferences().getFiles()) {
         if (!digests.containsKey(f.getHref())) {
            result.addError(new OvfIssue(OvfError.VALIDATION_ERROR, OvfMessage.MANIFEST_ERROR,
                  "missing entry for " + f.getHref()));
         }
      }
      return result;
   }
}

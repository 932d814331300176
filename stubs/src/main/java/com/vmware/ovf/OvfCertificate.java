// Stand-in for the OVF library's com.vmware.ovf.OvfCertificate: signature line plus PEM certificates.
package com.vmware.ovf;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OvfCertificate {
   private static final Pattern SIGNATURE = Pattern.compile("(\\w+)\\((.+)\\)\\s*=\\s*([0-9a-fA-F]+)");
   private static final Pattern PEM = Pattern.compile(
         "-----BEGIN CERTIFICATE-----[\\s\\S]*?-----END CERTIFICATE-----");

   private final String algorithm;
   private final byte[] signature;
   private final List<X509Certificate> chain;

   private OvfCertificate(String algorithm, byte[] signature, List<X509Certificate> chain) {
      this.algorithm = algorithm;
      this.signature = signature;
      this.chain = chain;
   }

   public static OvfResult<OvfCertificate> parse(String baseName, byte[] data) {
      OvfResult<OvfCertificate> result = new OvfResult<>();
      String text = new String(data, StandardCharsets.UTF_8);
      Matcher sig = SIGNATURE.matcher(text);
      if (!sig.find()) {
         result.addError(new OvfIssue(OvfError.VALIDATION_ERROR, OvfMessage.CERTIFICATE_ERROR,
               "no signature line in " + baseName + ".cert"));
         return result;
      }
      List<X509Certificate> chain = new ArrayList<>();
      Matcher pem = PEM.matcher(text);
      try {
         CertificateFactory cf = CertificateFactory.getInstance("X.509");
         while (pem.find()) {
            chain.add((X509Certificate) cf.generateCertificate(
                  new ByteArrayInputStream(pem.group().getBytes(StandardCharsets.US_ASCII))));
         }
      } catch (GeneralSecurityException e) {
         result.addError(new OvfIssue(OvfError.VALIDATION_ERROR, OvfMessage.CERTIFICATE_ERROR, e.getMessage()));
         return result;
      }
      if (chain.isEmpty()) {
         result.addError(new OvfIssue(OvfError.VALIDATION_ERROR, OvfMessage.CERTIFICATE_ERROR,
               "no certificate in " + baseName + ".cert"));
         return result;
      }
      String hex = sig.group(3);
      byte[] signature = new byte[hex.length() / 2];
      for (int i = 0; i < signature.length; i++) {
         signature[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
      }
      result.setResult(new OvfCertificate(sig.group(1).toUpperCase(), signature, chain));
      return result;
   }

   public X509Certificate getPrimaryCertificate() {
      return chain.get(0);
   }

   public boolean isSelfSigned() {
      X509Certificate c = getPrimaryCertificate();
      if (!c.getSubjectX500Principal().equals(c.getIssuerX500Principal())) {
         return false;
      }
      try {
         c.verify(c.getPublicKey());
         return true;
      } catch (GeneralSecurityException e) {
         return false;
      }
   }

   public boolean isExpired() {
      try {
         getPrimaryCertificate().checkValidity();
         return false;
      } catch (CertificateExpiredException e) {
         return true;
      } catch (CertificateNotYetValidException e) {
         return false;
      }
   }

   public boolean isFuture() {
      try {
         getPrimaryCertificate().checkValidity();
         return false;
      } catch (CertificateNotYetValidException e) {
         return true;
      } catch (CertificateExpiredException e) {
         return false;
      }
   }

   /** Each certificate must be signed by the next; a self-signed or untrusted root is a warning. */
   public OvfResult<Void> validateCertificateChain() {
      OvfResult<Void> result = new OvfResult<>();
      for (int i = 0; i + 1 < chain.size(); i++) {
         try {
            chain.get(i).verify(chain.get(i + 1).getPublicKey());
         } catch (GeneralSecurityException e) {
            result.addError(new OvfIssue(OvfError.VALIDATION_ERROR, OvfMessage.CERTIFICATE_ERROR, e.getMessage()));
         }
      }
      if (isExpired() || isFuture()) {
         result.addWarning(new OvfIssue(OvfError.VALIDATION_ERROR, OvfMessage.CERTIFICATE_ERROR, "not valid now"));
      }
      result.addWarning(new OvfIssue(OvfError.VALIDATION_ERROR, OvfMessage.CERTIFICATE_ERROR,
            isSelfSigned() ? "self-signed certificate" : "certificate chain not verified against a trust store"));
      return result;
   }

   public OvfResult<Void> validateSignature(Manifest manifest) {
      return validateSignature(manifest.getBytes());
   }

   public OvfResult<Void> validateSignature(byte[] manifestBytes) {
      OvfResult<Void> result = new OvfResult<>();
      try {
         Signature s = Signature.getInstance(algorithm + "withRSA");
         s.initVerify(getPrimaryCertificate().getPublicKey());
         s.update(manifestBytes);
         if (!s.verify(signature)) {
            result.addError(new OvfIssue(OvfError.VALIDATION_ERROR, OvfMessage.CERTIFICATE_ERROR,
                  "the manifest signature does not match"));
         }
      } catch (GeneralSecurityException e) {
         result.addError(new OvfIssue(OvfError.VALIDATION_ERROR, OvfMessage.CERTIFICATE_ERROR, e.getMessage()));
      }
      return result;
   }
}

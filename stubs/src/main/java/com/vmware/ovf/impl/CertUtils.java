// Stand-in for the OVF library's com.vmware.ovf.impl.CertUtils (written from this project's calls).
package com.vmware.ovf.impl;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;

public final class CertUtils {
   private CertUtils() {
   }

   /** The certificate as PEM. */
   public static String encode(X509Certificate certificate) {
      try {
         return "-----BEGIN CERTIFICATE-----\n"
               + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(certificate.getEncoded())
               + "\n-----END CERTIFICATE-----\n";
      } catch (CertificateEncodingException e) {
         throw new IllegalArgumentException(e);
      }
   }
}

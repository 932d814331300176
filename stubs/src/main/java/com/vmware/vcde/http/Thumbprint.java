// Stand-in for the vCDE utility com.vmware.vcde.http.Thumbprint (written from this project's calls).
package com.vmware.vcde.http;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public final class Thumbprint {

   private Thumbprint() {
   }

   /** The SHA-1 thumbprint of the chain's first (the server's) certificate, as colon-separated upper-case hex. */
   public static String calculate(X509Certificate[] chain) {
      if (chain == null || chain.length == 0) {
         return null;
      }
      try {
         byte[] digest = MessageDigest.getInstance("SHA-1").digest(chain[0].getEncoded());
         StringBuilder sb = new StringBuilder();
         for (byte b : digest) {
            if (sb.length() > 0) {
               sb.append(':');
            }
            sb.append(String.format("%02X", b));
         }
         return sb.toString();
      } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
         throw new IllegalStateException("Cannot compute the thumbprint", e);
      }
   }
}

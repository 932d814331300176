// Stand-in for the vCDE utility com.vmware.vcde.common.services.ssl.SSLUtils (written from this project's calls).
package com.vmware.vcde.common.services.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.ssl.SSLContexts;

public final class SSLUtils {

   private SSLUtils() {
   }

   /** A TLS context that trusts the certificates of the key store (if any) and those the strategy accepts. */
   public static SSLContext getSSLContextFromKeyStore(KeyStore trustStore, TrustStrategy trustStrategy)
         throws GeneralSecurityException {
      return SSLContexts.custom().loadTrustMaterial(trustStore, trustStrategy).build();
   }
}

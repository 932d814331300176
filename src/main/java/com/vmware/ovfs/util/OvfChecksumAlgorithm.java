/*
 * Lists the supported manifest checksum algorithms. Each constant pairs the name written in OVF
 * manifests with the name MessageDigest.getInstance expects; for example, SHA2 pairs SHA256 with
 * SHA-256.
 */
package com.vmware.ovfs.util;

public enum OvfChecksumAlgorithm {
   SHA1("SHA1", "SHA-1"),
   SHA2("SHA256", "SHA-256"),
   SHA512("SHA512", "SHA-512");

   private final String algorithmName;
   private final String algorithm;

   OvfChecksumAlgorithm(String algorithmName, String algorithm) {
      this.algorithmName = algorithmName;
      this.algorithm = algorithm;
   }

   public String algorithmName() {
      return this.algorithmName;
   }

   public String algorithm() {
      return this.algorithm;
   }

   /**
    * Matches either name, case-sensitively, in declaration order. An unknown or null name returns
    * null.
    */
   public static OvfChecksumAlgorithm fromAlgorithmName(String algorithmName) {
      for (OvfChecksumAlgorithm algorithm : values()) {
         if (algorithm.algorithmName().equals(algorithmName)
               || algorithm.algorithm().equals(algorithmName)) {
            return algorithm;
         }
      }

      return null;
   }
}

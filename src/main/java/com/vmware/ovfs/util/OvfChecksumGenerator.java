/*
 * Computes a lowercase hex digest of a byte array with the JCA algorithm named by an
 * OvfChecksumAlgorithm.
 */
package com.vmware.ovfs.util;

import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.ArrayUtils;

public final class OvfChecksumGenerator {
   private static final Logger logger = LoggerHelper.getLogger(OvfChecksumGenerator.class.getName());

   public static String generateChecksum(byte[] bytes, OvfChecksumAlgorithm algorithm) {
      // Null or empty input, or a null algorithm, returns null rather than a digest of zero bytes.
      if (ArrayUtils.isEmpty(bytes) || algorithm == null) {
         return null;
      }
      MessageDigest digest = null;
      try {
         digest = MessageDigest.getInstance(algorithm.algorithm());
      } catch (NoSuchAlgorithmException e) {
         // A runtime without this algorithm also yields null, after a warning.
         logger.warn("Unknown checksum algorithm {0}", algorithm);
         return null;
      }

      digest.update(bytes, 0, bytes.length);
      // Two lowercase hex digits per digest byte, e.g. 64 characters for SHA-256.
      String checksum = Hex.encodeHexString(digest.digest());
      return checksum;
   }

}

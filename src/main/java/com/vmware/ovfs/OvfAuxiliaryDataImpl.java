/*
 * Immutable holder for a descriptor's base name plus optional manifest and certificate bytes. A
 * null array means that file is absent, and the has methods test exactly that. A shared instance
 * with every field null stands for "no auxiliary data". The arrays are stored and returned as
 * given, with no copy.
 */
package com.vmware.ovfs;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Implementation of OvfAuxiliaryData.
 */
public class OvfAuxiliaryDataImpl implements OvfAuxiliaryData  {
   private static final long serialVersionUID = 1L;
   /**
    * Every field is null here, so both has methods return false and toString shows only a null
    * baseName.
    */
   private static final OvfAuxiliaryData NULL_INSTANCE = new OvfAuxiliaryDataImpl(null, null, null);

   private final String baseName;
   private final byte[] manifestBytes;
   private final byte[] certificateBytes;

   public OvfAuxiliaryDataImpl(final String baseName, final byte[] manifestBytes,
         final byte[] certificateBytes) {
      this.baseName = baseName;
      this.manifestBytes = manifestBytes;
      this.certificateBytes = certificateBytes;
   }

   @Override
   public String getBaseName() {
      return baseName;
   }

   @Override
   public byte[] getManifestBytes() {
      return manifestBytes;
   }

   @Override
   public boolean hasManifest() {
      // Presence is only a null check, so an empty array still counts as having a manifest.
      return (manifestBytes != null) ? true : false;
   }

   @Override
   public byte[] getCertificateBytes() {
      return certificateBytes;
   }

   @Override
   public boolean hasCertificate() {
      return (certificateBytes != null) ? true : false;
   }

   public static OvfAuxiliaryData getNullInstance() {
      return NULL_INSTANCE;
   }

   @Override
   public String toString() {
      final ToStringBuilder toStringBuilder = new ToStringBuilder(this);

      toStringBuilder.append("baseName", baseName);

      // Only lengths are printed, never contents: a 512-byte manifest shows as manifest=512 bytes.
      // Null arrays are left out of the output entirely.
      if (manifestBytes != null) {
         toStringBuilder.append("manifest", manifestBytes.length + " bytes");
      }
      if (certificateBytes != null) {
         toStringBuilder.append("certificate", certificateBytes.length + " bytes");
      }

      return toStringBuilder.toString();
   }
}

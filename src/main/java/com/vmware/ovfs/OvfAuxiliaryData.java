package com.vmware.ovfs;

import java.io.Serializable;

/**
 * Includes the manifest and certificate of an OVF template. 
 */
public interface OvfAuxiliaryData extends Serializable {

   /**
    * Gets the base name/prefix of the files for the auxiliary data file items
    * (e.g. "vm" for "vm.mf" and "vm.cert")
    *
    * @return the base name
    */
   String getBaseName();

   /**
    * Whether the manifest is included.
    *
    * @return {@code true} if included
    */
   boolean hasManifest();

   /**
    * Returns the byte array of the manifest.
    *
    * @return the byte array of the manifest
    */
   byte[] getManifestBytes();

   /**
    * Whether the certificate is included.
    *
    * @return {@code true} if included
    */
   boolean hasCertificate();

   /**
    * Returns the byte array of the certificate.
    *
    * @return the byte array of the certificate
    */
   byte[] getCertificateBytes();
}

/*
 * Value holder tying a file name to a checksum and the algorithm that produced it; the constructor
 * sets all three fields, getters read them, and two instances are equal when all three fields
 * match.
 */
package com.vmware.ovfs.util;

public class ChecksumInfo {
   private String fileName;
   private OvfChecksumAlgorithm checksumAlgorithm;
   private String checksum;

   public ChecksumInfo(String fileName, OvfChecksumAlgorithm checksumAlgorithm, String checksum) {
      this.fileName = fileName;
      this.checksumAlgorithm = checksumAlgorithm;
      this.checksum = checksum;
   }

   public String getFileName() {
      return fileName;
   }

   public OvfChecksumAlgorithm getChecksumAlgorithm() {
      return checksumAlgorithm;
   }

   public String getChecksum() {
      return checksum;
   }

   @Override
   public boolean equals(Object other) {
      // instanceof already yields false for null, so the explicit null test only short-circuits.
      if (other == null || !(other instanceof ChecksumInfo)) {
         return false;
      }
      ChecksumInfo otherChecksumInfo = (ChecksumInfo) other;
      if (this.checksum.equals(otherChecksumInfo.getChecksum()) &&
          this.fileName.equals(otherChecksumInfo.getFileName()) &&
          this.checksumAlgorithm.equals(otherChecksumInfo.getChecksumAlgorithm())) {
         return true;
      }
      return false;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      // Each null field is printed as the word null, e.g.
      // {fileName=a.vmdk,checksumAlgorithm=null,checksum=ab12}.
      builder.append("{fileName=").append(fileName == null ? "null" : fileName)
            .append(",checksumAlgorithm=").append((checksumAlgorithm == null ? "null" : checksumAlgorithm))
            .append(",checksum=").append(checksum == null ? "null" : checksum)
            .append("}");
      return builder.toString();
   }
}

/*
 * Turns OVF manifest text into a map from file name to ChecksumInfo. Each line must match
 * entryPattern, which splits it into algorithm, file name and hex checksum, and the algorithm is
 * then resolved through OvfChecksumAlgorithm. The first line that fails either step aborts the
 * whole parse with one of the two nested exceptions, so no partial map is ever returned.
 */
package com.vmware.ovfs.util;

import com.google.common.base.Charsets;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public final class ManifestParser {
    private static final Logger logger = LoggerHelper.getLogger(ManifestParser.class.getName());
    public static class InvalidManifestEntryException extends RuntimeException {

        private static final long serialVersionUID = -824336359739246055L;

        /**
         * Keeps the offending line verbatim so callers can report exactly what failed.
         */
        String invalidManifestEntry = null;

        public InvalidManifestEntryException(String invalidManifestEntry) {
            super("Invalid OVF manifest entry: " + invalidManifestEntry);
            this.invalidManifestEntry = invalidManifestEntry;
        }

        public String getInvalidManifestEntry() {
            return this.invalidManifestEntry;
        }
    }

    public static class InvalidChecksumAlgorithmException extends
    RuntimeException {

        private static final long serialVersionUID = -824336359739247056L;

        /**
         * Keeps the unrecognised algorithm text as it appeared in the manifest.
         */
        String checksumAlgorithm = null;

        public InvalidChecksumAlgorithmException(String checksumAlgorithm) {
            super("Invalid OVF checksum algorithm: " + checksumAlgorithm);
            this.checksumAlgorithm = checksumAlgorithm;
        }

        public String getChecksumAlgorithm() {
            return this.checksumAlgorithm;
        }

    }
    /**
     * Group 1 is the algorithm, group 2 the file name and group 3 the hex checksum. Text is
     * allowed between ')' and '=', spaces after '=', and anything after the hex digits. Example:
     * "SHA256(disk1.vmdk)= 3fa0" gives "SHA256", "disk1.vmdk" and "3fa0".
     */
    private static final Pattern entryPattern = Pattern
            .compile("(.+)\\((.+)\\).*=\\s*([0-9a-fA-F]+).*");

    /**
     * Parses an OVF manifest content string into a Map<String, ChecksumInfo>
     * keyed by file name.
     */
    public static Map<String, ChecksumInfo> parseManifest(String manifestContent) {

        Map<String, ChecksumInfo> manifestMap = new HashMap<>();

        // Null or empty content gives an empty map rather than an exception.
        if (StringUtils.isEmpty(manifestContent)) {
            return manifestMap;
        }

        Charset charset = Charsets.UTF_8;
        InputStream inputStream = null;

        try {
            // The string is encoded and read back as UTF-8, so readLines splits it on \n or \r\n
            // endings.
            inputStream = new ByteArrayInputStream(
                    manifestContent.getBytes(charset));
            List<String> entries = IOUtils.readLines(inputStream,
                    charset.name());

            for (String entryLine : entries) {
                Matcher entryMatcher = entryPattern.matcher(entryLine);
                // Any line without the NAME(file)=hex form fails here and aborts the parse,
                // including a blank line between entries.
                if (!entryMatcher.matches() || entryMatcher.groupCount() != 3) {
                    logger.error("Invalid manifest line: {0}", entryLine);
                    throw new InvalidManifestEntryException(entryLine);
                }

                String fileName = entryMatcher.group(2);
                String checksumAlgorithm = entryMatcher.group(1);
                // Both manifest names such as SHA256 and digest names such as SHA-256 are
                // accepted; any other spelling, including lowercase, is rejected.
                OvfChecksumAlgorithm algorithm = OvfChecksumAlgorithm.fromAlgorithmName(checksumAlgorithm);
                if (algorithm == null) {
                    logger.error("Checksum algorithm {0} is not supported.", checksumAlgorithm);
                    throw new InvalidChecksumAlgorithmException(checksumAlgorithm);
                }

                String checksum = entryMatcher.group(3);

                ChecksumInfo checksumInfo = new ChecksumInfo(fileName, algorithm,
                        checksum);
                // A file listed twice keeps the checksum from its last line.
                manifestMap.put(checksumInfo.getFileName(), checksumInfo);
            }

            return manifestMap;
        } catch (IOException e) {
            logger.error("Unable to read manifest: {0}", e.getMessage());
            throw new RuntimeException("Error reading manifest: " + e.getMessage());
        } finally {
            if (inputStream != null) {
                // A failure to close is only logged, so it never hides the parse result or an
                // earlier exception.
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.warn("Not able to close stream for manifest: {0}", manifestContent);
                }
            }
        }
    }
}

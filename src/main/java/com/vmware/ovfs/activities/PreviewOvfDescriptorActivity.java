/*
 * Turns a client-supplied OVF descriptor string into an import preview in two phases. phaseBegin
 * rejects an empty descriptor, base64-decodes and gunzips it when the string passes the base64
 * check, and rejects text over the size limit. It then hands control to phaseParseOvfDescriptor,
 * which parses the text leniently through the OvfManager and copies the errors, warnings, infos
 * and referenced file names into a Preview. Each failure finishes the activity with an
 * InvalidArgument error under the invalid_ovf_descriptor key instead of throwing. The descriptor
 * field is overwritten with the decoded text, so the parse phase reads that text.
 */
package com.vmware.ovfs.activities;

import com.vmware.ovf.OvfResult;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.OvfManager;
import com.vmware.ovfs.impl.OvfParseErrorFactory;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.ovf.ImportSessionTypes;
import com.vmware.vcenter.ovf.OvfError;
import com.vmware.vcenter.ovf.OvfInfo;
import com.vmware.vcenter.ovf.OvfWarning;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This transient activity builds an OVF Preview for a given OVF Descriptor.
 */
@TransientActivity
public class PreviewOvfDescriptorActivity extends SimpleActivity<ImportSessionTypes.Preview> {

   /** Logger. */
   private static final Logger logger = LoggerHelper.getLogger(PreviewOvfDescriptorActivity.class);
   /** Instance of phases. */
   private static final PreviewOvfDescriptorActivity PHASES =
         Phases.of(PreviewOvfDescriptorActivity.class);

   /**
    * 1024*1024 = 1048576, so the limit below is 4194304; it is compared with String.length(), so
    * it counts UTF-16 chars, not bytes, and the error message divides it back to 4.
    */
   private static final long MEGA_BYTES = 1024*1024;
   private static final long OVF_FILE_SIZE_LIMIT = 4 * MEGA_BYTES;
   /** A UTF-8 encoded char takes at most three bytes. */
   private static final long MAX_UTF8_BYTES_PER_CHAR = 3;

   @Autowired
   private OvfManager ovfManager;
   /**
    * Null when the default constructor is used; phaseBegin replaces it with the decoded text when
    * the input was encoded.
    */
   private String ovfDescriptor;

   /**
    * Constructor.
    *
    * @param ovfDescriptor the OVF Descriptor
    */
   public PreviewOvfDescriptorActivity(String ovfDescriptor) {
      super(ActivityUtils.newHandle(), ActivityUtils.newEntityId());
      this.ovfDescriptor = ovfDescriptor;
   }

   /**
    * Default constructor.
    */
   public PreviewOvfDescriptorActivity() {
   }

   @Override
   public Phase phaseBegin() {
      // StringUtils.isEmpty is true for both null and "", so an activity built with the default
      // constructor always finishes here with an error.
      if (StringUtils.isEmpty(ovfDescriptor)) {
         String errorMessage = "The given OVF descriptor is empty";
         return finish(
               new VapiErrorBuilder(InvalidArgument.class)
                     .append(MessageKeys.invalid_ovf_descriptor, errorMessage)
                     .build());
      }

      // decode compressed content (if compressed)
      if (Base64.isBase64(ovfDescriptor)) {
         // Commons-codec isBase64 accepts only base64-alphabet characters and whitespace, so a
         // descriptor containing '<' skips decoding, while one made only of such characters is
         // always treated as gzip data.
         try {
            logger.trace("Encoded OVF descriptor content: {0}", ovfDescriptor);
            // Reassigning the field means the size check below and the parse phase both see the
            // decompressed text.
            ovfDescriptor = decodeAndGunzipContent(ovfDescriptor);
         } catch (IOException e) {
            String errorMessage =
                  "The given OVF descriptor is not properly encoded or compressed.";
            return finish(new VapiErrorBuilder(InvalidArgument.class)
                  .append(MessageKeys.invalid_ovf_descriptor, errorMessage)
                  .build());
         }
      }

      // After decoding and unzipping, check if the file is too large
      if (ovfDescriptor.length() > OVF_FILE_SIZE_LIMIT) {
         // Checked after decoding because gzip content can expand far beyond its encoded length;
         // for unencoded input this is simply the raw length.
         String errorMessage =
               "The given OVF descriptor size is bigger than the supported maximum OVF file size: " +
                     OVF_FILE_SIZE_LIMIT / MEGA_BYTES + " Megabytes.";
         return finish(new VapiErrorBuilder(InvalidArgument.class)
               .append(MessageKeys.invalid_ovf_descriptor, errorMessage)
               .build());
      }

      // The parse runs as a separate phase, only after the emptiness, decoding and size checks
      // have passed.
      return PHASES.phaseParseOvfDescriptor();
   }

   private String decodeAndGunzipContent(String content) throws IOException {
      byte[] bytes = Base64.decodeBase64(content);

      try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
           ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
           GZIPInputStream zis = new GZIPInputStream(bis)) {
         // this buffer is for extracting chunk from the content
         byte[] tmpBuffer = new byte[256];
         int n;
         while ((n = zis.read(tmpBuffer)) >= 0) {
            // copy any bytes from the gzip stream to the output
            // stream
            bos.write(tmpBuffer, 0, n);
            // content beyond this point already exceeds the size limit in chars,
            // which is rejected once the descriptor has been decoded
            if (bos.size() > OVF_FILE_SIZE_LIMIT * MAX_UTF8_BYTES_PER_CHAR) {
               // The byte cap is 4194304 * 3 = 12582912; reading stops on the first chunk that
               // crosses it, so at most 256 extra bytes are kept, and any output over the cap
               // decodes to more than 4194304 chars.
               break;
            }
         }

         // If the cap cut a multi-byte sequence, String decoding substitutes a replacement
         // character rather than failing.
         return new String(bos.toByteArray(), StandardCharsets.UTF_8);
      } catch (ZipException e) {
         // Both exceptions are logged and rethrown; phaseBegin maps either to the same "not
         // properly encoded or compressed" error.
         logger.error(e, "The given content is base64 encoded but not in gzip format.");
         throw e;
      } catch (IOException e) {
         logger.error(e, "Error uncompressing decoded content.");
         throw e;
      }
   }

   /**
    * Phase for parsing the ovf descriptor.
    *
    * @return {@link Phase}
    */
   public Phase phaseParseOvfDescriptor() {
      logger.debug("Parsing ovf descriptor: {0}", this.ovfDescriptor);
      try {
         List<String> flags = new ArrayList<>();
         // The single "LAX" flag and the fixed name "descriptor.ovf" are passed to the pre-parse
         // along with the text.
         flags.add("LAX");
         OvfResult<EnvelopeElement> parseDescriptorResult =
               ovfManager.preParseDescriptor(this.ovfDescriptor,
                     "descriptor.ovf", flags);
         ImportSessionTypes.Preview ovfPreview = new ImportSessionTypes.Preview();
         // Errors, warnings and infos are each collapsed by the factory into one object and
         // wrapped in a one-element list, whatever the factory returns.
         OvfError ovfError = OvfParseErrorFactory.asOvfParseError(parseDescriptorResult.getErrors());
         ovfPreview.setErrors(Arrays.asList(ovfError));

         OvfWarning warning = OvfParseErrorFactory.asOvfParseWarning(parseDescriptorResult.getWarnings());
         ovfPreview.setWarnings(Arrays.asList(warning));

         OvfInfo ovfInfo = OvfParseErrorFactory.asOvfParseInfo(parseDescriptorResult.getInfos());
         ovfPreview.setInformation(Arrays.asList(ovfInfo));

         List<ImportSessionTypes.PreviewFile> files = new ArrayList<>();
         // Files are read only when parsing reported no errors, so the files list stays empty
         // otherwise.
         if (!parseDescriptorResult.hasErrors()) {
            for (EnvelopeElement.References.FileElement fileElem : parseDescriptorResult.getResult().getReferences()
                  .getFiles()) {
               ImportSessionTypes.PreviewFile previewFile = new ImportSessionTypes.PreviewFile();
               // Each file reference's href becomes the preview file name.
               previewFile.setName(fileElem.getHref());
               files.add(previewFile);
            }
         }

         ovfPreview.setFiles(files);
         return finish(ovfPreview);
      } catch (Exception e) {
         // Any exception here, including from a missing result or references section, becomes the
         // same InvalidArgument error.
         String errorMessage = "Unable to parse OVF descriptor";
         logger.error(e, errorMessage);
         return finish(new VapiErrorBuilder(InvalidArgument.class)
               .append(MessageKeys.invalid_ovf_descriptor, errorMessage)
               .build());
      }
   }
}

/*
 * Adds certificate handling on top of ConfigHandler for OVF packages whose auxiliary data carry
 * manifest and certificate bytes. Both files are parsed by helpers that report parse warnings and
 * errors to a callback and return null when the bytes are absent or parsing reported errors.
 * queryOvfSync parses only the certificate, discards its issues, and describes the primary
 * certificate as CertificateParams with issuer and subject written as slash-separated DNs.
 * validateTargetSync parses both files, checks the certificate chain, the manifest coverage and
 * the signature over the manifest, and folds every issue found into a single warning.
 */
package com.vmware.ovfs.handler;

import com.vmware.ovf.Manifest;
import com.vmware.ovf.OvfCertificate;
import com.vmware.ovf.OvfIssue;
import com.vmware.ovf.OvfResult;
import com.vmware.ovf.impl.CertUtils;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovfs.OvfAuxiliaryData;
import com.vmware.ovfs.OvfCommons;
import com.vmware.ovfs.OvfParamsContext;
import com.vmware.ovfs.OvfParamsResult;
import com.vmware.ovfs.OvfValidateContext;
import com.vmware.ovfs.OvfValidateResult;
import com.vmware.ovfs.impl.OvfParseErrorFactory;
import com.vmware.vcenter.ovf.CertificateParams;
import com.vmware.vcenter.ovf.OvfWarning;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

public class CertificateHandler extends ConfigHandler {

   private static final Logger logger = LoggerHelper.getLogger(CertificateHandler.class);

   static final String SEPARATOR = "/";

   /**
    * Writes the RDNs in the order LdapName.getRdns returns them, which starts from the rightmost
    * one, so "CN=host,O=lab" becomes "/O=lab/CN=host". Values are escaped by Rdn.escapeValue and
    * then each slash gets a backslash in front, so a value "a/b" is written "a\/b" and cannot be
    * read as a separator.
    */
   static String describeDN(String dn) {
      LdapName leftoverName;
      try {
         leftoverName = new LdapName(dn);
      } catch (InvalidNameException e) {
         logger.error(e, "Invalid DN '{0}'", dn);
         throw new AssertionError("Invalid DN " + dn);
      }
      List<Rdn> rdns = leftoverName.getRdns();

      StringBuilder sb = new StringBuilder();
      for (Rdn rdn : rdns) {
         sb.append(SEPARATOR);
         String type = rdn.getType();
         Object value = rdn.getValue();
         String defaultEscapedValue = Rdn.escapeValue(value);
         String escapedValue = defaultEscapedValue.replace(SEPARATOR, "\\" + SEPARATOR);
         sb.append(type);
         sb.append("=");
         sb.append(escapedValue);
      }

      return sb.toString();
   }

   private static String describe(Principal principal) {
      String name = principal.getName();
      return describeDN(name);
   }

   /**
    * Fills in the type, the issuer and subject DNs in slash form, and the certificate encoded by
    * CertUtils.encode; callers set the self-signed and validity flags afterwards.
    */
   CertificateParams toParam(X509Certificate certificate) {
      CertificateParams params = new CertificateParams();
      params.setType(OvfCommons.getType(params));

      X500Principal issuerPrincipal = certificate.getIssuerX500Principal();
      String issuer = describe(issuerPrincipal);
      params.setIssuer(issuer);

      X500Principal subjectPrincipal = certificate.getSubjectX500Principal();
      String subject = describe(subjectPrincipal);
      params.setSubject(subject);

      String x509 = CertUtils.encode(certificate);
      params.setX509(x509);

      return params;
   }

   /**
    * Warnings are forwarded even when errors exist; the method returns true only if the result has
    * errors, and that tells the parse helpers to drop the parsed value.
    */
   private static boolean checkIssues(ParseIssueCallback callback, OvfResult<?> result) {
      if (result.hasWarnings()) {
         Collection<OvfIssue> warnings = result.getWarnings();
         for (OvfIssue warning : warnings) {
            callback.addWarning(warning);
         }
      }

      if (result.hasErrors()) {
         Collection<OvfIssue> errors = result.getErrors();
         for (OvfIssue error : errors) {
            callback.addError(error);
         }
         return true;
      }

      return false;
   }

   /**
    * Returns null when there are no auxiliary data, no manifest bytes, or parsing reported errors;
    * in the last case the errors have already gone to the callback.
    */
   private static Manifest parseManifest(OvfAuxiliaryData auxiliaryData, ParseIssueCallback callback) {
      if (auxiliaryData == null) {
         logger.trace("No auxiliary data");
         return null;
      }

      String baseName = auxiliaryData.getBaseName();
      byte[] manifestBytes = auxiliaryData.getManifestBytes();
      if (manifestBytes == null) {
         logger.trace("No manifest bytes");
         return null;
      }

      OvfResult<Manifest> result = Manifest.parse(baseName, manifestBytes);
      if (!checkIssues(callback, result)) {
         Manifest mf = result.getResult();
         return mf;
      } else {
         return null;
      }
   }

   /**
    * Works like parseManifest but on the certificate bytes, with the same three cases that return
    * null.
    */
   private static OvfCertificate parseCertificate(OvfAuxiliaryData auxiliaryData, ParseIssueCallback callback) {
      if (auxiliaryData == null) {
         logger.trace("No auxiliary data");
         return null;
      }

      String baseName = auxiliaryData.getBaseName();
      byte[] certificateBytes = auxiliaryData.getCertificateBytes();
      if (certificateBytes == null) {
         logger.trace("No certificate bytes");
         return null;
      }

      OvfResult<OvfCertificate> result = OvfCertificate.parse(baseName, certificateBytes);
      if (!checkIssues(callback, result)) {
         OvfCertificate certificate = result.getResult();
         return certificate;
      } else {
         return null;
      }
   }

   private static interface ParseIssueCallback {
      void addWarning(OvfIssue warning);

      void addError(OvfIssue error);
   }

   /**
    * Shared stateless callback that discards every issue, used where parse problems are not to be
    * reported.
    */
   private static class NullCallback implements ParseIssueCallback {
      private static final NullCallback INSTANCE = new NullCallback();

      private NullCallback() {
         // empty
      }

      public static NullCallback getInstance() {
         return INSTANCE;
      }

      @Override
      public void addWarning(OvfIssue warning) {
         // empty
      }

      @Override
      public void addError(OvfIssue error) {
         // empty
      }
   }

   @Override
   public OvfParamsResult queryOvfSync(OvfParamsContext ctx) {
      // Ignore warnings and errors
      ParseIssueCallback callback = NullCallback.getInstance();

      OvfAuxiliaryData auxiliaryData = ctx.getAuxiliaryData();

      OvfCertificate certificate = parseCertificate(auxiliaryData, callback);
      if (certificate == null) {
         // Without a usable certificate, whether the bytes are missing or parsing failed, the base
         // ConfigHandler answer is returned.
         return super.queryOvfSync(ctx);
      }

      X509Certificate primaryCertificate = certificate.getPrimaryCertificate();

      CertificateParams param = toParam(primaryCertificate);
      param.setIsSelfSigned(certificate.isSelfSigned());
      // The certificate counts as valid only when it reports neither isExpired nor isFuture.
      boolean valid = !certificate.isExpired() && !certificate.isFuture();
      param.setIsValid(valid);

      // In this branch the result holds only the certificate params; super.queryOvfSync is not
      // called.
      OvfParamsResult result = new OvfParamsResult(param);
      // No parse errors or warnings are reported.

      return result;
   }

   /**
    * Collects issues in the order they arrive; validateTargetSync shares one instance between both
    * parse calls so their issues are gathered together.
    */
   private static class RecordingCallback implements ParseIssueCallback {
      private final Collection<OvfIssue> warnings = new ArrayList<>();
      private final Collection<OvfIssue> errors = new ArrayList<>();

      public RecordingCallback() {
         // empty
      }

      @Override
      public void addWarning(OvfIssue warning) {
         warnings.add(warning);
      }

      @Override
      public void addError(OvfIssue error) {
         errors.add(error);
      }

      public Collection<OvfIssue> getWarnings() {
         return warnings;
      }

      public Collection<OvfIssue> getErrors() {
         return errors;
      }
   }

   protected OvfValidateResult validateTargetSync(OvfValidateContext ctx) {
      Collection<OvfIssue> allWarnings = new ArrayList<>();
      Collection<OvfIssue> allErrors = new ArrayList<>();

      OvfAuxiliaryData auxiliaryData = ctx.getAuxiliaryData();

      RecordingCallback callback = new RecordingCallback();
      Manifest manifest = parseManifest(auxiliaryData, callback);
      OvfCertificate certificate = parseCertificate(auxiliaryData, callback);

      allWarnings.addAll(callback.getWarnings());
      allErrors.addAll(callback.getErrors());

      // The chain check needs only the certificate, so it runs even when the manifest is missing
      // or failed to parse.
      if (certificate != null) {
         OvfResult<Void> certChainResult = certificate.validateCertificateChain();
         allWarnings.addAll(certChainResult.getWarnings());
         allErrors.addAll(certChainResult.getErrors());
      }

      if (manifest != null) {
         // auxiliaryData cannot be null here, because parseManifest returns null whenever it is;
         // coverage is checked with isSigned set to false.
         String baseName = auxiliaryData.getBaseName();
         EnvelopeElement envelope = ctx.getEnvelope();
         boolean isSigned = false;
         OvfResult<Void> mfCoverageResult = manifest.validateCoverage(baseName, envelope, isSigned);
         allWarnings.addAll(mfCoverageResult.getWarnings());
         allErrors.addAll(mfCoverageResult.getErrors());
      }

      // The signature check is the only step that needs both parsed files.
      if (certificate != null && manifest != null) {
         OvfResult<Void> signResult = certificate.validateSignature(manifest);
         allWarnings.addAll(signResult.getWarnings());
         allErrors.addAll(signResult.getErrors());
      }

      OvfValidateResult result = new OvfValidateResult();
      // Errors are placed before warnings in the combined list.
      Collection<OvfIssue> allIssues = new ArrayList<>(allErrors.size() + allWarnings.size());
      allIssues.addAll(allErrors);
      allIssues.addAll(allWarnings);

      // Any issue, an error included, is reported as one warning built by
      // OvfParseErrorFactory.asOvfParseWarning, so this method adds no errors to the result; with
      // no issues, nothing is added.
      if (allIssues.size() > 0) {
         // Errors and warnings are reported together as a single warning.

         OvfWarning warning = OvfParseErrorFactory.asOvfParseWarning(allIssues);
         result.addWarning(warning);
      }

      return result;
   }
}

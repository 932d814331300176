// Stand-in for the vAPI binding structure com.vmware.vcenter.ovf.CertificateParams (written from this project's calls).
package com.vmware.vcenter.ovf;

import com.vmware.vapi.bindings.StructBase;

/**
 * Only setters exist here; the vAPI binding also has a getter for each field.
 */
public class CertificateParams extends StructBase {
   public void setIsSelfSigned(Boolean isSelfSigned) { _set("is_self_signed", isSelfSigned); }
   public void setIsValid(Boolean isValid) { _set("is_valid", isValid); }
   public void setIssuer(String issuer) { _set("issuer", issuer); }
   public void setSubject(String subject) { _set("subject", subject); }
   public void setType(String type) { _set("type", type); }
   public void setX509(String x509) { _set("x509", x509); }
}

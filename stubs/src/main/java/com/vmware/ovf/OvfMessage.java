// Stand-in for the OVF library's com.vmware.ovf.OvfMessage message keys (written from this project's calls).
package com.vmware.ovf;

public enum OvfMessage {
   INTERNAL_ERROR("Internal error: {0}"),
   XML_ERROR("XML error: {0}"),
   ELEMENT_MISSING("Element ''{0}'' is missing"),
   ATTRIBUTE_MISSING("Attribute ''{0}'' of element ''{1}'' is missing"),
   VALUE_ILLEGAL("Illegal value ''{0}'' for ''{1}''"),
   DUPLICATE_ID("Duplicate id ''{0}''"),
   NO_SUCH_REFERENCE("''{0}'' refers to ''{1}'', which does not exist"),
   UNKNOWN_SECTION("Unknown section ''{0}'' is required"),
   UNKNOWN_NETWORK("Network ''{0}'' is not declared in the NetworkSection"),
   MALFORMED_DEVICE_ID("Malformed device id ''{0}''"),
   NO_SUCH_CONTROLLER("No controller ''{0}'' for device ''{1}''"),
   UNMATCHED_EXPORT_FILE("No export file matches device ''{0}''"),
   RESOURCE_TYPE_NOT_FOUND("No item of resource type ''{0}'' in configuration ''{1}''"),
   INSTANCE_ID_NOT_FOUND("No item with instance id ''{0}'' in configuration ''{1}''"),
   NO_SUPPORTED_VERSIONS("None of the hardware versions {0} is supported"),
   UNSUPPORTED_DEVICE("Item ''{0}'' of resource type {1} is not supported and is ignored"),
   HARDWARE_LIMIT("{0} ''{1}'' is outside the supported range of hardware version {2}"),
   MANIFEST_ERROR("Manifest: {0}"),
   CERTIFICATE_ERROR("Certificate: {0}");

   private final String template;

   OvfMessage(String template) {
      this.template = template;
   }

   public String getTemplate() {
      return template;
   }

   public String getKey() {
      return "com.vmware.ovf." + name().toLowerCase();
   }
}

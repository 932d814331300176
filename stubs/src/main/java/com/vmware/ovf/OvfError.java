// Stand-in for the OVF library's com.vmware.ovf.OvfError issue category (names shared with vAPI ParseIssue.Category).
package com.vmware.ovf;

public enum OvfError {
   PARSE_ERROR,
   VALIDATION_ERROR,
   INTERNAL_ERROR
}

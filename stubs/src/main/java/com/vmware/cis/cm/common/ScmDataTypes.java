// Stand-in for the component manager data type names com.vmware.cis.cm.common.ScmDataTypes (written from this project's calls).
package com.vmware.cis.cm.common;

public enum ScmDataTypes {
   INTEGER
}

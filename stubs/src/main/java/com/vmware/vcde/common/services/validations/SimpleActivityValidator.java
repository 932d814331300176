// Stand-in for the vCDE interface com.vmware.vcde.common.services.validations.SimpleActivityValidator (written from this project's calls).
package com.vmware.vcde.common.services.validations;

/** An activity that checks its input when it is submitted; validate() throws a vAPI error on bad input. */
public interface SimpleActivityValidator {
   void validate();
}

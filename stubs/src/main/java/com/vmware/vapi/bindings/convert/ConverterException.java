// Stand-in for the vAPI binding exception com.vmware.vapi.bindings.convert.ConverterException (written from this project's calls).
package com.vmware.vapi.bindings.convert;

public class ConverterException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public ConverterException(String message) {
      super(message);
   }

   public ConverterException(String message, Throwable cause) {
      super(message, cause);
   }
}

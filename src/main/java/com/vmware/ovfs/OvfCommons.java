package com.vmware.ovfs;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vcenter.ovf.OvfParams;

import java.util.List;

/**
 * Shared functions for OVFS.
 */
public class OvfCommons {

   /**
    * Determines the type of an OVFS parameter class.
    *
    * @param <P>
    *           structure type
    * @param param
    *           the parameter class
    * @return type name
    */
   public static <P extends Structure> String getType(final Class<P> param) {
      // Type names are simple class names, so two parameter classes with the same simple name in
      // different packages map to the same type.
      return param.getSimpleName();
   }

   /**
    * Determines the type of an OVFS parameter bean.
    *
    * @param <P>
    *           structure type
    * @param param
    *           the parameter bean
    * @return type name
    */
   public static <P extends Structure> String getType(final P param) {
      // getClass() yields Class<? extends P>. The unchecked cast only narrows it to Class<P> so
      // the class overload can be called.
      @SuppressWarnings("unchecked")
      final Class<P> paramCls = (Class<P>) param.getClass();
      return getType(paramCls);
   }

   /**
    * Gets an OVF parameter from a list of parameters.
    *
    * @param <P>
    *           parameter type
    * @param params
    *           list of parameters
    * @param paramClass
    *           parameter class
    * @return parameter
    */
   public static <P extends Structure> P getOvfParameter(
         final List<Structure> params, final Class<P> paramClass) {

      // A null list means no parameters were given. The caller gets null, the same as when no
      // entry matches.
      if (params == null) {
         return null;
      }

      final String paramType = getType(paramClass);

      // Each entry is viewed as OvfParams to read its type tag. The first entry whose tag equals
      // the simple class name wins, and later entries of that type are ignored.
      for (final Structure s : params) {
         final OvfParams ovfParam =
               s._convertTo(OvfParams.class);
         if (paramType.equals(ovfParam.getType())) {
            return s._convertTo(paramClass);
         }
      }

      return null;
   }
}

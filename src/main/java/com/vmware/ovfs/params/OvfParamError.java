package com.vmware.ovfs.params;

import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.impl.OvfQueryError;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcenter.ovf.OvfError;
import com.vmware.vcenter.ovf.OvfMessage;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;

/**
 * This class is an immutable structure for communicating a host of OVF parameter
 * related errors. It contains a
 * {@link com.vmware.ovfs.MessageKeys MessageKey},
 * an {@link #param OVF parameter}, an optional value and an optional parameter. 
 * 
 * <ul>
 *  <li>Message key: {@code invalid_ovf_parameter}</li>
 *  <li>Message key: {@code missing_ovf_parameter}</li>
 *  <li>Message key: {@code missing_privilege_ovf_parameter}</li>
 *  <li>Message key: {@code not_accessible_ovf_parameter}</li>
 *  <li>Message key: {@code too_long_ovf_parameter}</li>
 *  <li>Message key: {@code unexpected_ovf_parameter}</li>
 * </ul>
 * 
 * @see com.vmware.vcenter.ovf
 * @see MessageKeys
 */
public class OvfParamError extends OvfQueryError implements Serializable {
   
   /**
    * Changing this breaks reading back instances serialized earlier. Serialization also fails if
    * value or optionalParam holds an object that is not serializable.
    */
   private static final long serialVersionUID = 1L;
   
   private final MessageKeys messageKey;

   private final OvfParam param;

   private final Object value;
   
   private final Object optionalParam;
   
   /**
    * optionalParam stays null, so messages from these errors have at most two arguments.
    */
   private OvfParamError(MessageKeys messageKey, OvfParam param, Object value) {
      this(messageKey, param, value, null);
   }

   private OvfParamError(MessageKeys messageKey, OvfParam param, Object value,  Object optionalParam) {
      this.messageKey = messageKey;
      this.param = param;
      this.value = value;
      this.optionalParam = optionalParam;
   }
   
   /**
    * Return the message key representing this error
    * @return the underlying error identifier
    */
   public MessageKeys getMessageKey() {
      return messageKey;
   }

   /**
    * Return the core param that is wrong
    * @return the core parameter element
    */
   public OvfParam getParam() {
      return param;
   }

   /**
    * Return the value associated with the core param
    * @return the value of the param
    */
   public Object getValue() {
      return value;
   }
   
   /**
    * Return the optional parameter bound to the core error
    * @return the optional param bound to the error
    */
   public Object getOptionalParam() {
      return optionalParam;
   }

   @Override
   public String toString() {
      // optionalParam is appended right after the closing parenthesis with no separator, so value
      // 3 and optionalParam 5 end the string as "(3)5". A null value prints as "(null)".
      return new StringBuilder(messageKey.name())
            .append(" on ").append(param)
            .append(" (").append(value).append(")")
            .append( optionalParam==null ? "" : optionalParam.toString() )
            .toString();
   }
   
   protected OvfError asOvfInputError() {
       OvfError err = new OvfError();
       // Every error converted here is tagged as an input error, whatever its message key.
       err.setCategory(OvfMessage.Category.INPUT);
       err.setName(getParam().getName());
       // A null value, as from missing(), becomes an empty string here instead of the text "null".
       err.setValue(ObjectUtils.toString(getValue(), ""));
       err.setMessage(getLocalizableMessage());
       return err;
   }
   
   /**
    * The {@link LocalizableMessage LocalizableMessage} for internationalized error presentation
    * @return the vAPI error message for this error
    */
   @Override
   public LocalizableMessage getLocalizableMessage() {
      // The argument count follows the nulls: no value gives one argument (the param name), a
      // value gives two, and a value plus optionalParam gives three. A null value drops
      // optionalParam even when it is set.
      if( value == null )
         return messageKey.getLocalizable(param.getName());
      else if( optionalParam == null )
         return messageKey.getLocalizable(param.getName(), value.toString());
      else
         return messageKey.getLocalizable(param.getName(), value.toString(), optionalParam.toString());
   }

   /**
    * Create an OvfParamError that represents an invalid value of the given param
    * @param param the core param that is wrong
    * @param value the associated value of the core param
    * @return the completed error indication
    */
   public static OvfParamError invalid(OvfParam param, Object value) {
      return new OvfParamError(MessageKeys.invalid_ovf_parameter, param, value);
   }
   
   /**
    * Create an OvfParamError that represents an invalid value of the given param
    * @param param the core param that is wrong
    * @param value the associated value of the core param
    * @param legalValues the set of legal values (not included in the error)
    * @return the completed error indication
    */
   public static OvfParamError notIn(OvfParam param, Object value, Collection<?> legalValues) {
      // Same result as invalid(param, value); the message carries no list of allowed values.
      return OvfParamError.invalid(param, value);
   }
   
   /**
    * Create an OvfParamError that represents the value of the given param was missing
    * @param param the core param missing a value
    * @return the completed error indication
    */
   public static OvfParamError missing(OvfParam param) {
      return new OvfParamError(MessageKeys.missing_ovf_parameter, param, null);
   }
   
   /**
    * Create an OvfParamError that represents the value of the given param being present
    * when it should not have been
    * @param param the core param with a value
    * @param value the unexpected value
    * @return the completed error indication
    */
   public static OvfParamError unexpected(OvfParam param, Object value) {
      return new OvfParamError(MessageKeys.unexpected_ovf_parameter, param, value);
   }
   
   /**
    * Create an OvfParamError that represents the value of the given param being too long
    * @param param the core param persisting a value too long
    * @param value the value to include
    * @param length the maximum length
    * @return the completed error indication
    */
   public static OvfParamError tooLong(OvfParam param, Object value, int length) {
      return new OvfParamError(MessageKeys.too_long_ovf_parameter, param, value);
   }
   
   /**
    * Create an OvfParamError that represents the too many vservice dependencies
    * @param param the core param with too many dependencies
    * @param value the value to include
    * @param length the maximum number of dependencies
    * @return the completed error indication
    */
   public static OvfParamError tooManyVserviceDependencies(OvfParam param, Object value, int length) {
      // The int length is boxed and kept as optionalParam. This is the only factory that passes
      // one, so these messages get a third argument.
      return new OvfParamError(MessageKeys.size_too_many_vservice_dependencies_ovf_parameter, param, value, length);
   }
   
   /**
    * Create an OvfParamError that represents the value of the given param being inaccessible
    * @param param the core param with an inaccessible value
    * @param value the value to include
    * @return the completed error indication
    */
   public static OvfParamError notAccessible(OvfParam param, Object value) {
      return new OvfParamError(MessageKeys.not_accessible_ovf_parameter, param, value);
   }
   
  /**
   * Create an OvfParamError that represents the value of the given param being found non-userconfigurable
   * @param value the non-userconfigurable properties
   * @return the completed error indication
   */
  public static OvfParamError foundNonUserConfigurableProperties(Object value) {
     // The param is fixed to PROPERTY_PARAMS, so callers supply only the offending properties.
     return new OvfParamError(MessageKeys.found_non_user_configurable_properties, SimpleOvfParam.PROPERTY_PARAMS, value);
  }
  
   /**
    * Create an OvfParamError that represents an inaccessible entity with the given privilege
    * @param param the core param referring to the entity
    * @param priv the required privilege
    * @param entity the object reference described as 'type':'identifier'
    * @return the completed error indication
    */
   public static OvfParamError missingPrivilegeForEntity(OvfParam param, String priv, String entity) {
      // Reported under not_accessible_ovf_parameter with the entity string as the value. The
      // message therefore matches notAccessible(param, entity).
      return notAccessible(param, entity);
   }

   /**
    * Create an OvfParamError that represents an un-privileged entity with the given privilege
    * @param param the core param requiring the privilege
    * @param priv the required privilege
    * @return the completed error indication
    */
   public static OvfParamError missingPrivilege(OvfParam param, String priv) {
      // The privilege name is stored as the value, so it becomes the message's second argument.
      return new OvfParamError(MessageKeys.missing_privilege_ovf_parameter, param, priv);
   }
   
   /**
    * @param includedKeys the keys that were mistakenly included into the include keys
    * @return the appropriate error
    */
   public static OvfParamError cannotIncludeBlacklistExtraConfigs(Set<String> includedKeys) {
      // The whole key set is the value, so the message shows it through the set's toString().
      return new OvfParamError(MessageKeys.vmw_extra_config_cannot_include_blacklist, SimpleOvfParam.EXTRA_CONFIG_INCLUDE_KEYS, includedKeys);
   }
   
   /**
    * @param excludedKeys the required keys that were mistakenly included into exclude keys.
    * @return the appropriate error
    */
   public static OvfParamError cannotExcludeRequiredExtraConfigs(Set<String> excludedKeys) {
      return new OvfParamError(MessageKeys.vmw_extra_config_cannot_exclude_required, SimpleOvfParam.EXTRA_CONFIG_EXCLUDE_KEYS, excludedKeys);
   }
   
   /**
    * @param key the message key
    * @param param the param for which the message applies
    * @param value the illegal value for the parameter
    * @return a properly formed OvfParamError
    */
   public static OvfParamError error(MessageKeys key, OvfParam param, Object value)  {
      return new OvfParamError(key, param, value);
   }
   
   /**
    * Builds a sample error for each of six keys, all on OvfParameters.any(). Any other key returns
    * null, so callers must check the result.
    */
   static OvfParamError createForTesting(MessageKeys key)  {
      OvfParamError error;
      OvfParam param = OvfParameters.any();
      switch( key ) {
      case invalid_ovf_parameter:  error = OvfParamError.invalid( param, "foobar"); break;
      case missing_ovf_parameter:  error = OvfParamError.missing( param ); break;
      case missing_privilege_ovf_parameter:  error = OvfParamError.missingPrivilege( param, "foo" ); break;
      case not_accessible_ovf_parameter:  error = OvfParamError.notAccessible( param, "foo" ); break;
      case too_long_ovf_parameter:  error = OvfParamError.tooLong( param, "foobar", 1234 ); break;
      case unexpected_ovf_parameter:  error = OvfParamError.unexpected( param, "foobar" ); break;
      default:
         error = null;
      }
      return error;
   }
   
   /**
    * Each of these five keys has a case in createForTesting, so none of them yields null there.
    */
   static MessageKeys[] getAllOvfParamErrorKeys() {
      return new MessageKeys[] {
            MessageKeys.invalid_ovf_parameter,
           MessageKeys.missing_ovf_parameter,
           MessageKeys.unexpected_ovf_parameter,
           MessageKeys.too_long_ovf_parameter,
           MessageKeys.not_accessible_ovf_parameter
      };
   }
}

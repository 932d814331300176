/*
 * Gathers what a parameter query produces: parameter structures keyed by type name, errors,
 * warnings and infos as OvfQueryError collections, privilege requirements, unauthorized messages
 * and an optional OST node from instantiation. Results are filled through the put and add methods
 * and folded together with addResult. The getters hand out the live collections rather than
 * copies, so a caller that modifies one changes this result.
 */
package com.vmware.ovfs;

import com.vmware.ovfs.authz.PrivilegeRequirement;
import com.vmware.ovfs.impl.OvfQueryError;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vim.binding.vim.OvfConsumer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Container for OVF parameter query results.
 */
public class OvfParamsResult implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * Keys are type names; the one-argument constructor uses OvfCommons.getType, which gives the
    * simple class name, so a later structure of the same type replaces the earlier one.
    */
   private final Map<String, Structure> parameters = new HashMap<>();
   private final Collection<OvfQueryError> errors = new ArrayList<>();
   private final Collection<OvfQueryError> warnings =
         new ArrayList<>();
   private final Collection<OvfQueryError> infos = new ArrayList<>();
   private final Collection<PrivilegeRequirement> privilegeRequirements =
         new ArrayList<>();
   /**
    * Kept apart from errors, so hasErrors stays false when only privilege problems were recorded.
    */
   private final List<LocalizableMessage> unauthorizedMessages = new ArrayList<>();
   private OvfConsumer.OstNode instantiationOstNode = null;

   public OvfParamsResult() {
   }

   public OvfParamsResult(Structure s) {
      parameters.put(OvfCommons.getType(s), s);
   }

   /**
    * Mappings between the type and the params structure class
    */
   public Map<String, Structure> getParameters() {
      return parameters;
   }

   public List<Structure> getParameterList() {
      // Copies the map values into a new list, so changes to the list do not reach the map; the
      // order follows the HashMap and is unspecified.
      return new ArrayList<>(parameters.values());
   }

   public void putParameter(final String type, final Structure params) {
      parameters.put(type, params);
   }

   public void removeParameter(final String type) {
      parameters.remove(type);
   }

   /**
    * Add an OvfQueryError to the result.
    */
   public void addError(final OvfQueryError error) {
      errors.add(error);
   }

   /**
    * True once any error is present, whether added directly or brought in by addResult; warnings
    * and infos never count.
    */
   public boolean hasErrors() {
      if (errors.size() > 0) {
         return true;
      }
      return false;
   }

   public Collection<OvfQueryError> getErrors() {
      return errors;
   }

   /**
    * Add an OvfQueryError to the result.
    */
   public void addWarning(final OvfQueryError warning) {
      warnings.add(warning);
   }

   public boolean hasWarnings() {
      if (warnings.size() > 0) {
         return true;
      }
      return false;
   }

   public Collection<OvfQueryError> getWarnings() {
      return warnings;
   }

   /**
    * Add an OvfQueryError to the result.
    */
   public void addInfo(final OvfQueryError info) {
      infos.add(info);
   }

   public boolean hasInfos() {
      if (infos.size() > 0) {
         return true;
      }
      return false;
   }

   public Collection<OvfQueryError> getInfos() {
      return infos;
   }

   /**
    * Add a PrivilegeRequirement to the result.
    */
   public void addPrivilegeRequirement(
         final PrivilegeRequirement privilegeRequirement) {
      privilegeRequirements.add(privilegeRequirement);
   }

   public Collection<PrivilegeRequirement> getPrivilegeRequirements() {
      return privilegeRequirements;
   }

   /**
    * Add the content of another object to this object.
    */
   public void addResult(OvfParamsResult result) {
      // The lists are appended to, so merging the same result twice duplicates its messages.
      this.warnings.addAll(result.getWarnings());
      this.errors.addAll(result.getErrors());
      this.infos.addAll(result.getInfos());
      // A parameter of the same type in the incoming result replaces the one held here.
      this.parameters.putAll(result.getParameters());
      this.privilegeRequirements.addAll(result.getPrivilegeRequirements());
      this.unauthorizedMessages.addAll(result.getUnauthorizedMessages());

      // A null node in the incoming result is skipped, so one set earlier survives; a non-null
      // node overrides it.
      if (result.getInstantiationOstNode() != null) {
         this.instantiationOstNode = result.getInstantiationOstNode();
      }

   }

   /**
    * Add an error message with a privilege requirements issue.
    */
   public void addUnauthorizedMessage(final LocalizableMessage unauthorized) {
      unauthorizedMessages.add(unauthorized);
   }

   /**
    * Returns a list of error messages with privilege requirements issues.
    */
   public List<LocalizableMessage> getUnauthorizedMessages() {
      return unauthorizedMessages;
   }

   /**
    * OST node created during instantiation.
    */
   public OvfConsumer.OstNode getInstantiationOstNode() {
      return instantiationOstNode;
   }

   public void setInstantiationOstNode(OvfConsumer.OstNode instantiationOstNode) {
      this.instantiationOstNode = instantiationOstNode;
   }
}

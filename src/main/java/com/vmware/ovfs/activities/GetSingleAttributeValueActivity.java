package com.vmware.ovfs.activities;

import com.vmware.ovfs.MessageKeys;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveOptions;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveResult;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.vim.RetrieveResultBlockingFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity to get a single attribute's value for a set of managed entities.
 *
 * @param <T> result type
 */
@TransientActivity
public class GetSingleAttributeValueActivity<T>
         extends SimpleActivity<Map<ManagedObjectReference, T>> {

   private static final Logger logger = LoggerHelper.getLogger(GetSingleAttributeValueActivity.class);

   /**
    * Shared instance through which the next phase is named, as in returning
    * PHASES.phaseGetPropertyCollectorResult() from callPropertyCollector.
    */
   private static final GetSingleAttributeValueActivity<?> PHASES =
            Phases.of(GetSingleAttributeValueActivity.class);

   /**
    * The future is registered and later read under this name, so both calls must use this same
    * constant.
    */
   private static final String RETRIEVE_PROPERTIES_FUTURE_NAME = "retrieveProperties";

   @Autowired
   private VcVimHandleFactory vimHandleFactory;

   /** a list of Moref of vc objects of the same type */
   private Collection<ManagedObjectReference> entityMorefList;
   /** property to retrieve  */
   private String property;
   /** expected class of the property value */
   private Class<T> resultClass;
   /** field to denote if missing property should be ignored*/
   private boolean ignoreMissingResults;
   /**
    * Constructor.
    *
    * @param entityMorefList
    *           a list of Moref of vc objects of the same type
    * @param property
    *           property to retrieve
    * @param resultClass
    *           expected class of the property value
    * @param ignoreMissingResults
    *           field to denote if missing property should be ignored
    */
   public GetSingleAttributeValueActivity(
         Collection<ManagedObjectReference> entityMorefList,
         String property,
         Class<T> resultClass,
         boolean ignoreMissingResults) {
      super(ActivityUtils.newHandle(), ActivityUtils.newEntityId());
      this.entityMorefList = entityMorefList;
      this.property = property;
      this.resultClass = resultClass;
      this.ignoreMissingResults = ignoreMissingResults;
   }

   /**
    * Constructor.
    */
   public GetSingleAttributeValueActivity() {
      super();
   }

   /**
    * Create the filterSpec for the getProperty call
    */
   private static PropertyCollector.FilterSpec createFilterSpec(
         Collection<ManagedObjectReference> morefs,
         String property) {

      List<PropertyCollector.ObjectSpec> objectSpecList = new ArrayList<>();

      // create a ObjectSpec object for each object we want to get properties for
      for (ManagedObjectReference moref : morefs) {
         PropertyCollector.ObjectSpec objectSpec = new PropertyCollector.ObjectSpec();
         objectSpec.setObj(moref);
         objectSpecList.add(objectSpec);
      }

      // create the propertySpec for the requested property only
      PropertyCollector.PropertySpec propertySpec = new PropertyCollector.PropertySpec();

      // The property type comes from the first moref only, so every moref must share that type. An
      // empty collection would throw here, which callPropertyCollector prevents by returning
      // early.
      String wsdlType = morefs.iterator().next().getType();

      VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
      VmodlType vmodlType = typeMap.getVmodlType(wsdlType);
      TypeName typeName = vmodlType.getTypeName();

      propertySpec.setType(typeName);
      // Only the paths in the path set are returned, so each object should carry exactly one
      // property, which the result check relies on.
      propertySpec.setAll(false);
      // set the properties to query on
      // this is a list of string containing all properties that we want returned
      propertySpec.setPathSet(new String[] { property });
      // now create the filter spec object
      PropertyCollector.FilterSpec filterSpec = new PropertyCollector.FilterSpec();
      // set the propertySpec in the filterSpec
      filterSpec.setPropSet(new PropertyCollector.PropertySpec[] { propertySpec });
      filterSpec.setObjectSet(objectSpecList.toArray(new PropertyCollector.ObjectSpec[0]));
      return filterSpec;
   }

   @Override
   public Phase phaseBegin() {
      return callPropertyCollector();
   }

   /**
    * Do the main work of calling the property collector to get the property, registering a future
    * for results.
    *
    * @return the next phase to run
    */
   private Phase callPropertyCollector() {
      // Returning early avoids borrowing a handle and keeps createFilterSpec from reading the
      // first element of an empty collection.
      if (entityMorefList == null || entityMorefList.isEmpty()) {
         // if there are no objects, we can short-circuit because all the results will be
         // empty
         return finish(new HashMap<>());
      }
      // The handle is closed once the request has been issued; the result is read in the next
      // phase from the registered future.
      try (VcVimHandle vcHandle = vimHandleFactory.borrow()) {
         PropertyCollector propertyCollector = vcHandle.getServiceStubFactory()
                  .getPropertyCollector();
         FilterSpec filterSpec = createFilterSpec(entityMorefList, property);
         FilterSpec[] specSet = new FilterSpec[] { filterSpec };
         RetrieveOptions options = new RetrieveOptions();
         RetrieveResultBlockingFuture future = new RetrieveResultBlockingFuture(propertyCollector);
         logger.trace("Requesting property {0} on {1}...", property, entityMorefList);
         propertyCollector.retrievePropertiesEx(specSet, options, future);
         // phaseGetPropertyCollectorResult reads the result under this same name.
         registerFuture(RETRIEVE_PROPERTIES_FUTURE_NAME, future);
         logger.trace("Requested property {0} on {1}", property, entityMorefList);
      }
      return PHASES.phaseGetPropertyCollectorResult();
   }

   /**
    * Wrap up the result of the property collector call.
    *
    * @return the next phase to run
    */
   public Phase phaseGetPropertyCollectorResult() {
      logger.trace("Get property collector result for {0} on {1}...", property, entityMorefList);
      RetrieveResult retrieveResult;
      try {
         retrieveResult =
               (RetrieveResult) getFutureResult(RETRIEVE_PROPERTIES_FUTURE_NAME);
      } catch (ExecutionException e) {
         return finishExecutionException(e, "Error getting property {0} on {1}",
               property, entityMorefList);
      }
      logger.trace("Got property collector result for {0} on {1}: {2}", property,
            entityMorefList, retrieveResult);
      return getPropertyFromPropertyCollectorResult(retrieveResult);
   }

   /**
    * Finish the activity with an unexpected error.
    */
   private Phase finishUnexpectedError(com.vmware.vapi.std.errors.Error error,
                                       String text,
                                       Object... args) {
      logger.error(error, text, args);
      return finish(error);
   }

   /**
    * Retrieves the resolved retrieveResult and populates the moref to property value map. Any
    * problem found is logged and the activity finishes with an error.
    *
    * @param retrieveResult
    *           is the result of executing retrieve from propertyCollector.
    * @return the Property from the retrieveresult.
    */
   private Phase getPropertyFromPropertyCollectorResult(RetrieveResult retrieveResult) {

      ObjectContent[] objects = retrieveResult.getObjects();
      // Unless missing results are ignored, any count difference fails the activity, whether there
      // are fewer or more results. For example, 3 morefs and 2 objects fails.
      if (objects.length != entityMorefList.size() && !ignoreMissingResults) {
         // the number of results doesn't match the number of requested objects
         com.vmware.vapi.std.errors.Error error = VapiErrorBuilder.build(InternalServerError.class,
               MessageKeys.unexpected_error_mismatch_number_of_properties_and_objects,
               entityMorefList.size(), objects.length);
         return finishUnexpectedError(error, "Passed in objects: {0}, got {1}",
               entityMorefList, Arrays.asList(objects));
      }
      // This is reached only when the counts match or missing results are ignored. Only a
      // shortfall is logged; extra objects pass without a warning.
      if (objects.length < entityMorefList.size()) {
         logger.warn("Property {0} is not returned for all entities {1}.", property,
               entityMorefList);
      }

      // Entities with no returned object are left out of the map. An object whose property value
      // is null maps to null.
      Map<ManagedObjectReference, T> resultMap = new HashMap<>();

      for (ObjectContent propResult : objects) {
         DynamicProperty[] properties = propResult.getPropSet();
         ManagedObjectReference retrievedObjectMoref = propResult.getObj();
         // This fails the whole activity even when ignoreMissingResults is set; that flag covers
         // only missing objects, not missing property sets.
         if (properties == null) {
            // a missing property set means a non-existent property,
            // so we make a special error here
            com.vmware.vapi.std.errors.Error error = VapiErrorBuilder.build(InternalServerError.class,
                  MessageKeys.unexpected_error_null_property_result,
                  property);
            return finishUnexpectedError(error,
                  "On object: {0}", retrievedObjectMoref);
         }
         // The path set holds a single path, so anything other than one entry is treated as an
         // unexpected result.
         if (properties.length != 1) {
            com.vmware.vapi.std.errors.Error error = VapiErrorBuilder.build(InternalServerError.class,
                  MessageKeys.unexpected_error_not_one_property,
                  property, properties.length);
            return finishUnexpectedError(error, "On object: {0}, got {1}", retrievedObjectMoref,
                  Arrays.asList(properties));
         }
         DynamicProperty prop = properties[0];
         Object val = prop.getVal();
         // Null values are allowed and stored as null. The isInstance check keeps the cast below
         // from throwing ClassCastException.
         if (val != null && !resultClass.isInstance(val)) {
            // if the property is not of the desired class, we fail
            com.vmware.vapi.std.errors.Error error = VapiErrorBuilder.build(InternalServerError.class,
                  MessageKeys.unexpected_error_unexpected_property_type,
                  property, resultClass.getName(), val);
            return finishUnexpectedError(error, "On object: {0}", retrievedObjectMoref);
         }
         logger.trace("Property {0} on {1} gave {2}", property, retrievedObjectMoref, val);
         T result = resultClass.cast(val);

         // If the same moref is returned more than once, the later value replaces the earlier one.
         resultMap.put(retrievedObjectMoref, result);
      }
      return finish(resultMap);
   }
}

package com.vmware.ovfs.handler;

import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Validates ConfigHandler dependencies are in the correct order.
 */
public class ConfigHandlerOrderValidator {

   private static final Logger logger = LoggerHelper.getLogger(
         ConfigHandlerOrderValidator.class);

   /**
    * Gets dependencies on a ConfigHandler
    */
   interface DependencyGetter {

      /**
       * @param configHandler ConfigHandler instance to check
       * @return Classes of ConfigHandlers the specified ConfigHandler depends on
       */
      Collection<Class<? extends ConfigHandler>> getDependsOn(
            ConfigHandler configHandler);

   }

   /**
    * Gets Import dependencies
    */
   static class ImportDependencyGetter implements DependencyGetter {

      @Override
      public Collection<Class<? extends ConfigHandler>> getDependsOn(
            ConfigHandler configHandler) {
         return configHandler.getImportDependsOn();
      }

      /**
       * Stateless, so one shared instance serves every call.
       */
      public static final ImportDependencyGetter INSTANCE
            = new ImportDependencyGetter();
   }

   /**
    * Gets Export dependencies
    */
   static class ExportDependencyGetter implements DependencyGetter {

      @Override
      public Collection<Class<? extends ConfigHandler>> getDependsOn(
            ConfigHandler configHandler) {
         return configHandler.getExportDependsOn();
      }

      public static final ExportDependencyGetter INSTANCE
            = new ExportDependencyGetter();
   }

   /**
    * Gets Query dependencies
    */
   static class QueryDependencyGetter implements DependencyGetter {

      @Override
      public Collection<Class<? extends ConfigHandler>> getDependsOn(
            ConfigHandler configHandler) {
         return configHandler.getQueryDependsOn();
      }

      public static final QueryDependencyGetter INSTANCE
            = new QueryDependencyGetter();
   }

   /**
    * Pair of ConfigHandlers displayed as dependantClass depending
    * on dependeeClass
    */
   private static class ConfigHandlerPair {

      private final Class<? extends ConfigHandler> dependeeClass;
      private final Class<? extends ConfigHandler> dependantClass;

      public ConfigHandlerPair(Class<? extends ConfigHandler> dependeeClass,
                               Class<? extends ConfigHandler> dependantClass) {
         this.dependeeClass = dependeeClass;
         this.dependantClass = dependantClass;
      }

      @Override
      public String toString() {
         // Renders as, for example, "com.x.B depending on com.x.A", with the dependant first.
         return new StringBuilder(dependantClass.getName())
               .append(" depending on ")
               .append(dependeeClass.getName())
               .toString();
      }

   }

   /**
    * Checks that each of the ConfigHandlers specified have their dependsOn
    * dependencies in the list
    *
    * @param configHandlers List of ConfigHandler, each of which will be checked
    * @param dependencyGetter all getDependsOn classes must be in configHandlers
    * @param description what is being checked, to include in error message
    * @throws AssertionError If there are missing dependencies, or
    * ordered incorrectly
    */
   private static void doValidateOrder(List<ConfigHandler> configHandlers,
                                       DependencyGetter dependencyGetter,
                                       String description
   ) throws AssertionError {
      logger.trace("Validating dependencies wrt {0}...", description);
      // Positions here match configHandlers, so indexOf gives a handler's place in the list. If a
      // class appears twice, indexOf returns its first position.
      List<Class<? extends ConfigHandler>> classes
            = new ArrayList<Class<? extends ConfigHandler>>(
                  configHandlers.size());
      for (ConfigHandler configHandler : configHandlers) {
         classes.add(configHandler.getClass());
      }
      Collection<ConfigHandlerPair> missing
            = new ArrayList<ConfigHandlerPair>();
      Collection<ConfigHandlerPair> wrongOrder
            = new ArrayList<ConfigHandlerPair>();
      for(ConfigHandler configHandler : configHandlers) {
         Collection<Class<? extends ConfigHandler>> dependsOn
               = dependencyGetter.getDependsOn(configHandler);
         // getDependsOn must return a non-null collection. An empty one means the handler is
         // skipped.
         if(dependsOn.size() > 0) {
            Class<? extends ConfigHandler> dependantClass
                  = configHandler.getClass();
            int dependantIndex = classes.indexOf(dependantClass);
            for(Class<? extends ConfigHandler> dependeeClass : dependsOn) {
               int dependeeIndex = classes.indexOf(dependeeClass);
               // A dependee class that has no instance anywhere in the list is reported as
               // missing.
               if(dependeeIndex < 0) {
                  missing.add(new ConfigHandlerPair(dependeeClass,
                        dependantClass));
               }
               else if(dependeeIndex > dependantIndex){
                  // A dependee must sit at a lower index than its dependant. For example, with [A,
                  // B] where A depends on B, B's index 1 is greater than A's index 0, so the order
                  // is wrong. An equal index (a class depending on itself) passes.
                  wrongOrder.add(new ConfigHandlerPair(dependeeClass,
                        dependantClass));
               }
            }
         }
      }
      // Success only when both collections are empty. In that case nothing is thrown and only a
      // trace line is written.
      if(!(missing.size() > 0 || wrongOrder.size() > 0)) {
         logger.trace("Validated dependencies wrt {0}", description);
      }
      else {
         StringBuilder sb = new StringBuilder();
         sb.append("Dependency problems for ").append(description).append("; ");
         if(missing.size() > 0) {
            sb.append("Missing dependencies: ").append(missing);
         }
         if(wrongOrder.size() > 0) {
            // sb already holds the "Dependency problems" prefix, so the separator is added whether
            // or not a missing part was written.
            if(sb.length() > 0) {
               sb.append(". ");
            }
            sb.append("Dependencies in wrong order: ").append(wrongOrder);
         }
         String msg = sb.toString();
         logger.error(msg);
         // Every problem of this kind is collected before this point, so one error lists all
         // missing and misordered pairs for the kind.
         throw new AssertionError(msg);
      }
   }

   /**
    * Same as doValidateOrder but logs any runtime exception and re-throws
    * @param configHandlers List of ConfigHandlers, all of which will be checked
    * @param dependencyGetter all getDependsOn classes must be in configHandlers
    * @param description what is being checked, to include in error message
    * @throws AssertionError If there are missing dependencies, or
    * ordered incorrectly
    */
   static void validateOrder(List<ConfigHandler> configHandlers,
                             DependencyGetter dependencyGetter,
                             String description
   ) throws AssertionError {
      // Only RuntimeException is caught and logged here. The AssertionError for a failed check is
      // an Error, so it passes through untouched; it was already logged before being thrown.
      try {
         doValidateOrder(configHandlers, dependencyGetter, description);
      } catch (RuntimeException e) {
         logger.error(e, "Error validating order wrt {0}", description);
         throw e;
      }
   }

   /**
    * Checks that all ConfigHandlers specified have their import dependsOn
    * dependencies in the list
    *
    * @param configHandlers List of ConfigHandler, all of which will be checked
    * @throws AssertionError If there are missing dependencies, or
    * ordered incorrectly
    */
   public static void validateImportOrder(
         List<ConfigHandler> configHandlers
   ) throws AssertionError {
      validateOrder(configHandlers, ImportDependencyGetter.INSTANCE, "import");
   }

   /**
    * Checks that all ConfigHandlers specified have their export dependsOn
    * dependencies in the list
    *
    * @param configHandlers List of ConfigHandler, all of which will be checked
    * @throws AssertionError If there are missing dependencies, or
    * ordered incorrectly
    */
   public static void validateExportOrder(
         List<ConfigHandler> configHandlers
   ) throws AssertionError {
      validateOrder(configHandlers, ExportDependencyGetter.INSTANCE,
            "export");
   }

   /**
    * Checks that all ConfigHandlers specified have their query dependsOn
    * dependencies in the list
    *
    * @param configHandlers List of ConfigHandler, all of which will be checked
    * @throws AssertionError If there are missing dependencies, or
    * ordered incorrectly
    */
   public static void validateQueryOrder(
         List<ConfigHandler> configHandlers
   ) throws AssertionError {
      validateOrder(configHandlers, QueryDependencyGetter.INSTANCE,
            "query");
   }

   /**
    * Checks that all ConfigHandlers specified have their
    * import/export/query dependsOn dependencies in the list
    *
    * @param configHandlers List of ConfigHandler, all of which will be checked
    * @throws AssertionError If there are missing dependencies, or
    * ordered incorrectly
    */
   public static void validateOrder(
         List<ConfigHandler> configHandlers
   ) throws AssertionError {
      // The first kind that fails throws. Export and query are then not checked, so one call
      // reports problems for one kind at most.
      validateImportOrder(configHandlers);
      validateExportOrder(configHandlers);
      validateQueryOrder(configHandlers);
   }

}

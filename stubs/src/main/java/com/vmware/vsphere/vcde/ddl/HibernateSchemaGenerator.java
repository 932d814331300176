// Stand-in for the vCDE DDL tool com.vmware.vsphere.vcde.ddl.HibernateSchemaGenerator (written from this project's calls).
package com.vmware.vsphere.vcde.ddl;

import java.io.File;
import java.util.EnumSet;

import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.tool.schema.TargetType;

/**
 * Writes the DDL (create statements) of the entities mapped by a hibernate cfg resource, without
 * a database. Arguments: [output file] (default: standard output) [dialect class] (default: the
 * cfg's dialect, else PostgreSQL).
 */
public class HibernateSchemaGenerator {

   private final String cfgResource;

   public HibernateSchemaGenerator(String cfgResource) {
      this.cfgResource = cfgResource.startsWith("/") ? cfgResource.substring(1) : cfgResource;
   }

   public void generateMain(String[] args) {
      String outputFile = args.length > 0 ? args[0] : null;
      StandardServiceRegistryBuilder builder = new StandardServiceRegistryBuilder().configure(cfgResource);
      if (args.length > 1) {
         builder.applySetting(AvailableSettings.DIALECT, args[1]);
      } else if (!builder.getSettings().containsKey(AvailableSettings.DIALECT)) {
         builder.applySetting(AvailableSettings.DIALECT, "org.hibernate.dialect.PostgreSQL10Dialect");
      }
      builder.applySetting("hibernate.temp.use_jdbc_metadata_defaults", false);
      builder.applySetting(AvailableSettings.HBM2DDL_AUTO, "none");
      StandardServiceRegistry registry = builder.build();
      try {
         Metadata metadata = new MetadataSources(registry).buildMetadata();
         SchemaExport export = new SchemaExport();
         export.setFormat(true);
         export.setDelimiter(";");
         export.setHaltOnError(true);
         if (outputFile != null) {
            new File(outputFile).delete();
            export.setOutputFile(outputFile);
            export.createOnly(EnumSet.of(TargetType.SCRIPT), metadata);
         } else {
            export.createOnly(EnumSet.of(TargetType.STDOUT), metadata);
         }
      } finally {
         StandardServiceRegistryBuilder.destroy(registry);
      }
   }
}

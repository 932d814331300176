/*
 * Runs the schema generator's main with one output path, then checks that the written DDL holds
 * the dirty marker's sequence, its table with a bytea column, and its timestamp index.
 */
package com.vmware.ovfs.ddl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OvfHibernateSchemaGeneratorTest {

   @Test
   void mainWritesTheDdlOfTheConfiguredEntities(@TempDir Path dir) throws Exception {
      // The JUnit temp directory is removed after the test.
      Path postgres = dir.resolve("ovf.sql");
      OvfHibernateSchemaGenerator.main(new String[] { postgres.toString() });
      String ddl = Files.readString(postgres);
      assertTrue(ddl.contains("create sequence vdc_sq_dirty_marker_id"), ddl);
      assertTrue(ddl.contains("create table vdc_dirty_marker") && ddl.contains("opaque_data bytea"), ddl);
      assertTrue(ddl.contains("create index vdc_ix_dirty_marker_timestamp on vdc_dirty_marker (time_stamp)"), ddl);
   }
}

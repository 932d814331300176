/*
 * Binds the inherited Hibernate schema generator to the classpath resource
 * /META-INF/ovf-hibernate.cfg.xml and runs it from a command line, passing its arguments on
 * unchanged to generateMain.
 */
package com.vmware.ovfs.ddl;

import com.vmware.vsphere.vcde.ddl.HibernateSchemaGenerator;

public class OvfHibernateSchemaGenerator extends HibernateSchemaGenerator {

   /**
    * Default Constructor
    */
   public OvfHibernateSchemaGenerator() {
      super("/META-INF/ovf-hibernate.cfg.xml");
   }

   /**
    * Runs the generator
    */
   public static void main(String[] args) {
      new OvfHibernateSchemaGenerator().generateMain(args);
   }
}

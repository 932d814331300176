// Stand-in for the vCDE configuration service com.vmware.vcde.configuration.ConfigurationService (written from this project's calls).
package com.vmware.vcde.configuration;

import com.vmware.vim.binding.sca.configuration.metadata.PropertyDescriptor;
import com.vmware.vim.binding.sca.configuration.metadata.XSFacet;
import com.vmware.vsphere.vcde.scm.ScmConfigDefinition;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The service's configuration, in memory. It starts with the values of the keys that the service
 * reads without a default (the session time-outs); a key never set takes the system property of that
 * name. setProperty checks a value against the configuration definitions (their validate() and the
 * min/max facets of the property).
 */
public class ConfigurationService {

   private final Map<String, String> properties = new ConcurrentHashMap<>();

   @Autowired(required = false)
   private List<ScmConfigDefinition> definitions = Collections.emptyList();

   public ConfigurationService() {
      properties.put("ovf.import.session.timeout.minutes", "60");
      properties.put("ovf.export.session.timeout.minutes", "60");
   }

   public String getString(String key) {
      return value(key);
   }

   public int getInt(String key) {
      return Integer.parseInt(required(key));
   }

   public int getInt(String key, int defaultValue) {
      String value = value(key);
      return value == null ? defaultValue : Integer.parseInt(value.trim());
   }

   public long getLong(String key) {
      return Long.parseLong(required(key));
   }

   public boolean getBoolean(String key) {
      return Boolean.parseBoolean(required(key));
   }

   public boolean getBoolean(String key, boolean defaultValue) {
      String value = value(key);
      return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
   }

   public void setProperty(String key, String value) {
      for (ScmConfigDefinition definition : definitions) {
         if (!definition.validate(key, value) || !withinFacets(definition, key, value)) {
            throw new IllegalArgumentException("Invalid value " + value + " for configuration key " + key);
         }
      }
      if (value == null) {
         properties.remove(key);
      } else {
         properties.put(key, value);
      }
   }

   private String value(String key) {
      String value = properties.get(key);
      return value != null ? value : System.getProperty(key);
   }

   private String required(String key) {
      String value = value(key);
      if (value == null) {
         throw new IllegalArgumentException("No value for configuration key " + key);
      }
      return value.trim();
   }

   private static boolean withinFacets(ScmConfigDefinition definition, String key, String value) {
      if (definition.getDefintion() == null || definition.getDefintion().getType() == null
            || definition.getDefintion().getType().getProperties() == null) {
         return true;
      }
      for (PropertyDescriptor prop : definition.getDefintion().getType().getProperties()) {
         if (!key.equals(prop.getName()) || prop.getFacets() == null) {
            continue;
         }
         for (XSFacet facet : prop.getFacets()) {
            switch (facet.getType()) {
            case MININCLUSIVE:
               if (!isNumber(value) || Long.parseLong(value.trim()) < Long.parseLong(facet.getValue())) {
                  return false;
               }
               break;
            case MAXINCLUSIVE:
               if (!isNumber(value) || Long.parseLong(value.trim()) > Long.parseLong(facet.getValue())) {
                  return false;
               }
               break;
            default:
               break;
            }
         }
      }
      return true;
   }

   private static boolean isNumber(String value) {
      return value != null && value.trim().matches("-?\\d{1,18}");
   }
}

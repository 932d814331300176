// Stand-in for the vCDE utility com.vmware.vcde.localization.MessageKeysUtil (written from this project's calls).
package com.vmware.vcde.localization;

import com.vmware.vapi.std.LocalizableMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The message of one key of a MessageKeys enum. The id is the prefix plus the constant's name; the
 * text is read from the bundle named by the enum: the resource "a/b.properties" for the bundle
 * "a.b" (or "a.b.properties"), UTF-8, under the id or the bare constant name. A message with
 * arguments is a java.text.MessageFormat pattern (an apostrophe inside a word needs no doubling);
 * a key missing from the bundle gives the id.
 */
public class MessageKeysUtil {

   private static final Map<String, Properties> BUNDLES = new ConcurrentHashMap<>();

   private final String name;
   private final String id;
   private final String bundleBaseName;

   public MessageKeysUtil(Enum<?> key, String idPrefix, String bundleBaseName) {
      this.name = key.name();
      this.id = idPrefix + key.name();
      this.bundleBaseName = bundleBaseName;
   }

   public String getBundleKey() {
      return id;
   }

   public String getDefault(Object... args) {
      Properties bundle = BUNDLES.computeIfAbsent(bundleBaseName, MessageKeysUtil::load);
      String template = bundle.getProperty(id, bundle.getProperty(name));
      if (template == null) {
         return args == null || args.length == 0 ? id : id + " " + Arrays.toString(args);
      }
      if (args == null || args.length == 0) {
         return template;
      }
      // an apostrophe inside a word (can't, it's) is text, not a MessageFormat quote
      return MessageFormat.format(template.replaceAll("(?<=\\p{L})'(?=\\p{L})", "''"), args);
   }

   public LocalizableMessage getLocalizable(Object... args) {
      List<String> texts = new ArrayList<>();
      if (args != null) {
         for (Object arg : args) {
            texts.add(String.valueOf(arg));
         }
      }
      return new LocalizableMessage(id, getDefault(args), texts);
   }

   private static Properties load(String baseName) {
      Properties bundle = new Properties();
      ClassLoader loader = MessageKeysUtil.class.getClassLoader();
      for (String path : new String[] { baseName.replace('.', '/') + ".properties", baseName + ".properties" }) {
         try (InputStream in = loader.getResourceAsStream(path)) {
            if (in != null) {
               try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                  bundle.load(reader);
               }
               break;
            }
         } catch (IOException e) {
            throw new UncheckedIOException("Cannot read message bundle " + path, e);
         }
      }
      return bundle;
   }
}

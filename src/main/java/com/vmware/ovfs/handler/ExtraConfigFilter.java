package com.vmware.ovfs.handler;

import com.google.common.base.Charsets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

class ExtraConfigFilter {

   // Extra Config Keys contain a list of keys.
   // Each key should be in the following format,
   //   a) A key per line
   //   b) A comment line starts with an '#', which should be ignored.
   //   c) Whitespace around the key is ignored.

   private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+");// Use to detect a number
   private static final String DIGIT_FORMAT = "%d";
   private final Set<String> keySet;

   public ExtraConfigFilter(InputStream is) throws IOException {
      keySet = readLines(is);
   }

   public ExtraConfigFilter() { keySet = Collections.emptySet(); }

   private static Set<String> readLines(InputStream is) throws IOException {
      var reader = new BufferedReader(new InputStreamReader(is, Charsets.UTF_8));
      Set<String> set = new HashSet<>();
      String line = reader.readLine();
      while (line != null) {
         // Only a '#' in the first column marks a comment; "  #x" is kept as the key "#x".
         if (!line.startsWith("#") && !line.trim().isEmpty()) {
            set.add(line.trim().toLowerCase(Locale.ROOT));
         }
         line = reader.readLine();
      }
      return set;
   }

   public boolean contains(String key) {
      return keySet.contains(formatKey(key));
   }

   /**
    * Each run of digits becomes "%d", so "ethernet0.present" matches a file line
    * "ethernet%d.present". File lines are only trimmed and lowercased, so they must already use
    * "%d".
    */
   private String formatKey(String key) {
      Objects.requireNonNull(key, "Key is null");
      return NUMBER_PATTERN.matcher(key.toLowerCase(Locale.ROOT)).replaceAll(DIGIT_FORMAT);
   }

   public List<String> asList() {
      return new ArrayList<>(keySet);
   }
}

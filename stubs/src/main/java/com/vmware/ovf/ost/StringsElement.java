// Stand-in for the OVF library's com.vmware.ovf.ost.StringsElement (a message bundle; written from this project's calls).
package com.vmware.ovf.ost;

import javax.xml.XMLConstants;

import com.vmware.ovf.impl.XNode;

public class StringsElement extends Element {
   private static final long serialVersionUID = 1L;

   public StringsElement(XNode node) {
      super(node);
   }

   public String getLang() {
      String l = node.attr(XMLConstants.XML_NS_URI, "lang");
      return l == null ? "" : l;
   }

   /** "" when the strings are embedded in the descriptor. */
   public String getFileRef() {
      String f = node.attr("fileRef");
      return f == null ? "" : f;
   }

   /** Matches a locale such as en_US against xml:lang ("en-US"); a language alone matches either way. */
   public boolean matchLocale(String locale) {
      if (locale == null) {
         return false;
      }
      String want = locale.replace('_', '-').toLowerCase();
      String have = getLang().replace('_', '-').toLowerCase();
      if (want.equals(have)) {
         return true;
      }
      return language(want).equals(have) || want.equals(language(have));
   }

   private static String language(String tag) {
      return tag.contains("-") ? tag.substring(0, tag.indexOf('-')) : tag;
   }
}

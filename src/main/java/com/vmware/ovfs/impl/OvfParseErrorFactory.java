package com.vmware.ovfs.impl;

import com.vmware.ovf.OvfIssue;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcenter.ovf.OvfError;
import com.vmware.vcenter.ovf.OvfInfo;
import com.vmware.vcenter.ovf.OvfMessage;
import com.vmware.vcenter.ovf.OvfWarning;
import com.vmware.vcenter.ovf.ParseIssue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;

/**
 * Converts from OVF parser classes to VAPI classes.
 */
public class OvfParseErrorFactory {

   // Avoids NPEs and replaces null with empty string.
   private static String toString(Object o) {
      return ObjectUtils.toString(o, "");
   }

   /**
    * Returns a collection of {@linkplain ParseIssue}s corresponding to the specified collection of
    * {@linkplain OvfIssue}s. In case of an empty collection - returns an empty list.
    *
    * @param ovfIssues
    *           collection of parser issues
    * @return list of VAPI parse issues.
    */
   public static List<ParseIssue> asParseIssues(Collection<OvfIssue> ovfIssues) {
      // A null collection throws NullPointerException. The list is pre-sized to the issue count.
      final List<ParseIssue> parseIssues = new ArrayList<ParseIssue>(ovfIssues.size());
      for (OvfIssue ovfIssue : ovfIssues) {
         ParseIssue ovfParseIssue = new ParseIssue();
         ovfParseIssue.setMessage(ovfIssue.getLocalizableMessage());
         ovfParseIssue.setLineNumber(ovfIssue.getLineNumber());
         ovfParseIssue.setColumnNumber(ovfIssue.getColumnNumber());
         // The category is mapped by enum constant name. A parser error with no same-named
         // ParseIssue.Category makes valueOf throw IllegalArgumentException.
         ovfParseIssue.setCategory(com.vmware.vcenter.ovf.ParseIssue.Category.valueOf(ovfIssue.getOvfError().name()));
         // A null file name becomes an empty string.
         ovfParseIssue.setFile(toString(ovfIssue.getFilename()));
         parseIssues.add(ovfParseIssue);
      }
      return parseIssues;
   }

   /**
    * Returns a collection of {@linkplain LocalizableMessage}s corresponding to the specified
    * collection of {@linkplain OvfIssue}s. In case of an empty collection - returns an empty list.
    *
    * @param ovfIssues
    *           collection of parser issues
    * @return list of VAPI parse messages.
    */
   public static List<LocalizableMessage> asParseMessages(Collection<OvfIssue> ovfIssues) {
      final List<LocalizableMessage> parseInfos = new ArrayList<>(ovfIssues.size());
      for (final OvfIssue ovfIssue : ovfIssues) {
         parseInfos.add(ovfIssue.getLocalizableMessage());
      }
      return parseInfos;
   }

   /**
    * Returns an {@linkplain OvfError} of Category VALIDATION corresponding to the specified
    * collection of {@linkplain OvfIssue}s, which are OVF Parse errors. In case of an empty
    * collection - returns an error without issues.
    *
    * @param ovfIssues
    *           collection of parser issues
    * @return OvfError of Category {@linkplain OvfMessage.Category}.VALIDATION
    */
   public static OvfError asOvfParseError(Collection<OvfIssue> ovfIssues) {
      // The category is VALIDATION whatever the issues are, including for an empty collection.
      final OvfError ovfParseError = new OvfError();
      ovfParseError.setCategory(OvfMessage.Category.VALIDATION);
      final List<ParseIssue> parseIssues = asParseIssues(ovfIssues);
      ovfParseError.setIssues(parseIssues);
      return ovfParseError;
   }

   /**
    * Returns an {@linkplain OvfWarning} of Category VALIDATION corresponding to the specified
    * collection of {@linkplain OvfIssue}s, which are OVF Parse warnings. In case of an empty
    * collection - returns a warning without issues.
    *
    * @param ovfIssues
    *           collection of parser issues
    * @return OvfWarning of Category {@linkplain OvfMessage.Category}.VALIDATION
    */
   public static OvfWarning asOvfParseWarning(Collection<OvfIssue> ovfIssues) {
      // Reuses the error mapping, so warnings carry the same VALIDATION category and issue
      // conversion as errors.
      final OvfError ovfParseError = asOvfParseError(ovfIssues);
      // Builds the warning from the error structure.
      @SuppressWarnings("unchecked")
      final OvfWarning ovfParseWarning = ovfParseError._convertTo(OvfWarning.class);
      return ovfParseWarning;
   }

   /**
    * Returns an {@linkplain OvfInfo} corresponding to the specified {@linkplain OvfIssue}s, which
    * are OVF Parse info messages. In case of an empty collection - returns an info without messages.
    *
    * @param ovfIssues
    *           collection of parser issues
    * @return OvfInfo containing the messages of the issues
    */
   public static OvfInfo asOvfParseInfo(Collection<OvfIssue> ovfIssues) {
      // Only the messages are kept; line, column, file and category are dropped.
      final OvfInfo ovfParseInfo = new OvfInfo();
      final List<LocalizableMessage> parseInfos = asParseMessages(ovfIssues);
      ovfParseInfo.setMessages(parseInfos);
      return ovfParseInfo;
   }

}

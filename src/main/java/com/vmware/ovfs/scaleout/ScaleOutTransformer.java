package com.vmware.ovfs.scaleout;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.vmware.ovf.Ovf;
import com.vmware.ovf.OvfException;
import com.vmware.ovf.handler.ovf11.StartupSectionElement;
import com.vmware.ovf.handler.ovf20.ScaleOutSectionElement;
import com.vmware.ovf.ost.ContentElement;
import com.vmware.ovf.ost.Element;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovf.ost.EnvelopeUtils;
import com.vmware.ovf.ost.MsgElement;
import com.vmware.ovf.ost.SectionElement;
import com.vmware.ovf.ost.StringsElement;
import com.vmware.ovf.ost.VirtualSystemCollectionElement;
import com.vmware.ovf.ost.VirtualSystemElement;
import com.vmware.vcenter.ovf.ScaleOutParams;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.namespace.QName;

import org.apache.commons.lang3.StringUtils;

/**
 * Rewrites an envelope so that each child of a VirtualSystemCollection appears once per instance
 * count. IDs and names get a "-N" suffix, and startup items are duplicated to match the new
 * children.
 */
public class ScaleOutTransformer extends ScaleOutCommons {
   private static final Logger logger = LoggerHelper.getLogger(ScaleOutTransformer.class);

   /** Set to false to never skip */
   private static final boolean SKIP_WHEN_NO_SCALEOUT_SECTIONS = false;

   /** Set to false to get the first configuration with ID (else ID-1) */
   private static final boolean ALWAYS_MODIFY_IDS = true;

   /** Should we postfix VM names with the scaleout index?
    *
    * If set to false, scaled out VMs will retain the same names.  If set to true, VM names
    * will be postfixed with -1 for the first one, -2 for the second, etc.
    * */
   private static final boolean POSTFIX_VM_NAMES = true;

   /** If ALWAYS_MODIFY_IDS is true, we scale out all sections with an index starting at this
    * value.  */
   private static final int SCALEOUT_INDEX_START = 1;

   /** When we don't want to modify an ID, this is the index we pass to
    * functions.  Since 0 is used to indicate that a thing isn't scaled out, it's convenient
    * to pick this constant for readability.  */
   private static final int SCALEOUT_INDEX_NOT_SCALED_OUT = 0;

   /** Should we skip when no scaleout section?
    *
    * Note that in the future, we might want something a bit more complicated
    * with respect to groups: currently, if a scaleout group is specified non-trivially (eg. != 1)
    * but there isn't a corresponding ID in the OVF, there's a different error.  If there's no
    * scaleout section and the group setting is non-trivial at all, we should probably throw
    * an exception (although not in this function). */
   private static boolean shouldSkipWhenNoScaleoutSections() {
      // While this constant is false, the early return in applyScaleOut(EnvelopeElement, ...)
      // never fires, so every envelope is rebuilt.
      return SKIP_WHEN_NO_SCALEOUT_SECTIONS;
   }

   private static boolean shouldPostfixVmNames() {
      return ScaleOutTransformer.POSTFIX_VM_NAMES;
   }

   private static boolean shouldScaleOutId(int scaleOutIndex) {
      // With ALWAYS_MODIFY_IDS true, this is true for every index, including 0, so every ID in the
      // tree gets a suffix.
      return ALWAYS_MODIFY_IDS || scaleOutIndex > SCALEOUT_INDEX_NOT_SCALED_OUT;
   }

   /** Get a potentially-scaled-out ID
    *
    * When scaleOutIndex is SCALEOUT_INDEX_NOT_SCALED_OUT, this function
    * technically doesn't need to do anything, but we add SCALEOUT_INDEX_START
    * to the ID to make it easier to compare scaled out and unscaled out IDs
    * by eye.  That behavior isn't necessary and simply makes things easier
    * to verify by eye.
    *
    * @param originalId the ID to scale out
    * @param scaleOutIndex the index at which to scale out
    *
    * @return the scaled out ID
    */
   private static String scaleOutId(String originalId, int scaleOutIndex) {
      // Index 0 and index 1 give the same suffix. For example, "vm" becomes "vm-1" both when not
      // scaled out and as the first copy.
      if (scaleOutIndex == SCALEOUT_INDEX_NOT_SCALED_OUT) {
         return originalId + "-" + SCALEOUT_INDEX_START;
      } else {
         return originalId + "-" + scaleOutIndex;
      }
   }

   /**
    * The name is trimmed, and a missing name counts as empty. At index 0 the name is left as is,
    * even though the ID still gets a suffix.
    */
   private static String scaleOutName(ContentElement content,
         int scaleOutIndex) {
      MsgElement sourceNameMsg = content.getName();
      String sourceName;
      if (sourceNameMsg != null) {
         sourceName = StringUtils.trim(sourceNameMsg.getText());
      } else {
         sourceName = "";
      }

      String scaledOutName;
      if (scaleOutIndex != SCALEOUT_INDEX_NOT_SCALED_OUT) {
         String suffix = "-" + scaleOutIndex;
         // Keep the name including its suffix within 80 characters
         String truncated = StringUtils.left(sourceName,
               80 - suffix.length());
         scaledOutName = truncated + suffix;
      } else {
         scaledOutName = sourceName;
      }
      return scaledOutName;
   }

   private static VirtualSystemElement applyScaleOutToVS(VirtualSystemElement vs, Stack<String> vscPath,
         Map<String, Long> groupIdToInstanceCount, int scaleOutIndex)
         throws OvfException {
      if (shouldScaleOutId(scaleOutIndex)) {
         String id = vs.getOvfId();
         String scaledOutId = scaleOutId(id, scaleOutIndex);
         VirtualSystemElement scaledOut;
         // The builder path carries over ID, info, name and sections in their original order.
         // copy() keeps the source name.
         if (shouldPostfixVmNames()) {
            String scaledOutName = scaleOutName(vs, scaleOutIndex);
            VirtualSystemElement.Builder builder = VirtualSystemElement.builder();
            builder.id(scaledOutId);
            builder.info(vs.getInfo());
            builder.name(scaledOutName);
            Collection<SectionElement> sections = vs.getSections();
            for (SectionElement section : sections) {
               builder.section(section);
            }
            scaledOut = builder.build();
         } else {
            scaledOut = vs.copy(scaledOutId);
         }
         return scaledOut;
      } else {
         // Reached only when ALWAYS_MODIFY_IDS is false and the index is 0.
         return vs;
      }
   }

   /**
    * Copies only the element's extra attributes, keyed by QName.
    */
   private static void copyAttributes(Element source, Element.Builder target) {
      Map<QName, String> anyAttributes = source.getAnyAttributes();
      for (Map.Entry<QName, String> entry : anyAttributes.entrySet()) {
         target.attribute(entry.getKey(), entry.getValue());
      }
   }

   /**
    * Sets ID, name, info and extra attributes. Children and sections are added by the caller.
    */
   private static void copyVSCBasics(VirtualSystemCollectionElement source,
         VirtualSystemCollectionElement.Builder target, int scaleOutIndex)
         throws OvfException {
      String id = source.getOvfId();
      String scaledOutId;
      if (ScaleOutTransformer.shouldScaleOutId(scaleOutIndex)) {
         scaledOutId = scaleOutId(id, scaleOutIndex);
      } else {
         scaledOutId = id;
      }
      target.id(scaledOutId);
      String targetName = scaleOutName(source, scaleOutIndex);
      target.name(targetName);
      target.info(source.getInfo());
      copyAttributes(source, target);
   }

   /**
    * Each item is replaced by one item per scaled-out ID of the child it refers to, with the same
    * order, actions, delays and wait flag.
    */
   private static StartupSectionElement applyScaleOutToStartupSection(StartupSectionElement section,
         com.google.common.collect.Multimap<String, String> idToScaledOutIds) throws OvfException {
      StartupSectionElement.Builder builder = StartupSectionElement.builder();
      copyAttributes(section, builder);
      Collection<? extends StartupSectionElement.ItemElement> items = section.getItems();
      for (StartupSectionElement.ItemElement item : items) {
         String id = item.getId();
         // A Guava multimap returns an empty collection for an unknown key, so an item whose ID
         // has no children here is dropped.
         Collection<String> scaledOutIds = idToScaledOutIds.get(id);
         for (String scaledOutId : scaledOutIds) {
            StartupSectionElement.ItemElement.Builder itemBuilder = StartupSectionElement.ItemElement.builder();
            itemBuilder.id(scaledOutId);
            itemBuilder.order(item.getOrder());
            itemBuilder.startAction(item.getStartAction());
            itemBuilder.startDelay(item.getStartDelay());
            itemBuilder.stopAction(item.getStopAction());
            itemBuilder.stopDelay(item.getStopDelay());
            itemBuilder.waitingForGuest(item.isWaitingForGuest());
            StartupSectionElement.ItemElement scaledOutItem = itemBuilder.build();
            builder.item(scaledOutItem);
         }
      }
      StartupSectionElement scaledOutSection = builder.build();

      return scaledOutSection;
   }

   private static void copySections(VirtualSystemCollectionElement source, VirtualSystemCollectionElement.Builder target,
         com.google.common.collect.Multimap<String, String> idToScaledOutIds) throws OvfException {
      List<SectionElement> sections = source.getSections();
      // The ScaleOut section is dropped because its counts are already applied to the children.
      // Other sections keep their order.
      for (SectionElement section : sections) {
         if ((Object) section instanceof ScaleOutSectionElement) {
            // skip it!
         } else if (section instanceof StartupSectionElement) {
            StartupSectionElement startupSection = (StartupSectionElement)section;
            StartupSectionElement scaledOut = applyScaleOutToStartupSection(startupSection, idToScaledOutIds);
            target.section(scaledOut);
         } else {
            target.section(section);
         }
      }
   }

   private static VirtualSystemCollectionElement applyScaleOutToVSC(VirtualSystemCollectionElement vsc, Stack<String> vscPath,
         Map<String, Long> groupIdToInstanceCount, int scaleOutIndex) throws OvfException {
      String vscId = vsc.getOvfId();
      // Pushed before createIdToInstanceCount so the lookup sees a path that includes this
      // collection. An exception skips the pop, which only a fresh stack per public call makes
      // harmless.
      vscPath.push(vscId);

      VirtualSystemCollectionElement.Builder vscBuilder = VirtualSystemCollectionElement.builder();
      copyVSCBasics(vsc, vscBuilder, scaleOutIndex);

      Map<String, Long> idToInstanceCount = createIdToInstanceCount(vsc, vscPath, groupIdToInstanceCount);

      // HashMultimap stores each key's values as a set, so duplicate IDs collapse, and copies of
      // one item come out in no defined order.
      com.google.common.collect.Multimap<String, String> idToScaledOutIds = HashMultimap.create();

      Collection<ContentElement> children = vsc.getChildren();
      for (ContentElement child : children) {
         String id = child.getOvfId();
         // A count of 1 keeps one child at index 0. A count of 0 or less runs no loop, so the
         // child and its startup items disappear.
         int multiplier = getInstanceCount(idToInstanceCount, id);
         if (multiplier == 1) {
            ContentElement scaledOutChild = applyScaleOut(child, vscPath, groupIdToInstanceCount,
                  SCALEOUT_INDEX_NOT_SCALED_OUT);
            vscBuilder.content(scaledOutChild);
            idToScaledOutIds.put(id, scaledOutChild.getOvfId());
         } else {
            for (int i = 0; i < multiplier; i++) {
               // A count of 3 gives indices 1, 2 and 3, so "web" becomes "web-1", "web-2" and
               // "web-3".
               int scaledOutIndex = SCALEOUT_INDEX_START + i;
               // A nested collection takes this index for its own ID and name, while its children
               // use their own counts.
               ContentElement scaledOutChild = applyScaleOut(child, vscPath, groupIdToInstanceCount, scaledOutIndex);
               vscBuilder.content(scaledOutChild);
               idToScaledOutIds.put(id, scaledOutChild.getOvfId());
            }
         }
      }

      // Must come after the child loop, because the startup rewrite needs every scaled-out ID
      // already in the map.
      copySections(vsc, vscBuilder, idToScaledOutIds);

      VirtualSystemCollectionElement scaledOut = vscBuilder.build();
      vscPath.pop();
      return scaledOut;
   }

   /**
    * Any other content type throws AssertionError. That is not wrapped by the public method's
    * catch, but the finally still restores the context.
    */
   private static ContentElement applyScaleOut(ContentElement contentElement, Stack<String> vscPath,
         Map<String, Long> groupIdToInstanceCount, int scaleOutIndex) throws OvfException {
      if (contentElement instanceof VirtualSystemElement) {
         VirtualSystemElement vs = (VirtualSystemElement) contentElement;
         return applyScaleOutToVS(vs, vscPath, groupIdToInstanceCount, scaleOutIndex);
      } else if (contentElement instanceof VirtualSystemCollectionElement) {
         VirtualSystemCollectionElement vsc = (VirtualSystemCollectionElement) contentElement;
         return applyScaleOutToVSC(vsc, vscPath, groupIdToInstanceCount, scaleOutIndex);
      } else {
         throw new AssertionError("Unexpected content element: " + contentElement);
      }
   }

   private static boolean isNoScaleOut(EnvelopeElement envelope, ScaleOutParams scaleOutParams) {
      // scaleOutParams is not consulted here. Only the presence of a ScaleOut section decides.
      if (!EnvelopeUtils.hasSection(envelope, ScaleOutSectionElement.class, true)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Get a scaled out copy of the envelope.
    * @param envelope the envelope to scale out
    * @param scaleOutParams the scale out parameters
    * @return the scaled out envelope
    * @throws ApplyScaleOutException if scale out fails
    */
   public static EnvelopeElement applyScaleOut(EnvelopeElement envelope, ScaleOutParams scaleOutParams) throws ApplyScaleOutException {
      if (isNoScaleOut(envelope, scaleOutParams) && shouldSkipWhenNoScaleoutSections()) {
         return envelope;
      } else {
         // The context in place before the call is restored in finally, or cleared if there was
         // none, on success and on failure alike.
         Ovf previousContext = Ovf.getContext();
         EnvelopeElement scaledOut;
         try {
            // Set up the OVF context matching the envelope's namespace
            QName qName = envelope.getQName();
            String namespaceURI = qName.getNamespaceURI();
            // Only the OVF 1.x envelope namespace selects Ovf1. Any other namespace gets Ovf2.
            if ("http://schemas.dmtf.org/ovf/envelope/1".equals(namespaceURI)) {
               Ovf.Ovf1.getInstance().setupContext();
            } else {
               Ovf.Ovf2.getInstance().setupContext();
            }

            EnvelopeElement.Builder envelopeBuilder = EnvelopeElement.builder();
            // References, envelope-level sections and string bundles pass through unchanged. Only
            // the content tree is rebuilt.
            envelopeBuilder.references(envelope.getReferences());

            List<SectionElement> sections = envelope.getSections();
            for (SectionElement section : sections) {
               envelopeBuilder.section(section);
            }

            List<StringsElement> strings = envelope.getStrings();
            for (StringsElement string : strings) {
               envelopeBuilder.strings(string);
            }

            ContentElement contentElement = envelope.getContent();
            Stack<String> vscPath = new Stack<>();
            Map<String, Long> groupIdToInstanceCount = createGroupIdToInstanceCount(scaleOutParams);

            // The top element starts at index 0, so its name is unchanged but its ID still gets
            // "-1".
            ContentElement scaledOutContent = applyScaleOut(contentElement, vscPath, groupIdToInstanceCount, SCALEOUT_INDEX_NOT_SCALED_OUT);
            envelopeBuilder.content(scaledOutContent);
            scaledOut = envelopeBuilder.build();
         } catch (OvfException e) {
            // Only OvfException is wrapped. Runtime exceptions propagate as they are.
            logger.error(e, "Error applying scaleout");
            throw new ApplyScaleOutException(envelope, scaleOutParams, e);
         } finally {
            if (previousContext == null) {
               Ovf.clearContext();
            } else {
               previousContext.setupContext();
            }
         }
         return scaledOut;
      }
   }
}

/*
 * Counts the vApps and VMs that a scale-out deployment of an envelope would produce. compute
 * builds the group-count map and walks the content tree recursively. Each virtual system counts as
 * one VM, and each collection counts as one vApp plus its children's totals, each multiplied by
 * that child's instance count. A shared stack of collection IDs tracks the current path, so that
 * group IDs match the ones built in ScaleOutCommons.
 */
package com.vmware.ovfs.scaleout;

import com.vmware.ovf.ost.ContentElement;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovf.ost.VirtualSystemCollectionElement;
import com.vmware.ovf.ost.VirtualSystemElement;
import com.vmware.vcenter.ovf.ScaleOutParams;

import java.util.Collection;
import java.util.Map;
import java.util.Stack;

/**
 * A tool for computing the number of vApps and VMs scale out deployment would create, depending
 * on the instance count parameters
 */
public class ScaleOutSizeComputer extends ScaleOutCommons {

   private static ScaledOutSize getScaledOutSizeForVSC(final VirtualSystemCollectionElement vsc,
         Stack<String> vscPath, Map<String, Long> groupIdToInstanceCount) {
      final String vscId = vsc.getOvfId();
      // The push must come before createIdToInstanceCount, because group IDs include the
      // collection's own ID. The matching pop below restores the path for sibling collections.
      vscPath.push(vscId);

      final Map<String, Long> idToInstanceCount = createIdToInstanceCount(vsc, vscPath,
            groupIdToInstanceCount);

      // Starts at 1 to count this collection itself as a vApp, and no VM belongs to the collection
      // directly.
      int vappCount = 1;
      int vmCount = 0;

      final Collection<ContentElement> children = vsc.getChildren();
      for (final ContentElement child : children) {
         final ScaledOutSize childSize = getScaledOutSize(child, vscPath, groupIdToInstanceCount);

         final int childVappCount = childSize.getVappCount();
         final int childVmCount = childSize.getVmCount();

         final String id = child.getOvfId(); // the child might be a VSC!
         final int multiplier = getInstanceCount(idToInstanceCount, id);
         // Worked example: a root holding VM "vm" scaled to 3 and an unscaled sub-collection with
         // 2 VMs. The sub-collection returns (1, 2), so the root gives vApps 1 + 3*0 + 1*1 = 2 and
         // VMs 3*1 + 1*2 = 5.
         vappCount += multiplier * childVappCount;
         vmCount += multiplier * childVmCount;
      }

      vscPath.pop();

      return new ScaledOutSize(vappCount, vmCount);
   }

   /**
    * A single shared instance is enough for any plain virtual system, which always contributes
    * zero vApps and one VM.
    */
   private static final ScaledOutSize FOR_VM = new ScaledOutSize(0, 1);

   private static ScaledOutSize getScaledOutSize(ContentElement contentElement,
         Stack<String> vscPath, Map<String, Long> groupIdToInstanceCount) {
      if (contentElement instanceof VirtualSystemElement) {
         return FOR_VM;
      } else if (contentElement instanceof VirtualSystemCollectionElement) {
         final VirtualSystemCollectionElement vsc = (VirtualSystemCollectionElement) contentElement;
         return getScaledOutSizeForVSC(vsc, vscPath, groupIdToInstanceCount);
      } else { // sanity
         // Only virtual systems and collections are expected as content, and any other element
         // type stops the computation with an AssertionError.
         throw new AssertionError("Unexpected content element: " + contentElement);
      }
   }

   public static ScaledOutSize compute(EnvelopeElement envelope, ScaleOutParams scaleOutParams) {
      final ContentElement content = envelope.getContent();
      // A fresh stack for each call means paths never leak between computations, even if an
      // earlier walk threw partway through.
      Stack<String> vscPath = new Stack<String>();
      Map<String, Long> groupIdToInstanceCount = createGroupIdToInstanceCount(scaleOutParams);
      return getScaledOutSize(content, vscPath, groupIdToInstanceCount);
   }

}

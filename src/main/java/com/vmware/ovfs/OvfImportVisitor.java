package com.vmware.ovfs;

import com.vmware.ovf.ost.ContentElement;
import com.vmware.ovf.ost.VirtualSystemCollectionElement;

import java.util.List;

/**
 * Visitor to access the VappTree and the OVF import (OST) tree.
 */
public abstract class OvfImportVisitor {
   /**
    * The argument order is node first, then tree, the reverse of the export visitor. No ancestor
    * stack is passed.
    */
   public abstract void visit(final ContentElement oeNode, final VAppTree tree);

   /**
    * Visits the OVF import tree and VAppTree for the given import context.
    *
    * @param ctx     import context
    * @param visitor visitor for import context
    */
   public static void accept(final OvfImportContext ctx, final OvfImportVisitor visitor) {
      accept(ctx.getEnvelope().getContent(), ctx.getTree(), visitor);
   }

   /**
    * Accepts the visitor and visits root and children of OST node and VAppTree node specified.
    *
    * @param node    root node of OST
    * @param tree    root node of VAppTree
    * @param visitor visitor
    */
   private static void accept(final ContentElement node, final VAppTree tree,
         final OvfImportVisitor visitor) {
      // visit
      visitor.visit(node, tree);

      // Virtual systems are leaves, so recursion stops after they are visited.
      if (!(node instanceof VirtualSystemCollectionElement)) {
         // Nodes other than collections have no children to visit.
         return;
      }

      // visit children
      final VirtualSystemCollectionElement collection = (VirtualSystemCollectionElement) node;
      assert tree.isVApp() : "VAppTree node has VirtualSystemCollectionElement but is not vApp";
      final List<VAppTree> vappTreeChildren = tree.getChildren();
      // Children follow VAppTree order. Descriptor children without a matching VAppTree child are
      // skipped.
      for (final VAppTree vappTreeChild : vappTreeChildren) {
         final String ovfId = vappTreeChild.getOvfId();
         final ContentElement child
               = collection.getChild(ovfId);
         // With assertions off, a missing child reaches visit as null and recursion stops there.
         assert child != null : "No child with ovfId: " + ovfId;
         accept(child, vappTreeChild, visitor);
      }
   }
}

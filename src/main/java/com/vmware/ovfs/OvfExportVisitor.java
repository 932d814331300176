package com.vmware.ovfs;

import com.vmware.ovf.ost.ContentElement;
import com.vmware.ovf.ost.VirtualSystemCollectionElement;

import java.util.List;
import java.util.Stack;

/**
 * Visitor to access the VappTree and the OVF descriptor tree. Provides information about the
 * predecessors of accepted elements under the root.
 */
public abstract class OvfExportVisitor {
   /**
    * By default the stack is dropped and the two-argument overload is called. A subclass must
    * override one of the two.
    */
   public void visit(final VAppTree tree, final ContentElement oeNode,
         final Stack<VAppTree> predecessors) {
      visit(tree, oeNode);
   }

   /**
    * The default throws, so a subclass that overrides neither overload fails on the root node.
    */
   public void visit(final VAppTree tree, final ContentElement oeNode) {
      throw new UnsupportedOperationException("Implement me");
   }

   /**
    * Visits the OVF export tree and VAppTree for the given export context.
    *
    * @param ctx     export context
    * @param visitor visitor for export context
    */
   public static void accept(final OvfExportContext ctx, final OvfExportVisitor visitor) {
      // A fresh stack for each traversal. The root is visited with it empty.
      final Stack<VAppTree> predecessors = new Stack<>();
      accept(ctx.getTree(), ctx.getEnvelope().getContent(), visitor, predecessors);
   }

   /**
    * Accepts the visitor and visits root and children of VAppTree and Virtual System Collection
    * node specified.
    *
    * @param tree          root node of VAppTree
    * @param oeNode        virtual system collection or single virtual system node
    * @param visitor       visitor
    * @param predecessors  predecessor for the VAppTree node
    */
   private static void accept(final VAppTree tree, final ContentElement oeNode,
         final OvfExportVisitor visitor, final Stack<VAppTree> predecessors) {
      // visit
      visitor.visit(tree, oeNode, predecessors);

      // The node is visited before it is pushed, so the stack holds only its ancestors, with the
      // nearest at the top.
      if (!(oeNode instanceof VirtualSystemCollectionElement)) {
         // Nodes other than collections have no children to visit.
         return;
      }

      // Add the current VAppTree node on the predecessors stack so that children know
      // about the current collection parent.
      assert tree.isVApp() : "VAppTree node has VirtualSystemCollectionElement but is not vApp";
      predecessors.push(tree);

      // recursively visit children
      final VirtualSystemCollectionElement collection = (VirtualSystemCollectionElement) oeNode;
      final List<VAppTree> vappTreeChildren = tree.getChildren();
      // Children follow VAppTree order. Descriptor children with no matching VAppTree child are
      // never visited.
      for (final VAppTree vappTreeChild : vappTreeChildren) {
         final String ovfId = vappTreeChild.getOvfId();
         final ContentElement child
               = collection.getChild(ovfId);
         // With assertions off, a missing child is passed on as null. The visitor then receives a
         // null node and recursion stops there.
         assert child != null : "No child with ovfId: " + ovfId;
         accept(vappTreeChild, child, visitor, predecessors);
      }

      // Popping restores the stack for the next sibling, so siblings see the same ancestors.
      predecessors.pop();
   }

}

/*
 * Walks a VAppTree breadth-first using a FIFO queue of path and node pairs, starting from the
 * root. Each call to next dequeues one node and records it as current. If that node is a vApp,
 * next also enqueues its children, with paths extended by the separator and each child's
 * normalized OVF id.
 */
package com.vmware.ovfs;

import com.vmware.ovf.util.StringUtil;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Iterator for VApp tree.  Never modifies the VAppTree.
 */
public class VAppTreeIterator implements Iterator<Pair<String, VAppTree>> {

   private final LinkedList<Pair<String, VAppTree>> queue;
   private Pair<String, VAppTree> current;

   public VAppTreeIterator(final VAppTree root) {
      queue = new LinkedList<>();
      queue.add(new ImmutablePair<>(
            VAppTree.SYSTEM_TREE_PATH_SEPARATOR +
            StringUtil.normalizeEntityName(root.getOvfId()), root));
   }

   /**
    * Null before the first call to next; after that, the path of the node last returned.
    */
   public String getPath() {
      if (current == null) {
         return null;
      }
      return current.getLeft();
   }

   @Override
   public boolean hasNext() {
      return !queue.isEmpty();
   }

   @Override
   public Pair<String, VAppTree> next() {
      if (!hasNext()) {
         throw new NoSuchElementException();
      }
      current = queue.removeFirst();
      if (current.getRight().isVApp()) {
         for (final VAppTree child : current.getRight().getChildren()) {
            // Built from the parent's path, so each path lists every ancestor's normalized id from
            // the root down.
            queue.addLast(new ImmutablePair<>(
                  getPath() + VAppTree.SYSTEM_TREE_PATH_SEPARATOR +
                  StringUtil.normalizeEntityName(child.getOvfId()), child));
         }
      }
      return current;
   }

   @Override
   public void remove() {
      throw new UnsupportedOperationException();
   }

}

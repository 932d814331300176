package com.vmware.vdcs.vapp.activities;

import com.google.common.util.concurrent.Futures;

import java.io.Serializable;
import java.util.concurrent.Future;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Abstract visitor for vApp tree nodes. An object of this type should be created and passed to
 * {@link TraverseVAppTreeNodeActivity} to visit every node in the tree.<br>
 * <br>
 * In principle visitVApp and visitResourcePool can be ignored in simple implementations which
 * do not pass values to children.
 * <br>
 * The visitor is a serializable object and likewise its fields must also be serializable.
 *
 * @param <F> The type of the result the nodes produce.
 */
public abstract class VAppTreeNodeVisitor<F> implements Serializable {

   /** Serial version UID */
   private static final long serialVersionUID = 1L;

   /**
    * Set only in handleError and never cleared. It is serialized with the visitor and shared by
    * every activity of one traversal, since the same visitor is handed to each child.
    */
   private boolean inError = false;

   /**
    * Is called when visiting vm nodes.
    *
    * @param clientToken
    *    Client token to be used for calls to services.
    * @param vmId
    *    vAPI identifier of the vm.
    * @param parentResult
    *    result of the parent.
    *
    * @return result of the visit.
    */
   public abstract Future<?> visitVm(String clientToken, String vmId, F parentResult);

   /**
    * Is called when visiting vApp nodes.
    *
    * @param clientToken
    *    Client token to be used for calls to services.
    * @param vAppId
    *    vAPI identifier of the vApp.
    * @param parentResult
    *    result of the parent.
    *
    * @return result of the visit.
    */
   public abstract Future<F> visitVApp(String clientToken, String vAppId, F parentResult);

   /**
    * Is called when visiting resource pool nodes.
    *
    * @param clientToken
    *    Client token to be used for calls to services.
    * @param resPoolId
    *    vAPI identifier of the resource pool.
    * @param parentResult
    *    result of the parent.
    *
    * @return result of the visit.
    */
   public abstract Future<F> visitResourcePool(String clientToken, String resPoolId, F parentResult);

   /**
    * Is called with the result of visiting a vApp or resource pool node, before its children are visited. <br>
    * <br>
    * The default implementation does nothing, override it to change the behavior.
    *
    * @param nodeId
    *    vAPI identifier of the node.
    * @param result
    *    result of the node.
    */
   public void nodeResult(String nodeId, F result) {
      // default is no-op
   }

   /**
    * Checked before children are started, so after any failure no new children begin. Visits
    * already running are not stopped.
    */
   public boolean isInError() {
      return inError;
   }

   /**
    * Gets called when the activity execution fails. Clients may override this
    * in order to define how particular exceptions are handled. This allows a
    * failed activity to perform cleanup and provide more helpful error messages.
    *
    * @param throwable
    *    The throwable which has not been handled by phase exception handlers.
    * @param nodeId
    *    identifier of the node where the error occurred
    * @return cleanup result.
    */
   public Pair<Throwable, Future<Object>> handleError(Throwable throwable, String nodeId) {
      // Set before returning, so other nodes stop starting children even while cleanup is still
      // pending.
      inError = true;
      // The default does no cleanup. An already completed future lets the failed activity finish
      // at once.
      Future<Object> futureToWaitFor = Futures.<Object>immediateFuture(null);
      // Left is the error the activity finishes with. Right is awaited before finishing.
      return Pair.of(ExceptionUtils.toVapiException(throwable), futureToWaitFor);
   }

   /**
    * Override this method if traversing children sequentially is desired
    * or you have synchronization requirements.
    *
    * @param nodeId
    *    identifier of the parent node
    */
   public boolean traverseChildrenSequential(String nodeId) {
      // The default is parallel: all children of a node are submitted at once.
      return false;
   }

}

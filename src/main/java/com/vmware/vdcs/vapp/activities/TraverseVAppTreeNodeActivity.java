package com.vmware.vdcs.vapp.activities;

import com.vmware.vcloud.activity.PhaseExceptions;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.fault.VimFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity for traversing a vApp/resource pool tree. The traversal is done starting from a node which can be vApp,
 * vm or resource pool. Before traversing a child there is a chance to pass a value to the child and for each visited
 * node the client has a chance to do some action.
 *
 */
@TransientActivity
public class TraverseVAppTreeNodeActivity<T> extends SimpleActivity<Void> {

   /** Logger */
   private static final Logger logger = LoggerHelper
         .getLogger(TraverseVAppTreeNodeActivity.class);

   private static final String NODE_FUTURE = "visitNode";
   private static final String RP_CHILDREN_FUTURE = "rpChildren";
   private static final String VM_CHILDREN_FUTURE = "vmChildren";
   private static final String CLEANUP_FUTURE = "cleanup";

   /**
    * Phase proxy, used to name the next phase and its arguments.
    */
   private static final TraverseVAppTreeNodeActivity<?> PHASES =
         Phases.of(TraverseVAppTreeNodeActivity.class);

   /**
    * Handle factory
    */
   @Autowired
   private VcVimHandleFactory handleFactory;

   /**
    * Activity executor.
    */
   @Autowired
   private SimpleActivityExecutor executor;

   private VAppTreeNodeVisitor<T> visitor;

   /** The initial value that will be passed to the current node */
   private T initialParentValue;

   /** Type of the current node */
   private VAppTreeNodeType type;

   /** ID of the current node */
   private String nodeId;

   /**
    * Empty constructor.
    */
   public TraverseVAppTreeNodeActivity() {
   }

   /**
    * Constructor.
    *
    * @param activityHandle
    *    The id to be used for the activity.
    * @param initialParentValue
    *    The initial value that will be passed to the current node
    * @param type
    *    Type of the current node
    * @param nodeId
    *    ID of the current node
    * @param visitor
    *    An object for visiting the node objects in the vApp tree
    */
   public TraverseVAppTreeNodeActivity(String activityHandle, T initialParentValue,
         VAppTreeNodeType type, String nodeId, VAppTreeNodeVisitor<T> visitor) {
      // A null handle is replaced by a new client token.
      super((activityHandle == null ? ActivityUtils.newClientToken() : activityHandle), nodeId);
      this.type = type;
      this.nodeId = nodeId;
      this.visitor = visitor;
      this.initialParentValue = initialParentValue;
   }

   /**
    * Start the traversal from this node.
    */
   public Phase phaseBegin() {
      // Dispatch based on the type of the current node
      switch (type) {
      case VAPP:
         return processVAppNode(initialParentValue);
      case VM:
         return processVmNode(initialParentValue);
      case RESOURCE_POOL:
         return processResourcePoolNode(initialParentValue);
      }
      // Reached only for an enum constant that has no case above.
      throw new AssertionError("Unexpected enum value: " + type);
   }

   /**
    * Visits a vApp node.
    * @param parentValue The result from visiting the parent vApp/resource pool
    */
   private Phase processVAppNode(T parentValue) {
      // Each visit gets its own new client token.
      Future<T> future = visitor.visitVApp(ActivityUtils.newClientToken(), nodeId, parentValue);
      registerFuture(NODE_FUTURE, future);
      // Children are listed in a later phase, so the visit result can be awaited first.
      return PHASES.phaseGetChildren(nodeId);
   }

   /**
    * Visits a resource pool node.
    * @param parentValue The result from visiting the parent vApp/resource pool
    */
   private Phase processResourcePoolNode(T parentValue) {
      Future<T> future = visitor.visitResourcePool(ActivityUtils.newClientToken(), nodeId, parentValue);
      registerFuture(NODE_FUTURE, future);
      return PHASES.phaseGetChildren(nodeId);
   }

   @PhaseExceptions(Exception.class)
   Phase phaseGetChildren(String parentId) {
      // The parent's result must be available before any child is started, because it is passed to
      // each child.
      T futureResult = getUncheckedFutureResult(NODE_FUTURE);
      visitor.nodeResult(nodeId, futureResult);

      // A vApp node is also looked up as a resource pool. Both child lists are requested here and
      // read in the next phase.
      ResourcePool resourcePool = getResourcePool(parentId);
      BlockingFuture<ManagedObjectReference[]> rpChildren = new BlockingFuture<>();
      resourcePool.getResourcePool(rpChildren);
      registerFuture(RP_CHILDREN_FUTURE, rpChildren);

      BlockingFuture<ManagedObjectReference[]> vmChildren = new BlockingFuture<>();
      resourcePool.getVm(vmChildren);
      registerFuture(VM_CHILDREN_FUTURE, vmChildren);

      // The typed proxy keeps parentResult as T.
      return getPhasesProxy().phaseProcessChildren(futureResult);
   }

   @PhaseExceptions(VimFault.class)
   Phase phaseProcessChildren(T parentResult) {
      // The visitor is shared by the whole tree. Once any node has failed, this node starts no
      // children.
      if (visitor.isInError()) {
         return finish();
      }
      List<ManagedObjectReference> children = new ArrayList<>();
      ManagedObjectReference[] rpChildren = getUncheckedFutureResult(RP_CHILDREN_FUTURE);
      ManagedObjectReference[] vmChildren = getUncheckedFutureResult(VM_CHILDREN_FUTURE);
      // Resource pools come before VMs, which matters only when children are traversed one at a
      // time.
      children.addAll(Arrays.asList(rpChildren));
      children.addAll(Arrays.asList(vmChildren));

      if (visitor.traverseChildrenSequential(nodeId)) {
         // A null future name marks the first iteration, when there is no previous child to wait
         // for.
         return phaseProcessSingleChild(null, parentResult, children);
      }

      Collection<String> futureNames = new ArrayList<>();
      for (ManagedObjectReference moRef : children) {
         String futureName = processSingleChild(parentResult, moRef);
         futureNames.add(futureName);
      }
      // Parallel mode: every child is submitted first, then all are awaited.
      return PHASES.phaseWaitForCompletion(futureNames);
   }

   Phase phaseProcessSingleChild(String futureName, T parentResult, List<ManagedObjectReference> children) {
      if (futureName != null) {
         // Waits for the previous child to finish before the next one is started.
         getUncheckedFutureResult(futureName);
      }
      if (children.isEmpty() || visitor.isInError()) {
         // last iteration or error occurred
         return finish();
      }
      // Removes from the list that is carried between phases, so it shrinks by one child per
      // iteration.
      ManagedObjectReference moRef = children.remove(0);
      String newFutureName = processSingleChild(parentResult, moRef);

      return getPhasesProxy().phaseProcessSingleChild(newFutureName, parentResult, children);
   }

   /**
    * Calls itself recursively for a single child.
    *
    * @param parentResult
    *    parent result
    * @param moRef
    *    next child to process
    *
    * @return future name
    */
   private String processSingleChild(T parentResult, ManagedObjectReference moRef) {
      VAppTreeNodeType nodeType = VAppTreeNodeType.forMoRef(moRef);
      String id = IdUtils.toVapiId(moRef);
      String handle = ActivityUtils.newHandle().toString();
      // Each child runs as its own activity with the same visitor, and the parent result becomes
      // its initial value.
      TraverseVAppTreeNodeActivity<T> activity =
            new TraverseVAppTreeNodeActivity<T>(handle, parentResult, nodeType, id, visitor);
      Future<Void> future = executor.submit(activity);
      // The child's vAPI ID doubles as its future name.
      registerFuture(id, future);
      return id;
   }

   private Phase processVmNode(T parentValue) {
      Future<?> future = visitor.visitVm(ActivityUtils.newClientToken(), nodeId, parentValue);
      registerFuture(NODE_FUTURE, future);
      // VMs have no children, so the traversal ends once the visit completes.
      return PHASES.phaseWaitForCompletion(Collections.singleton(NODE_FUTURE));
   }

   @PhaseExceptions(Exception.class)
   Phase phaseWaitForCompletion(Collection<String> futureNames) {
      for (String name : futureNames) {
         getUncheckedFutureResult(name);
      }
      return finish();
   }

   public Phase phaseException(Throwable throwable, Phase phase) {
      // handleError marks the shared visitor as failed, which stops other nodes from starting
      // further children.
      Pair<Throwable, Future<Object>> result = visitor.handleError(throwable, nodeId);
      registerFuture(CLEANUP_FUTURE, result.getRight());
      return PHASES.phaseWaitForCleanup(result.getLeft());
   }

   Phase phaseWaitForCleanup(Throwable exception) {
      try {
         getFutureResult(CLEANUP_FUTURE);
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         logger.error(cause, "Failed to clean up vApp");
         // A cleanup failure is logged and attached as suppressed, so the original error is still
         // the one reported.
         exception.addSuppressed(cause);
      }
      return finish(exception);
   }

   private ResourcePool getResourcePool(String id) {
      return handleFactory.borrow().getInventory().getResourcePool(IdUtils.getMoRef(id));
   }

   @SuppressWarnings("unchecked")
   private TraverseVAppTreeNodeActivity<T> getPhasesProxy() {
      // Casts the wildcard proxy so phase arguments keep the type T.
      return (TraverseVAppTreeNodeActivity<T>) PHASES;
   }
}

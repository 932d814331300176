package com.vmware.vdcs.vapp.activities;

import com.google.common.util.concurrent.Futures;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Future;

/**
 * Visitor which collects the IDs of the VMs in the vApp tree.
 */
public class GetVmsVisitor
      extends VAppTreeNodeVisitor<Void> {

   /** Serial version UID */
   private static final long serialVersionUID = 1L;

   /**
    * The IDs of the visited VMs.
    */
   private Collection<String> vmIds;

   /**
    * Constructor
    */
   public GetVmsVisitor() {
      // the children of a node are visited in parallel
      vmIds = Collections.synchronizedSet(new HashSet<>());
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Future<?> visitVm(String clientToken, String vmId, Void parentResult) {
      vmIds.add(vmId);
      return Futures.immediateFuture(null);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Future<Void> visitVApp(String clientToken, String vAppId, Void parentResult) {
      return Futures.immediateFuture(null);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Future<Void> visitResourcePool(String clientToken, String resPoolId, Void parentResult) {
      return Futures.immediateFuture(null);
   }

   public Collection<String> getVmIds() {
      return vmIds;
   }

}

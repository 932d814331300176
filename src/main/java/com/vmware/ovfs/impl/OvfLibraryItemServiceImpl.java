/*
 * Accepts OVF library-item requests (deploy, filter and create) and turns each one into an
 * activity submitted to a shared executor. The outcome reaches the caller through its AsyncContext
 * rather than as a return value. Each public method first resolves a target identifier to a
 * ManagedObjectReference through one of three private helpers. Those helpers turn an
 * IllegalArgumentException from IdUtils into a vAPI NotFound error, which the public methods catch
 * and set on the context. deploy and create accept a caller's client token, generating one when it
 * is empty and rejecting values that are not UUIDs, while filter always generates its own.
 */
package com.vmware.ovfs.impl;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.ovfs.MessageKeys;
import com.vmware.ovfs.activities.CaptureVAppActivity;
import com.vmware.ovfs.activities.InstantiateLibraryItemActivity;
import com.vmware.ovfs.activities.ParseLibraryItemActivity;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.ovf.LibraryItemProvider;
import com.vmware.vcenter.ovf.LibraryItemTypes;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vdcs.util.VdcsFutureCallback;
import com.vmware.vim.binding.vim.external.ContentLibrary;
import com.vmware.vim.binding.vim.external.ContentLibraryItem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implements the LibraryItemProvider interface for OVFs.
 */
public class OvfLibraryItemServiceImpl implements LibraryItemProvider {

   private static final Logger logger = LoggerHelper.getLogger(OvfLibraryItemServiceImpl.class.getName());

   /**
    * Injected by Spring, and every operation in this class submits its activity here, so it must
    * be set before any call.
    */
   @Autowired
   private SimpleActivityExecutor executor;

   /**
    * Returns the moref for the resource pool.
    *
    * @param rpId
    *           identifier of the resource pool.
    */
   private ManagedObjectReference getResourcePoolTargetReference(String rpId) {
      ManagedObjectReference rpMoRef = null;
      // Any IllegalArgumentException from parsing rpId becomes a NotFound that carries rpId, so a
      // malformed id is reported as a missing object rather than as a bad argument.
      try {
         rpMoRef = IdUtils.getMoRef(rpId);
      } catch (IllegalArgumentException ex) {
         com.vmware.vapi.std.errors.Error error = new VapiErrorBuilder(NotFound.class)
               .append(MessageKeys.object_not_found, rpId)
               .build();
         throw error;
      }
      return rpMoRef;
   }

   /**
    * Converts a library id into a reference typed as ContentLibrary; a malformed id comes back as
    * NotFound with the id in the message, the same way as for resource pools.
    */
   private ManagedObjectReference getContentLibraryTargetReference(String cisId) {
      ManagedObjectReference clMoRef = null;
      try {
         clMoRef = IdUtils.toMoRef(ContentLibrary.class, cisId, null);
      } catch (IllegalArgumentException ex) {
         com.vmware.vapi.std.errors.Error error = new VapiErrorBuilder(NotFound.class)
               .append(MessageKeys.object_not_found, cisId)
               .build();
         throw error;
      }
      return clMoRef;
   }

   /**
    * Same conversion as for libraries but typed as ContentLibraryItem; create uses it when the
    * target names an existing item.
    */
   private ManagedObjectReference getContentLibraryItemTargetReference(String cisId) {
      ManagedObjectReference clMoRef = null;
      try {
         clMoRef = IdUtils.toMoRef(ContentLibraryItem.class, cisId, null);
      } catch (IllegalArgumentException ex) {
         com.vmware.vapi.std.errors.Error error = new VapiErrorBuilder(NotFound.class)
               .append(MessageKeys.object_not_found, cisId)
               .build();
         throw error;
      }
      return clMoRef;
   }

   /**
    * Validates or creates the client token and then submits an InstantiateLibraryItemActivity; it
    * returns at once and reports the result, or a token or lookup error, only through
    * asyncContext.
    */
   @Override 
   public void deploy(String clientToken, String ovfLibraryItemId, LibraryItemTypes.DeploymentTarget target,
                      LibraryItemTypes.ResourcePoolDeploymentSpec deploymentSpec,
                      AsyncContext<LibraryItemTypes.DeploymentResult> asyncContext) {

      // A null or empty token is replaced by a fresh one; a non-empty token must be a UUID,
      // otherwise an InvalidArgument is set on the context and no activity is started.
      if (StringUtils.isEmpty(clientToken)) {
         clientToken = ActivityUtils.newClientToken();
      } else {
         if (!IdUtils.isUuid(clientToken)) {
            com.vmware.vapi.std.errors.Error error = new VapiErrorBuilder(InvalidArgument.class)
                  .append(com.vmware.vdcs.common.MessageKeys.client_token_is_invalid_uuid, clientToken)
                  .build();
            asyncContext.setError(error);
            return;
         }

      }

      try {

         // The resource pool reference is computed as a constructor argument, so a bad id throws
         // NotFound before the activity is built or submitted.
         InstantiateLibraryItemActivity activity = new InstantiateLibraryItemActivity(clientToken, ovfLibraryItemId,
                                                                                       target, deploymentSpec,
                                                                                       getResourcePoolTargetReference(target.getResourcePoolId()));
         ListenableFuture<LibraryItemTypes.DeploymentResult> future = executor.submit(activity);

         // The callback forwards the success or failure of the future into asyncContext; only
         // NotFound is caught below, so other exceptions thrown here propagate to the caller.
         Futures.addCallback(future, new VdcsFutureCallback<>(asyncContext));

      } catch (NotFound notFound) {
         asyncContext.setError(notFound);
      }

   }

   @Override
   public void filter(String ovfLibraryItemId, LibraryItemTypes.DeploymentTarget target,
                      AsyncContext<LibraryItemTypes.OvfSummary> asyncContext) {

      // filter takes no client token, so each call gets a freshly generated one.
      final String clientToken = ActivityUtils.newClientToken();

      LibraryItemTypes.ResourcePoolDeploymentSpec spec = new LibraryItemTypes.ResourcePoolDeploymentSpec();
      // Only EULA acceptance is set on this spec; every other field keeps its default.
      spec.setAcceptAllEULA(true);

      logger.debug("Starting parse activity for resource pool {0}, host {1}, folder {2}",
                   target.getResourcePoolId(), target.getHostId(), target.getFolderId());

      try {

         ParseLibraryItemActivity activity = new ParseLibraryItemActivity(clientToken, ovfLibraryItemId,
                                                                          target, spec,
                                                                          getResourcePoolTargetReference(target.getResourcePoolId()));
         ListenableFuture<LibraryItemTypes.OvfSummary> future = executor.submit(activity);

         Futures.addCallback(future, new VdcsFutureCallback<>(asyncContext));

      } catch (NotFound notFound) {
         asyncContext.setError(notFound);
      }
   }

   @Override
   public void create(String clientToken, LibraryItemTypes.DeployableIdentity source,
                      LibraryItemTypes.CreateTarget target, LibraryItemTypes.CreateSpec createSpec,
                      AsyncContext<LibraryItemTypes.CreateResult> asyncContext) {

      // Same token rule as deploy: null or empty gets a new token, and a non-UUID value is
      // rejected with InvalidArgument before any lookup.
      if (StringUtils.isEmpty(clientToken)) {
         clientToken = ActivityUtils.newClientToken();
      } else {
         if (!IdUtils.isUuid(clientToken)) {
            com.vmware.vapi.std.errors.Error error = new VapiErrorBuilder(InvalidArgument.class)
                  .append(com.vmware.vdcs.common.MessageKeys.client_token_is_invalid_uuid, clientToken)
                  .build();
            asyncContext.setError(error);
            return;
         }

      }

      logger.debug("Starting capture activity for source {0} of type {1}, target {2}",
                   source.getId(), source.getType(), target.getLibraryId());

      try {

         ManagedObjectReference targetRef;

         // An explicit library item id takes precedence and the capture targets that item; only
         // when it is null does the library id decide the reference.
         if (target.getLibraryItemId() != null) {
            targetRef = getContentLibraryItemTargetReference(target.getLibraryItemId());
         } else {
            targetRef = getContentLibraryTargetReference(target.getLibraryId());
         }

         CaptureVAppActivity activity = new CaptureVAppActivity(clientToken, source, target, createSpec, targetRef);
         ListenableFuture<LibraryItemTypes.CreateResult> future = executor.submit(activity);

         Futures.addCallback(future, new VdcsFutureCallback<>(asyncContext));

      } catch (NotFound notFound) {
         asyncContext.setError(notFound);
      }

   }

}

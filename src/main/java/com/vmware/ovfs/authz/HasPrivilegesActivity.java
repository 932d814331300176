/*
 * Asks the authorization service, for the current user and their groups, about a set of privileges
 * on each entity URI. phaseBegin finishes with an empty map when there are no entities. Otherwise,
 * getHasPrivilegesBatch builds one request per entity, each carrying the full privilege array. It
 * sends them in a single batch call through a pooled inventory client and registers the future
 * under a fixed key. phaseGetPrivilegesBatchResult reads that future and maps each returned
 * document URI to its boolean result.
 */
package com.vmware.ovfs.authz;

import com.vmware.vcde.util.PooledAutoCloseFactory;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vdcs.util.ActivityUtils;
import com.vmware.vim.binding.dataservice.accesscontrol.AuthorizationService;
import com.vmware.vim.binding.impl.dataservice.accesscontrol.AuthorizationService_Impl;
import com.vmware.vim.query.client.provider.ProviderClient;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.common.impl.SecurityContextHolder;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Checks privileges of current user wrt to one or more entities.
 */
@TransientActivity
public class HasPrivilegesActivity extends SimpleActivity<Map<URI, Boolean>> {

   private static final Logger logger = LoggerHelper.getLogger(HasPrivilegesActivity.class);

   private static final HasPrivilegesActivity PHASES = Phases.of(HasPrivilegesActivity.class);
   private static final String HAS_PRIVILEGE_FUTURE = "HasPrivilegesBatchFuture";

   private Collection<URI> entityUris;
   private String[] privileges;
   // List of actual privilege IDs, just for logging
   private List<String> privilegesList;

   @Autowired
   @Qualifier("invsvcClientPooledAutoCloseFactory")
   private PooledAutoCloseFactory<ProviderClient> invsvcFactory;

   /**
    * No-argument constructor for proxying the activity. Use
    * HasPrivilegesActivity(Collection<URI>, String...) instead.
    */
   public HasPrivilegesActivity() {
   }

   /**
    * Creates activity to check privileges on specified entities
    *
    * @param entityUris entities to check privileges on.
    * @param privileges privilege IDs to check.
    */
   public HasPrivilegesActivity(Collection<URI> entityUris, String ... privileges) {
      super(ActivityUtils.newHandle(), ActivityUtils.newEntityId());
      this.entityUris = entityUris;
      this.privileges = privileges;
      this.privilegesList = Arrays.asList(privileges);
   }

   /**
    * Creates activity to check privileges on specified entity
    *
    * @param entityUri entity to check privileges on.
    * @param privileges privilege IDs to check.
    */
   public HasPrivilegesActivity(URI entityUri, String ... privileges) {
      // The single-entity form wraps the URI in a one-element set and delegates to the collection
      // constructor.
      this(Collections.singleton(entityUri), privileges);
   }

   @Override
   public Phase phaseBegin() {
      // With no entities, no client is borrowed and no request is sent.
      if (entityUris.isEmpty()) {
         logger.debug("No entities to check, will exit right away");
         return finish(Collections.emptyMap());
      }
      return getHasPrivilegesBatch();
   }

   private Phase getHasPrivilegesBatch() {
      String username = SecurityContextHolder.getUsername();
      // groups stays null when the user has no group names; CollectionUtils.isNotEmpty also treats
      // a null list as empty. The service call therefore receives either null or a non-empty
      // array.
      String[] groups = null;
      List<String> groupList = SecurityContextHolder.getGroupNames();
      if (CollectionUtils.isNotEmpty(groupList)) {
         groups = groupList.toArray(new String[groupList.size()]);
      }
      // try-with-resources closes the pooled handle when this block exits, which happens right
      // after the batch call is issued, before the result phase reads the future.
      try (PooledAutoCloseFactory.PooledAutoClose<ProviderClient> pooledCloseable = invsvcFactory.getAutoCloseable()) {
         ProviderClient client = pooledCloseable.getClient();
         AuthorizationService authorizationService = client.getAuthorizationService();
         logger.trace("Request permissions for {0} wrt {1}...", entityUris, privilegesList);
         // The array is sized to the entity count, and the index advances once per iterated URI.
         // Example: two URIs and privileges ["P"] give two requests, each for ["P"].
         AuthorizationService.PrivilegeCheckRequest[] requests =
               new AuthorizationService.PrivilegeCheckRequest[entityUris.size()];
         int index = 0;
         for (Iterator<URI> iter = entityUris.iterator(); iter.hasNext();) {
            requests[index] = new AuthorizationService_Impl.PrivilegeCheckRequestImpl();
            requests[index].setDocUri(iter.next());
            // The index is post-incremented only on this last setter, so both setters above write
            // to the same request slot.
            requests[index++].setPrivileges(privileges);
         }
         BlockingFuture<AuthorizationService.PrivilegeCheckResult[]> future = new BlockingFuture<>();
         authorizationService.hasPrivilegesBatch(requests, username, groups, future);
         // Any exception from borrowing the client or issuing the call is caught below, and the
         // activity finishes with it.
         registerFuture(HAS_PRIVILEGE_FUTURE, future);
         return PHASES.phaseGetPrivilegesBatchResult();
      } catch (Exception e) {
         logger.error(e, "Error connecting to authorization service");
         return finish(e);
      }
   }

   public Phase phaseGetPrivilegesBatchResult() {
      logger.trace("Get permissions for {0} wrt {1}...", entityUris, privilegesList);
      Map<URI, Boolean> result = new HashMap<>();
      try {
         AuthorizationService.PrivilegeCheckResult[] checkResults = getFutureResult(HAS_PRIVILEGE_FUTURE);
         for (AuthorizationService.PrivilegeCheckResult checkResult : checkResults) {
            // The map holds only URIs present in the service's results. A URI returned twice keeps
            // its last value.
            result.put(checkResult.getDocUri(), checkResult.isDocResult());
         }
      } catch (ExecutionException e) {
         logger.error(e, "Error determining privileges for {0}", entityUris);
         // An execution failure ends the activity with no partial map, even if some entries were
         // already added.
         return finishExecutionException(e);
      }
      logger.trace("Got permissions for {0} wrt {1}: {2}", entityUris, privilegesList, result);
      return finish(result);
   }

}

// Stand-in for vCenter's inventory service: tag categories, tags and their attachments, and privilege checks.
package com.vmware.vcenter.stub;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.vmware.vim.binding.dataservice.accesscontrol.AuthorizationService;
import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;
import com.vmware.vim.binding.dataservice.tagging.TagInfo;
import com.vmware.vim.binding.impl.dataservice.tagging.CategoryInfoImpl;
import com.vmware.vim.binding.impl.dataservice.tagging.TagInfoImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.query.client.TagManager;
import com.vmware.vim.query.client.provider.ProviderClient;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

/**
 * Keeps tag categories and tags in insertion-ordered maps under one monitor, with ids from a
 * shared counter, and dispatches calls on their references through call, by type and method name.
 * The TagManager view creates, lists, queries, attaches and detaches tags. attach builds a missing
 * category and tag on demand when an inventory is loaded. Privilege checks grant each request
 * unless one of its privileges is in denied, either alone or as privilege@principal for the user
 * or one of the groups.
 */
final class InventoryService extends Endpoint implements ProviderClient {

   private static final ManagedObjectReference AUTHORIZATION_SERVICE =
         new ManagedObjectReference("AuthorizationService", "authorizationService");

   /** A category or a tag: its info, and for a tag its category and the objects it is attached to. */
   private static final class Entry {
      final Object info;
      final String category;
      final Set<ManagedObjectReference> attached = new LinkedHashSet<>();

      Entry(Object info, String category) {
         this.info = info;
         this.category = category;
      }
   }

   private final Map<String, Entry> categories = new LinkedHashMap<>();
   private final Map<String, Entry> tags = new LinkedHashMap<>();
   /** Privileges refused: "privilege" for everyone, or "privilege@user" for one user or group. */
   final Set<String> denied = new LinkedHashSet<>();
   private int nextId = 1;

   InventoryService() {
      super("invsvc-stub");
   }

   @Override
   public TagManager getTagManager() {
      return tagManager;
   }

   @Override
   public Client getVmomiClient() {
      return this;
   }

   @Override
   public AuthorizationService getAuthorizationService() {
      return createStub(AuthorizationService.class, AUTHORIZATION_SERVICE);
   }

   @Override
   synchronized String typeOf(ManagedObjectReference ref) {
      if (AUTHORIZATION_SERVICE.equals(ref)) {
         return "AuthorizationService";
      }
      return categories.containsKey(ref.getValue()) ? "Category" : tags.containsKey(ref.getValue()) ? "Tag" : null;
   }

   @Override
   synchronized Object call(ManagedObjectReference ref, String method, Object[] args) {
      String type = typeOf(ref);
      if (type == null) {
         ManagedObjectNotFound fault = new ManagedObjectNotFound("The object '" + ref + "' does not exist");
         fault.setObj(ref);
         throw fault;
      }
      switch (type + "." + method) {
         case "Category.getInfo":
            return Server.copy(categories.get(ref.getValue()).info);
         case "Tag.getInfo":
            return Server.copy(tags.get(ref.getValue()).info);
         case "Category.createTag":
            return createTag(ref.getValue(), (TagInfo) args[0]);
         case "Category.delete":
            categories.remove(ref.getValue());
            tags.values().removeIf(tag -> ref.getValue().equals(tag.category));
            return null;
         case "AuthorizationService.hasPrivilegesBatch":
            return hasPrivileges((AuthorizationService.PrivilegeCheckRequest[]) args[0], (String) args[1], (String[]) args[2]);
         default:
            throw new com.vmware.vim.binding.vmodl.fault.NotSupported(type + "." + method + " is not supported");
      }
   }

   synchronized ManagedObjectReference createCategory(String name, String description) {
      if (categories.values().stream().anyMatch(c -> name.equals(((CategoryInfo) c.info).getName()))) {
         throw new AlreadyExistsFault("A category named '" + name + "' already exists");
      }
      ManagedObjectReference ref = new ManagedObjectReference("Category", "category-" + nextId++);
      // A new category here always gets multiple cardinality and no associable types, whatever the
      // CategoryInfo given to createCategory holds, unlike vCenter's tagging service, which keeps
      // the requested cardinality.
      categories.put(ref.getValue(), new Entry(new CategoryInfoImpl(name, description, CategoryInfo.Cardinality.multiple, null, null, null), null));
      return ref;
   }

   private ManagedObjectReference createTag(String category, TagInfo info) {
      if (tags.values().stream().anyMatch(t -> category.equals(t.category) && info.getName().equals(((TagInfo) t.info).getName()))) {
         throw new AlreadyExistsFault("A tag named '" + info.getName() + "' already exists in the category");
      }
      ManagedObjectReference ref = new ManagedObjectReference("Tag", "tag-" + nextId++);
      tags.put(ref.getValue(), new Entry(new TagInfoImpl(info.getName(), info.getDescription(), null), category));
      return ref;
   }

   /** The names of the tags of a category (given by name) attached to an object. */
   synchronized Set<Object> tagNamesOf(URI object, String categoryName) {
      ManagedObjectReference target = IdUtils.getMoRef(object);
      return tags.values().stream()
            .filter(t -> t.attached.contains(target) && categoryName.equals(((CategoryInfo) categories.get(t.category).info).getName()))
            .map(t -> ((TagInfo) t.info).getName()).collect(Collectors.toSet());
   }

   private Entry tag(ManagedObjectReference ref) {
      Entry tag = tags.get(ref.getValue());
      if (tag == null) {
         ManagedObjectNotFound fault = new ManagedObjectNotFound("The tag '" + ref + "' does not exist");
         fault.setObj(ref);
         throw fault;
      }
      return tag;
   }

   private AuthorizationService.PrivilegeCheckResult[] hasPrivileges(AuthorizationService.PrivilegeCheckRequest[] requests,
         String user, String[] groups) {
      List<String> principals = new ArrayList<>();
      principals.add(user);
      if (groups != null) {
         principals.addAll(List.of(groups));
      }
      List<AuthorizationService.PrivilegeCheckResult> results = new ArrayList<>();
      for (AuthorizationService.PrivilegeCheckRequest request : requests) {
         boolean granted = true;
         for (String privilege : request.getPrivileges() == null ? new String[0] : request.getPrivileges()) {
            // Privileges are granted here unless listed in denied, whereas vCenter checks the
            // roles the principals hold on the object.
            granted &= !denied.contains(privilege) && principals.stream().noneMatch(p -> denied.contains(privilege + "@" + p));
         }
         Data.PrivilegeResult result = new Data.PrivilegeResult();
         result.setDocUri(request.getDocUri());
         result.setDocResult(granted);
         results.add(result);
      }
      return results.toArray(new AuthorizationService.PrivilegeCheckResult[0]);
   }

   private final TagManager tagManager = new TagManager() {

      @Override
      public ManagedObjectReference createCategory(CategoryInfo info, Object options) {
         return InventoryService.this.createCategory(info.getName(), info.getDescription());
      }

      @Override
      public ManagedObjectReference[] enumerateCategories(Object options) {
         synchronized (InventoryService.this) {
            return categories.keySet().stream().map(id -> new ManagedObjectReference("Category", id)).toArray(ManagedObjectReference[]::new);
         }
      }

      @Override
      public ManagedObjectReference[] enumerateTags(Object options) {
         synchronized (InventoryService.this) {
            return tags.keySet().stream().map(id -> new ManagedObjectReference("Tag", id)).toArray(ManagedObjectReference[]::new);
         }
      }

      @Override
      @SuppressWarnings("unchecked")
      public void queryTagsByCategory(ManagedObjectReference category, Future<?> future) {
         callAsync(() -> {
            synchronized (InventoryService.this) {
               return tags.entrySet().stream().filter(e -> category.getValue().equals(e.getValue().category))
                     .map(e -> new ManagedObjectReference("Tag", e.getKey())).toArray(ManagedObjectReference[]::new);
            }
         }, (Future<Object>) future);
      }

      @Override
      public URI[] queryAttachedObjects(ManagedObjectReference tag) {
         synchronized (InventoryService.this) {
            return tag(tag).attached.stream().map(IdUtils::getUri).toArray(URI[]::new);
         }
      }

      @Override
      public void attachTagsToObject(URI object, ManagedObjectReference[] tagRefs) {
         synchronized (InventoryService.this) {
            for (ManagedObjectReference ref : tagRefs) {
               tag(ref).attached.add(IdUtils.getMoRef(object));
            }
         }
      }

      @Override
      public void detachTagsFromObject(URI object, ManagedObjectReference[] tagRefs) {
         synchronized (InventoryService.this) {
            for (ManagedObjectReference ref : tagRefs) {
               tag(ref).attached.remove(IdUtils.getMoRef(object));
            }
         }
      }
   };

   /** Attaches a tag (created if needed, in a category created if needed) to an object, for loading an inventory. */
   synchronized void attach(String categoryName, String tagName, ManagedObjectReference object) {
      String category = categories.entrySet().stream().filter(e -> categoryName.equals(((CategoryInfo) e.getValue().info).getName()))
            .map(Map.Entry::getKey).findFirst().orElseGet(() -> createCategory(categoryName, "").getValue());
      String tag = tags.entrySet().stream().filter(e -> category.equals(e.getValue().category) && tagName.equals(((TagInfo) e.getValue().info).getName()))
            .map(Map.Entry::getKey).findFirst().orElseGet(() -> createTag(category, new TagInfoImpl(tagName, "", null)).getValue());
      tags.get(tag).attached.add(object);
   }
}

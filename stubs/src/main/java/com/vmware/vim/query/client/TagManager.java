// Stand-in for the inventory service's tag manager, the type of Client.getTagManager() (written from this project's calls).
package com.vmware.vim.query.client;

import java.net.URI;

import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

/**
 * Categories, tags and the objects (by URI) tags are attached to. The Object parameters are
 * options the project always passes as null.
 */
public interface TagManager {

   /** Throws AlreadyExistsFault when a category of that name exists. */
   ManagedObjectReference createCategory(CategoryInfo info, Object options);

   ManagedObjectReference[] enumerateCategories(Object options);

   ManagedObjectReference[] enumerateTags(Object options);

   /** Completes the future with the tags (ManagedObjectReference[]) of the category. */
   void queryTagsByCategory(ManagedObjectReference category, Future<?> future);

   URI[] queryAttachedObjects(ManagedObjectReference tag);

   void attachTagsToObject(URI object, ManagedObjectReference[] tags);

   void detachTagsFromObject(URI object, ManagedObjectReference[] tags);
}

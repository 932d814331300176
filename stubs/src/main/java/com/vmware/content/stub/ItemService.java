// Stand-in for the content library services com.vmware.content.library.Item and library.item.Storage.
package com.vmware.content.stub;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import com.vmware.content.library.Item;
import com.vmware.content.library.ItemModel;
import com.vmware.content.library.item.Storage;
import com.vmware.content.library.item.StorageTypes;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;

final class ItemService implements Item, Storage {
   private final Store store;
   private final Calls calls;

   ItemService(Store store, Calls calls) {
      this.store = store;
      this.calls = calls;
   }

   @Override
   public ItemModel get(String libraryItemId) {
      return store.item(libraryItemId)._convertTo(ItemModel.class);
   }

   @Override
   public void get(String libraryItemId, AsyncCallbackFuture<ItemModel> asyncCallback) {
      calls.run(asyncCallback, () -> get(libraryItemId));
   }

   @Override
   public void create(String clientToken, ItemModel createSpec, AsyncCallbackFuture<String> asyncCallback) {
      // The client token is ignored here, unlike the published service, which uses it to make
      // creation idempotent.
      calls.run(asyncCallback, () -> create(createSpec));
   }

   String create(ItemModel createSpec) {
      store.library(createSpec.getLibraryId());
      ItemModel item = createSpec._convertTo(ItemModel.class);
      if (item.getId() == null) {
         item.setId(UUID.randomUUID().toString());
      }
      try {
         store.putItem(item);
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
      return item.getId();
   }

   @Override
   public void delete(String libraryItemId, AsyncCallbackFuture<Void> asyncCallback) {
      calls.run(asyncCallback, () -> {
         store.removeItem(libraryItemId);
         return null;
      });
   }

   /** Where the item's files are: one file: URI each. */
   @Override
   public void list(String libraryItemId, AsyncCallbackFuture<List<StorageTypes.Info>> asyncCallback) {
      calls.run(asyncCallback, () -> store.fileNames(libraryItemId).stream().map(name -> {
         StorageTypes.Info info = new StorageTypes.Info();
         info.setName(name);
         // Only name and URIs are set; the published Storage.Info also reports size, checksum,
         // version and caching.
         info.setStorageUris(List.of(store.file(libraryItemId, name).toUri()));
         return info;
      }).collect(Collectors.toList()));
   }
}

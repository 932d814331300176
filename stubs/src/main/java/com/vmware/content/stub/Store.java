// Stand-in for the content library service's store: libraries and items in memory, item files in a folder each.
package com.vmware.content.stub;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

import com.vmware.content.LibraryModel;
import com.vmware.content.library.ItemModel;
import com.vmware.vapi.std.errors.NotFound;

/**
 * Libraries and items live only in memory and are lost when the process ends, unlike the content
 * library service, which keeps them across restarts; only item files persist on disk.
 */
final class Store {
   final Path root;
   private final Map<String, LibraryModel> libraries = new ConcurrentHashMap<>();
   private final Map<String, ItemModel> items = new ConcurrentHashMap<>();

   Store(Path root) {
      this.root = root;
   }

   void putLibrary(LibraryModel library) {
      libraries.put(library.getId(), library);
   }

   LibraryModel library(String libraryId) {
      LibraryModel library = libraryId == null ? null : libraries.get(libraryId);
      if (library == null) {
         throw Calls.error(NotFound.class, "Library %s not found", libraryId);
      }
      return library;
   }

   List<LibraryModel> libraries() {
      return List.copyOf(libraries.values());
   }

   void removeLibrary(String libraryId) {
      library(libraryId);
      for (ItemModel item : items(libraryId)) {
         removeItem(item.getId());
      }
      libraries.remove(libraryId);
   }

   void putItem(ItemModel item) throws IOException {
      Files.createDirectories(folder(item.getId()));
      items.put(item.getId(), item);
   }

   ItemModel item(String itemId) {
      ItemModel item = itemId == null ? null : items.get(itemId);
      if (item == null) {
         throw Calls.error(NotFound.class, "Library item %s not found", itemId);
      }
      return item;
   }

   List<ItemModel> items(String libraryId) {
      return items.values().stream().filter(item -> libraryId.equals(item.getLibraryId()))
            .collect(Collectors.toList());
   }

   void removeItem(String itemId) {
      item(itemId);
      items.remove(itemId);
      FileUtils.deleteQuietly(folder(itemId).toFile());
   }

   Path folder(String itemId) {
      return root.resolve("items").resolve(itemId);
   }

   /** The item's files, by their names relative to its folder ("/"-separated), sorted. */
   List<String> fileNames(String itemId) {
      Path folder = folder(item(itemId).getId());
      try (Stream<Path> files = Files.walk(folder)) {
         return files.filter(Files::isRegularFile)
               .map(file -> folder.relativize(file).toString().replace(folder.getFileSystem().getSeparator(), "/"))
               .sorted().collect(Collectors.toList());
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   Path file(String itemId, String name) {
      return folder(itemId).resolve(name);
   }
}

// Stand-in for the content library and transfer services that the OVF service calls through vAPI (entry point).
package com.vmware.content.stub;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import com.vmware.content.Library;
import com.vmware.content.LibraryModel;
import com.vmware.content.library.Item;
import com.vmware.content.library.ItemModel;
import com.vmware.content.library.item.DownloadSession;
import com.vmware.content.library.item.Storage;
import com.vmware.content.library.item.UpdateSession;
import com.vmware.transfer.TransferService;
import com.vmware.vcde.common.services.VapiConfigBase;

/**
 * Starts the in-memory content library (libraries, items whose files are kept in a folder each, download and
 * update sessions) and transfer service, both served over HTTP on 127.0.0.1, and registers them as the vAPI
 * clients that VapiConfigBase.createStub gives. The storage folder is a temporary one unless one is named.
 */
public class ContentLibraryStub implements Closeable {
   private final Path root;
   private final boolean temporary;
   private final Store store;
   private final Calls calls = new Calls();
   private final LocalHttp http;
   private final ScheduledExecutorService workers = Executors.newScheduledThreadPool(8, Calls.daemon("cls-transfer"));
   private final LibraryService libraries;
   private final ItemService items;

   public ContentLibraryStub() throws IOException {
      this(null);
   }

   public ContentLibraryStub(String storageFolder) throws IOException {
      temporary = StringUtils.isBlank(storageFolder);
      root = temporary ? Files.createTempDirectory("content-library-") : Files.createDirectories(Paths.get(storageFolder));
      store = new Store(root);
      http = new LocalHttp();
      libraries = new LibraryService(store, calls);
      items = new ItemService(store, calls);
      DownloadSessionService downloads = new DownloadSessionService(store, calls, http);
      UpdateSessionService updates = new UpdateSessionService(store, calls, http, workers);
      VapiConfigBase.registerService(Library.class, libraries);
      VapiConfigBase.registerService(Item.class, items);
      VapiConfigBase.registerService(Storage.class, items);
      VapiConfigBase.registerService(DownloadSession.class, downloads);
      VapiConfigBase.registerService(com.vmware.content.library.item.downloadsession.File.class, downloads);
      VapiConfigBase.registerService(UpdateSession.class, updates);
      VapiConfigBase.registerService(com.vmware.content.library.item.updatesession.File.class, updates);
      VapiConfigBase.registerService(TransferService.class,
            new TransferServiceStub(calls, http, workers, root.resolve("transfer")));
   }

   public Path getStorageFolder() {
      return root;
   }

   public String createLibrary(String name) {
      return createLibrary(name, UUID.randomUUID().toString());
   }

   private String createLibrary(String name, String id) {
      LibraryModel library = new LibraryModel();
      library.setId(id);
      library.setName(name);
      store.putLibrary(library);
      return library.getId();
   }

   public List<LibraryModel> listLibraries() {
      return store.libraries().stream().map(library -> libraries.get(library.getId())).collect(Collectors.toList());
   }

   public void deleteLibrary(String libraryId) {
      store.removeLibrary(libraryId);
   }

   public List<ItemModel> listItems(String libraryId) {
      store.library(libraryId);
      return store.items(libraryId).stream().map(item -> items.get(item.getId())).collect(Collectors.toList());
   }

   /**
    * Makes a library of the OVF packages of a folder: each subfolder is an item with its files, each .ova file an
    * item with the files it holds. Items are of type "ovf" and named after the subfolder or the .ova file; their ids
    * (and the library's) are the name-based UUIDs of "library" and "library/item", the same at every start.
    */
   public String seed(String libraryName, String folder) throws IOException {
      String libraryId = createLibrary(libraryName, nameUuid(libraryName));
      List<Path> packages;
      try (Stream<Path> children = Files.list(Paths.get(folder))) {
         packages = children.sorted().collect(Collectors.toList());
      }
      for (Path pkg : packages) {
         String fileName = pkg.getFileName().toString();
         boolean ova = Files.isRegularFile(pkg) && fileName.toLowerCase().endsWith(".ova");
         if (!ova && !Files.isDirectory(pkg)) {
            continue;
         }
         ItemModel spec = new ItemModel();
         spec.setLibraryId(libraryId);
         spec.setName(ova ? fileName.substring(0, fileName.length() - 4) : fileName);
         spec.setType("ovf");
         spec.setId(nameUuid(libraryName + "/" + spec.getName()));
         Path itemFolder = store.folder(items.create(spec));
         if (ova) {
            try (InputStream in = Files.newInputStream(pkg)) {
               Tar.read(in, (name, size, content) -> {
                  Path file = itemFolder.resolve(name);
                  Files.createDirectories(file.getParent());
                  try (OutputStream out = Files.newOutputStream(file)) {
                     content.transferTo(out);
                  }
               });
            }
         } else {
            FileUtils.copyDirectory(pkg.toFile(), itemFolder.toFile());
         }
      }
      return libraryId;
   }

   private static String nameUuid(String name) {
      return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
   }

   @Override
   public void close() {
      http.stop();
      workers.shutdownNow();
      calls.shutdown();
      if (temporary) {
         FileUtils.deleteQuietly(root.toFile());
      }
   }
}

// Stand-in for the content library services library.item.UpdateSession and updatesession.File: files pulled or pushed, then committed.
package com.vmware.content.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;

import com.sun.net.httpserver.HttpExchange;
import com.vmware.content.library.item.TransferEndpoint;
import com.vmware.content.library.item.UpdateSession;
import com.vmware.content.library.item.UpdateSessionModel;
import com.vmware.content.library.item.updatesession.File;
import com.vmware.content.library.item.updatesession.FileTypes;
import com.vmware.transfer.TransferStatus;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

/**
 * Sessions are kept until delete is called and never expire, unlike the content library, which
 * deletes idle sessions after a timeout that keepAlive extends.
 */
final class UpdateSessionService implements UpdateSession, File {
   private static final Logger logger = LoggerHelper.getLogger(UpdateSessionService.class);

   private static final String PATH = "/cls/upload/";

   private enum State { ACTIVE, DONE, CANCELED }

   /** A file of the session: one of the item's (existing) or one being added. */
   private static final class StagedFile {
      final String name;
      final FileTypes.SourceType sourceType;
      final boolean existing;
      final AtomicLong bytes = new AtomicLong();
      volatile TransferStatus status;
      volatile Long size;

      StagedFile(String name, FileTypes.SourceType sourceType, boolean existing, TransferStatus status) {
         this.name = name;
         this.sourceType = sourceType;
         this.existing = existing;
         this.status = status;
      }
   }

   private static final class Session {
      final String id;
      final String itemId;
      final Path staging;
      final Map<String, StagedFile> files = new LinkedHashMap<>();
      final Set<String> removed = new HashSet<>();
      volatile State state = State.ACTIVE;

      Session(String id, String itemId, Path staging) {
         this.id = id;
         this.itemId = itemId;
         this.staging = staging;
      }
   }

   private final Store store;
   private final Calls calls;
   private final LocalHttp http;
   private final ExecutorService workers;
   private final Map<String, Session> sessions = new ConcurrentHashMap<>();

   UpdateSessionService(Store store, Calls calls, LocalHttp http, ExecutorService workers) {
      this.store = store;
      this.calls = calls;
      this.http = http;
      this.workers = workers;
      http.handle(PATH, this::upload);
   }

   @Override
   public void create(String clientToken, UpdateSessionModel createSpec, AsyncCallbackFuture<String> asyncCallback) {
      // clientToken is ignored, so a repeated create makes a second session, and several sessions
      // may be open on one item at once, unlike the content library, which uses the token to make
      // create idempotent and answers ResourceBusy for a second session on an item.
      calls.run(asyncCallback, () -> {
         String itemId = store.item(createSpec.getLibraryItemId()).getId();
         String id = UUID.randomUUID().toString();
         Session session = new Session(id, itemId, store.root.resolve("update-sessions").resolve(id));
         for (String name : store.fileNames(itemId)) {
            StagedFile file = new StagedFile(name, null, true, TransferStatus.DONE);
            file.size = store.file(itemId, name).toFile().length();
            file.bytes.set(file.size);
            session.files.put(name, file);
         }
         sessions.put(id, session);
         return id;
      });
   }

   @Override
   public void add(String updateSessionId, FileTypes.AddSpec fileSpec, AsyncCallbackFuture<FileTypes.Info> asyncCallback) {
      calls.run(asyncCallback, () -> {
         Session session = active(updateSessionId);
         String name = fileSpec.getName();
         boolean pull = FileTypes.SourceType.PULL.equals(fileSpec.getSourceType());
         if (name == null || (pull && (fileSpec.getSourceEndpoint() == null || fileSpec.getSourceEndpoint().getUri() == null))) {
            throw Calls.error(InvalidArgument.class, "File spec %s lacks a name or a source", fileSpec);
         }
         // Only the name, source type and source endpoint of the spec are read; a checksum in the
         // spec is ignored here, while the content library verifies the received bytes against it.
         StagedFile file = new StagedFile(name, fileSpec.getSourceType(), false, TransferStatus.WAITING);
         synchronized (session) {
            session.files.put(name, file);
         }
         if (pull) {
            URI source = fileSpec.getSourceEndpoint().getUri();
            workers.execute(() -> pull(session, file, source));
         }
         return info(session, file);
      });
   }

   @Override
   public void list(String updateSessionId, AsyncCallbackFuture<List<FileTypes.Info>> asyncCallback) {
      calls.run(asyncCallback, () -> {
         Session session = session(updateSessionId);
         List<FileTypes.Info> infos = new ArrayList<>();
         synchronized (session) {
            for (StagedFile file : session.files.values()) {
               infos.add(info(session, file));
            }
         }
         return infos;
      });
   }

   @Override
   public void remove(String updateSessionId, String fileName, AsyncCallbackFuture<Void> asyncCallback) {
      calls.run(asyncCallback, () -> {
         Session session = active(updateSessionId);
         synchronized (session) {
            StagedFile file = session.files.remove(fileName);
            if (file == null) {
               throw Calls.error(NotFound.class, "No file %s in update session %s", fileName, session.id);
            }
            session.removed.add(fileName);
         }
         FileUtils.deleteQuietly(session.staging.resolve(fileName).toFile());
         return null;
      });
   }

   @Override
   public void complete(String updateSessionId, AsyncCallbackFuture<Void> asyncCallback) {
      calls.run(asyncCallback, () -> {
         Session session = active(updateSessionId);
         synchronized (session) {
            for (StagedFile file : session.files.values()) {
               if (!TransferStatus.DONE.equals(file.status)) {
                  throw Calls.error(NotAllowedInCurrentState.class, "File %s of update session %s is %s", file.name,
                        session.id, file.status);
               }
            }
            try {
               for (String name : session.removed) {
                  Files.deleteIfExists(store.file(session.itemId, name));
               }
               for (StagedFile file : session.files.values()) {
                  if (!file.existing) {
                     Path target = store.file(session.itemId, file.name);
                     Files.createDirectories(target.getParent());
                     Files.move(session.staging.resolve(file.name), target, StandardCopyOption.REPLACE_EXISTING);
                  }
               }
            } catch (IOException e) {
               throw new IllegalStateException("Cannot commit update session " + session.id, e);
            }
            session.state = State.DONE;
         }
         FileUtils.deleteQuietly(session.staging.toFile());
         return null;
      });
   }

   @Override
   public void cancel(String updateSessionId, AsyncCallbackFuture<Void> asyncCallback) {
      calls.run(asyncCallback, () -> {
         Session session = active(updateSessionId);
         session.state = State.CANCELED;
         FileUtils.deleteQuietly(session.staging.toFile());
         return null;
      });
   }

   @Override
   public void delete(String updateSessionId, AsyncCallbackFuture<Void> asyncCallback) {
      calls.run(asyncCallback, () -> {
         Session session = session(updateSessionId);
         sessions.remove(session.id);
         FileUtils.deleteQuietly(session.staging.toFile());
         return null;
      });
   }

   @Override
   public void keepAlive(String updateSessionId, Long clientProgress, AsyncCallbackFuture<Void> asyncCallback) {
      // clientProgress is dropped; in the content library it becomes the session's reported client
      // progress.
      calls.run(asyncCallback, () -> {
         active(updateSessionId);
         return null;
      });
   }

   private Session session(String updateSessionId) {
      Session session = updateSessionId == null ? null : sessions.get(updateSessionId);
      if (session == null) {
         throw Calls.error(NotFound.class, "Update session %s not found", updateSessionId);
      }
      return session;
   }

   private Session active(String updateSessionId) {
      Session session = session(updateSessionId);
      if (session.state != State.ACTIVE) {
         throw Calls.error(NotAllowedInCurrentState.class, "Update session %s is %s", session.id, session.state);
      }
      return session;
   }

   private FileTypes.Info info(Session session, StagedFile file) {
      FileTypes.Info info = new FileTypes.Info();
      info.setName(file.name);
      info.setSourceType(file.sourceType);
      if (FileTypes.SourceType.PUSH.equals(file.sourceType)) {
         TransferEndpoint endpoint = new TransferEndpoint();
         endpoint.setUri(http.uri(PATH + session.id + "/" + file.name));
         info.setUploadEndpoint(endpoint);
      }
      info.setStatus(file.status);
      info.setSize(file.size);
      info.setBytesTransferred(file.bytes.get());
      return info;
   }

   /** Fetches a PULL file from its source into the session's staging folder. */
   private void pull(Session session, StagedFile file, URI source) {
      try {
         Io.Source in = Io.open(source);
         file.size = in.size;
         try (InputStream stream = in.in) {
            receive(session, file, stream);
         }
      } catch (IOException e) {
         logger.warn(e, "Update session {0}: pulling {1} from {2} failed", session.id, file.name, source);
         file.status = TransferStatus.ERROR;
      }
   }

   private void receive(Session session, StagedFile file, InputStream in) throws IOException {
      file.status = TransferStatus.TRANSFERRING;
      Path target = session.staging.resolve(file.name);
      Files.createDirectories(target.getParent());
      try (OutputStream out = Files.newOutputStream(target)) {
         Io.copy(in, out, file.bytes::addAndGet, null);
      }
      file.size = file.bytes.get();
      file.status = TransferStatus.DONE;
   }

   /** PUT or POST /cls/upload/{session}/{file}: the bytes of a PUSH file, once. */
   private void upload(HttpExchange exchange, String rest) throws IOException {
      String method = exchange.getRequestMethod();
      if (!"PUT".equals(method) && !"POST".equals(method)) {
         LocalHttp.sendText(exchange, 405, "Only PUT or POST");
         return;
      }
      int slash = rest.indexOf('/');
      Session session = slash < 0 ? null : sessions.get(rest.substring(0, slash));
      StagedFile file = null;
      if (session != null && session.state == State.ACTIVE) {
         synchronized (session) {
            file = session.files.get(rest.substring(slash + 1));
            if (file != null && FileTypes.SourceType.PUSH.equals(file.sourceType)
                  && TransferStatus.WAITING.equals(file.status)) {
               file.status = TransferStatus.TRANSFERRING;
            } else {
               file = null;
            }
         }
      }
      if (file == null) {
         LocalHttp.sendText(exchange, 404, "No PUSH file waiting for its bytes at " + rest);
      } else {
         file.size = LocalHttp.contentLength(exchange);
         try (InputStream in = exchange.getRequestBody()) {
            receive(session, file, in);
         } catch (IOException e) {
            file.status = TransferStatus.ERROR;
            throw e;
         }
         LocalHttp.sendText(exchange, 200, "");
      }
   }
}

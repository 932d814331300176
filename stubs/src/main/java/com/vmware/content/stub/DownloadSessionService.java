// Stand-in for the content library services library.item.DownloadSession and downloadsession.File: files served over HTTP.
package com.vmware.content.stub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpExchange;
import com.vmware.content.library.item.DownloadSession;
import com.vmware.content.library.item.DownloadSessionModel;
import com.vmware.content.library.item.TransferEndpoint;
import com.vmware.content.library.item.downloadsession.File;
import com.vmware.content.library.item.downloadsession.FileTypes;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;

final class DownloadSessionService implements DownloadSession, File {
   private static final String PATH = "/cls/download/";

   /** Status of a file not prepared yet (the code only names PREPARED and ERROR). */
   private static final FileTypes.PrepareStatus UNPREPARED = FileTypes.PrepareStatus.valueOf("UNPREPARED");

   private static final class Session {
      final String id;
      final String itemId;
      final Set<String> prepared = ConcurrentHashMap.newKeySet();
      volatile boolean canceled;

      Session(String id, String itemId) {
         this.id = id;
         this.itemId = itemId;
      }
   }

   private final Store store;
   private final Calls calls;
   private final LocalHttp http;
   private final Map<String, Session> sessions = new ConcurrentHashMap<>();

   DownloadSessionService(Store store, Calls calls, LocalHttp http) {
      this.store = store;
      this.calls = calls;
      this.http = http;
      http.handle(PATH, this::download);
   }

   @Override
   public void create(String clientToken, DownloadSessionModel createSpec, AsyncCallbackFuture<String> asyncCallback) {
      // The client token is ignored, so a retried create makes a second session, whereas the
      // published service uses the token to make creation idempotent.
      calls.run(asyncCallback, () -> {
         Session session = new Session(UUID.randomUUID().toString(), store.item(createSpec.getLibraryItemId()).getId());
         sessions.put(session.id, session);
         return session.id;
      });
   }

   @Override
   public void cancel(String downloadSessionId, AsyncCallbackFuture<Void> asyncCallback) {
      calls.run(asyncCallback, () -> {
         session(downloadSessionId).canceled = true;
         return null;
      });
   }

   @Override
   public void delete(String downloadSessionId, AsyncCallbackFuture<Void> asyncCallback) {
      calls.run(asyncCallback, () -> {
         sessions.remove(session(downloadSessionId).id);
         return null;
      });
   }

   @Override
   public void list(String downloadSessionId, AsyncCallbackFuture<List<FileTypes.Info>> asyncCallback) {
      calls.run(asyncCallback, () -> {
         Session session = session(downloadSessionId);
         return store.fileNames(session.itemId).stream().map(name -> info(session, name)).collect(Collectors.toList());
      });
   }

   @Override
   public void prepare(String downloadSessionId, String fileName, FileTypes.EndpointType endpointType,
         AsyncCallbackFuture<FileTypes.Info> asyncCallback) {
      // The endpoint type is ignored and the file is PREPARED at once; the published service can
      // first report PREPARE_REQUESTED or PREPARING, and clients poll until it is PREPARED.
      calls.run(asyncCallback, () -> {
         Session session = session(downloadSessionId);
         if (session.canceled) {
            throw Calls.error(NotAllowedInCurrentState.class, "Download session %s is canceled", session.id);
         }
         if (!store.fileNames(session.itemId).contains(fileName)) {
            throw Calls.error(NotFound.class, "No file %s in library item %s", fileName, session.itemId);
         }
         session.prepared.add(fileName);
         return info(session, fileName);
      });
   }

   private Session session(String downloadSessionId) {
      Session session = downloadSessionId == null ? null : sessions.get(downloadSessionId);
      if (session == null) {
         throw Calls.error(NotFound.class, "Download session %s not found", downloadSessionId);
      }
      return session;
   }

   private FileTypes.Info info(Session session, String name) {
      FileTypes.Info info = new FileTypes.Info();
      info.setName(name);
      if (session.prepared.contains(name)) {
         info.setStatus(FileTypes.PrepareStatus.PREPARED);
         TransferEndpoint endpoint = new TransferEndpoint();
         // The published service gives HTTPS download URIs for the HTTPS endpoint type; this one
         // is plain HTTP on the loopback address.
         endpoint.setUri(http.uri(PATH + session.id + "/" + name));
         info.setDownloadEndpoint(endpoint);
      } else {
         info.setStatus(UNPREPARED);
      }
      return info;
   }

   /** GET /cls/download/{session}/{file}: a prepared file of a live session. */
   private void download(HttpExchange exchange, String rest) throws IOException {
      int slash = rest.indexOf('/');
      Session session = slash < 0 ? null : sessions.get(rest.substring(0, slash));
      String name = slash < 0 ? null : rest.substring(slash + 1);
      if (!"GET".equals(exchange.getRequestMethod())) {
         LocalHttp.sendText(exchange, 405, "Only GET");
      } else if (session == null || session.canceled || !session.prepared.contains(name)) {
         LocalHttp.sendText(exchange, 404, "No prepared file " + rest);
      } else {
         Path file = store.file(session.itemId, name);
         if (Files.isRegularFile(file)) {
            LocalHttp.sendFile(exchange, file);
         } else {
            LocalHttp.sendText(exchange, 404, "No file " + rest);
         }
      }
   }
}

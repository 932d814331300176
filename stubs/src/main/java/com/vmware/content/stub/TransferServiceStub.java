// Stand-in for the transfer service com.vmware.transfer.TransferService: sessions whose items really move bytes.
package com.vmware.content.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

import com.sun.net.httpserver.HttpExchange;
import com.vmware.transfer.ItemType;
import com.vmware.transfer.TransferEndpoint;
import com.vmware.transfer.TransferEndpointState;
import com.vmware.transfer.TransferError;
import com.vmware.transfer.TransferItem;
import com.vmware.transfer.TransferItemState;
import com.vmware.transfer.TransferService;
import com.vmware.transfer.TransferStatus;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

/**
 * An item's source (a URI to read, text content, the manifest of the session's other items, or the bytes a client
 * pushes to the item's transfer URI) is first spooled to a file, then written to each target: text:/ keeps the
 * content in the target state, http:/ serves it at the transfer URI, other URIs get an HTTP PUT (POST when asked) or
 * a file. A SOURCE_OVA item unpacks the archive into its OVA targets (or, for OVF_MF_CERT_CONTENT, the texts of its
 * .ovf, .mf and .cert files).
 */
final class TransferServiceStub implements TransferService {
   private static final Logger logger = LoggerHelper.getLogger(TransferServiceStub.class);

   private static final String PATH = "/transfer/";
   private static final URI TEXT = URI.create("text:/");

   private final Calls calls;
   private final LocalHttp http;
   private final ScheduledExecutorService workers;
   private final Path spoolRoot;
   private final Map<String, Session> sessions = new ConcurrentHashMap<>();

   TransferServiceStub(Calls calls, LocalHttp http, ScheduledExecutorService workers, Path spoolRoot) {
      this.calls = calls;
      this.http = http;
      this.workers = workers;
      this.spoolRoot = spoolRoot;
      http.handle(PATH, this::serve);
   }

   @Override
   public void createSession(String clientToken, List<TransferItem> items, AsyncCallbackFuture<String> asyncCallback) {
      calls.run(asyncCallback, () -> {
         Session session = new Session(UUID.randomUUID().toString());
         sessions.put(session.id, session);
         session.add(items);
         return session.id;
      });
   }

   @Override
   public void addItems(String sessionId, List<TransferItem> items, AsyncCallbackFuture<Void> asyncCallback) {
      calls.run(asyncCallback, () -> {
         session(sessionId).add(items);
         return null;
      });
   }

   @Override
   public void getItemStates(String sessionId, AsyncCallbackFuture<List<TransferItemState>> asyncCallback) {
      calls.run(asyncCallback, () -> session(sessionId).jobs.stream().map(Job::state).collect(Collectors.toList()));
   }

   @Override
   public void releaseSession(String sessionId, AsyncCallbackFuture<Void> asyncCallback) {
      calls.run(asyncCallback, () -> {
         Session session = session(sessionId);
         sessions.remove(session.id);
         session.released = true;
         FileUtils.deleteQuietly(session.spool.toFile());
         return null;
      });
   }

   private Session session(String sessionId) {
      Session session = sessionId == null ? null : sessions.get(sessionId);
      if (session == null) {
         throw Calls.error(NotFound.class, "Transfer session %s not found", sessionId);
      }
      return session;
   }

   private final class Session {
      final String id;
      final Path spool;
      final List<Job> jobs = new CopyOnWriteArrayList<>();
      volatile boolean released;

      Session(String id) {
         this.id = id;
         this.spool = spoolRoot.resolve(id);
      }

      void add(List<TransferItem> items) {
         for (TransferItem item : items) {
            Job job = new Job(this, item, spool.resolve(Integer.toString(jobs.size())));
            jobs.add(job);
            start(job);
         }
      }

      Job job(String name) {
         return jobs.stream().filter(job -> name.equals(job.item.getName())).findFirst().orElse(null);
      }
   }

   /** The progress of one endpoint of an item. */
   private static final class Endpoint {
      final String name;
      final URI uri;
      final boolean post;
      final String checksumAlgorithm;
      final AtomicLong bytes = new AtomicLong();
      volatile TransferStatus status = TransferStatus.WAITING;
      volatile long statusCode;
      volatile String error;
      volatile Long size;
      volatile String checksum;
      volatile String content;

      Endpoint(String name, URI uri, boolean post, String checksumAlgorithm, Long size) {
         this.name = name;
         this.uri = uri;
         this.post = post;
         this.checksumAlgorithm = checksumAlgorithm;
         this.size = size;
      }

      static Endpoint of(TransferEndpoint endpoint) {
         return new Endpoint(endpoint.getName(), endpoint.getUri(), Boolean.TRUE.equals(endpoint.getUseHttpPost()),
               endpoint.getChecksumAlgorithm(), endpoint.getSizeInBytes());
      }

      String scheme() {
         return uri == null ? "" : String.valueOf(uri.getScheme()).toLowerCase();
      }

      boolean isText() {
         return scheme().equals("text");
      }

      /** http:/ (no host): the transfer service serves the bytes at the item's transfer URI. */
      boolean isServed() {
         return scheme().equals("http") && uri.getHost() == null;
      }

      void done(long code) {
         statusCode = code;
         status = TransferStatus.DONE;
      }

      void fail(long code, String message) {
         statusCode = code;
         error = message;
         status = TransferStatus.ERROR;
      }

      TransferEndpointState state() {
         TransferEndpointState state = new TransferEndpointState();
         state.setName(name);
         state.setUri(uri);
         state.setStatus(status);
         state.setStatusCode(statusCode);
         if (error != null) {
            TransferError transferError = new TransferError();
            transferError.setMessage(error);
            state.setError(transferError);
         }
         state.setSizeInBytes(size);
         state.setBytesTransferred(bytes.get());
         state.setChecksum(checksum);
         state.setChecksumAlgorithm(checksumAlgorithm);
         state.setContent(content);
         return state;
      }
   }

   /** One transfer item: its source, its targets, and the spool file between them. */
   private final class Job {
      final Session session;
      final TransferItem item;
      final Path spool;
      final URI transferUri;
      final Endpoint source;
      final List<Endpoint> targets = new ArrayList<>();
      final List<Endpoint> files = new CopyOnWriteArrayList<>();
      final CountDownLatch spooled = new CountDownLatch(1);
      volatile TransferStatus status = TransferStatus.WAITING;
      volatile String checksum;

      Job(Session session, TransferItem item, Path spool) {
         this.session = session;
         this.item = item;
         this.spool = spool;
         boolean served = false;
         if (item.getTargets() != null) {
            for (TransferEndpoint target : item.getTargets()) {
               Endpoint endpoint = Endpoint.of(target);
               targets.add(endpoint);
               served |= endpoint.isServed();
            }
         }
         if (item.getOvaTargets() != null) {
            for (TransferEndpoint target : item.getOvaTargets()) {
               files.add(Endpoint.of(target));
            }
         }
         TransferEndpoint from = item.getSource();
         transferUri = from == null || served ? http.uri(PATH + session.id + "/" + item.getName()) : null;
         source = from == null
               ? new Endpoint(null, transferUri, false, item.getChecksumAlgorithm(), item.getSizeInBytes())
               : new Endpoint(from.getName(), from.getUri(), false, item.getChecksumAlgorithm(), from.getSizeInBytes());
      }

      boolean isOva() {
         return ItemType.SOURCE_OVA.equals(item.getType());
      }

      TransferItemState state() {
         TransferItemState state = new TransferItemState();
         state.setName(item.getName());
         state.setType(item.getType());
         state.setStatus(status);
         state.setSizeInBytes(item.getSizeInBytes() != null ? item.getSizeInBytes() : source.size);
         state.setChecksum(checksum);
         state.setChecksumAlgorithm(item.getChecksumAlgorithm());
         state.setTransferUri(transferUri);
         if (ItemType.TARGET_OVA.equals(item.getType())) {
            state.setSourceEndpointStates(new ArrayList<>());
         } else {
            state.setSource(source.state());
         }
         state.setTargets(targets.stream().map(Endpoint::state).collect(Collectors.toList()));
         state.setTargetEndpointStates(files.stream().map(Endpoint::state).collect(Collectors.toList()));
         return state;
      }
   }

   private void start(Job job) {
      // ItemType defines TARGET_OVA, yet this stub packs no archive: each target fails with 501,
      // and the latch is released so that GET callers stop waiting.
      if (ItemType.TARGET_OVA.equals(job.item.getType())) {
         // the project's OVA export target is refused before it gets here
         job.targets.forEach(target -> target.fail(501, "Packing an OVA is not supported by this transfer service"));
         job.status = TransferStatus.ERROR;
         job.spooled.countDown();
      } else if (job.item.getSource() != null) {
         workers.execute(() -> fetch(job));
      }
      // else the client pushes the bytes to the transfer URI
   }

   private void fetch(Job job) {
      if (job.session.released) {
         return;
      }
      try {
         String scheme = job.source.scheme();
         if (scheme.equals("manifest")) {
            String manifest = manifest(job);
            if (manifest == null) {
               workers.schedule(() -> fetch(job), 200, TimeUnit.MILLISECONDS);
               return;
            }
            byte[] bytes = manifest.getBytes(StandardCharsets.UTF_8);
            spool(job, new ByteArrayInputStream(bytes), (long) bytes.length, 200);
         } else if (scheme.equals("text")) {
            String content = job.item.getSource().getContent();
            byte[] bytes = (content == null ? "" : content).getBytes(StandardCharsets.UTF_8);
            spool(job, new ByteArrayInputStream(bytes), (long) bytes.length, 200);
         } else {
            Io.Source in = Io.open(job.source.uri);
            try (InputStream stream = in.in) {
               spool(job, stream, in.size, in.statusCode);
            }
         }
      } catch (Io.Failure e) {
         failSource(job, e.statusCode, e.getMessage());
         return;
      } catch (IOException | RuntimeException e) {
         failSource(job, 500, String.valueOf(e));
         return;
      }
      deliver(job);
   }

   /** The manifest of the session's other items, or null while one of them is still being read. */
   private String manifest(Job job) throws Io.Failure {
      StringBuilder manifest = new StringBuilder();
      for (Job other : job.session.jobs) {
         if (other == job || ItemType.MANIFEST.equals(other.item.getType())) {
            continue;
         }
         if (TransferStatus.ERROR.equals(other.source.status)) {
            throw new Io.Failure(424, "No manifest: item " + other.item.getName() + " failed");
         }
         if (other.checksum == null) {
            return null;
         }
         String algorithm = other.item.getChecksumAlgorithm();
         manifest.append(algorithm == null ? "SHA256" : algorithm.toUpperCase().replace("-", ""))
               .append('(').append(other.item.getName()).append(")= ").append(other.checksum).append('\n');
      }
      return manifest.toString();
   }

   private void spool(Job job, InputStream in, Long size, long statusCode) throws IOException {
      job.source.size = size;
      job.source.status = TransferStatus.TRANSFERRING;
      job.status = TransferStatus.TRANSFERRING;
      MessageDigest digest = Io.digest(job.item.getChecksumAlgorithm());
      Files.createDirectories(job.spool.getParent());
      try (OutputStream out = Files.newOutputStream(job.spool)) {
         Io.copy(in, out, job.source.bytes::addAndGet, digest);
      }
      job.checksum = Io.hex(digest);
      job.source.checksum = job.checksum;
      job.source.size = job.source.bytes.get();
      job.source.done(statusCode);
      job.spooled.countDown();
   }

   private void failSource(Job job, long statusCode, String message) {
      logger.debug("Transfer session {0}: source of {1} failed: {2}", job.session.id, job.item.getName(), message);
      job.source.fail(statusCode, message);
      job.status = TransferStatus.ERROR;
      job.spooled.countDown();
   }

   private void deliver(Job job) {
      if (job.isOva()) {
         unpack(job);
      } else {
         for (Endpoint target : job.targets) {
            if (!job.session.released) {
               write(job, target);
            }
         }
      }
      boolean failed = job.targets.stream().anyMatch(target -> TransferStatus.ERROR.equals(target.status))
            || job.files.stream().anyMatch(file -> TransferStatus.ERROR.equals(file.status));
      job.status = failed ? TransferStatus.ERROR : TransferStatus.DONE;
   }

   private void write(Job job, Endpoint target) {
      try {
         long size = Files.size(job.spool);
         target.size = size;
         if (target.isText()) {
            target.content = new String(Files.readAllBytes(job.spool), StandardCharsets.UTF_8);
            target.bytes.set(size);
            target.done(200);
         } else if (target.isServed()) {
            target.bytes.set(size);
            target.done(200);
         } else {
            target.status = TransferStatus.TRANSFERRING;
            try (InputStream in = Files.newInputStream(job.spool)) {
               target.done(Io.write(target.uri, in, size, target.post, target.bytes::addAndGet));
            }
         }
      } catch (Io.Failure e) {
         target.fail(e.statusCode, e.getMessage());
      } catch (IOException | RuntimeException e) {
         target.fail(500, String.valueOf(e));
      }
   }

   private void unpack(Job job) {
      boolean predefined = TransferItem.OvaTransferOption.PREDEFINED_CONTENT.equals(job.item.getOvaTransferOption());
      try (InputStream in = Files.newInputStream(job.spool)) {
         Tar.read(in, (name, size, content) -> {
            Endpoint file = predefined ? predefinedFile(job, name) : descriptorFile(job, name);
            if (file != null && !job.session.released) {
               writeEntry(file, size, content);
            }
         });
      } catch (IOException | RuntimeException e) {
         job.files.stream().filter(file -> !TransferStatus.DONE.equals(file.status))
               .forEach(file -> file.fail(500, "Cannot read the OVA " + job.item.getName() + ": " + e));
      }
      job.files.stream().filter(file -> TransferStatus.WAITING.equals(file.status))
            .forEach(file -> file.fail(404, file.name + " is not in the OVA " + job.item.getName()));
   }

   private static Endpoint predefinedFile(Job job, String name) {
      return job.files.stream().filter(file -> name.equals(file.name)).findFirst().orElse(null);
   }

   /** OVF_MF_CERT_CONTENT: the descriptor, manifest and certificate become text targets. */
   private static Endpoint descriptorFile(Job job, String name) {
      String lower = name.toLowerCase();
      if (!lower.endsWith(".ovf") && !lower.endsWith(".mf") && !lower.endsWith(".cert")) {
         return null;
      }
      Endpoint file = new Endpoint(name, TEXT, false, null, null);
      job.files.add(file);
      return file;
   }

   private static void writeEntry(Endpoint file, long size, InputStream content) {
      file.size = size;
      MessageDigest digest = Io.digest(file.checksumAlgorithm);
      try {
         if (file.isText()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Io.copy(content, out, file.bytes::addAndGet, digest);
            file.content = out.toString(StandardCharsets.UTF_8);
            file.checksum = Io.hex(digest);
            file.done(200);
         } else {
            file.status = TransferStatus.TRANSFERRING;
            long code = Io.write(file.uri, new DigestInputStream(content, digest), size, file.post, file.bytes::addAndGet);
            file.checksum = Io.hex(digest);
            file.done(code);
         }
      } catch (Io.Failure e) {
         file.fail(e.statusCode, e.getMessage());
      } catch (IOException e) {
         file.fail(500, String.valueOf(e));
      }
   }

   /** GET a spooled item (waits for its source), or PUT / POST the bytes of an item without a source. */
   private void serve(HttpExchange exchange, String rest) throws IOException {
      int slash = rest.indexOf('/');
      Session session = slash < 0 ? null : sessions.get(rest.substring(0, slash));
      Job job = session == null ? null : session.job(rest.substring(slash + 1));
      String method = exchange.getRequestMethod();
      if (job == null) {
         LocalHttp.sendText(exchange, 404, "No transfer item " + rest);
      } else if ("GET".equals(method)) {
         try {
            job.spooled.await(5, TimeUnit.MINUTES);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
         }
         if (TransferStatus.DONE.equals(job.source.status) && Files.isRegularFile(job.spool)) {
            LocalHttp.sendFile(exchange, job.spool);
         } else {
            LocalHttp.sendText(exchange, 404, "Transfer item " + rest + " has no bytes: " + job.source.error);
         }
      } else if ("PUT".equals(method) || "POST".equals(method)) {
         receive(exchange, job);
      } else {
         LocalHttp.sendText(exchange, 405, "Only GET, PUT or POST");
      }
   }

   private void receive(HttpExchange exchange, Job job) throws IOException {
      synchronized (job) {
         if (job.item.getSource() != null || !TransferStatus.WAITING.equals(job.source.status)) {
            LocalHttp.sendText(exchange, 409, "Transfer item " + job.item.getName() + " takes no upload now");
            return;
         }
         job.source.status = TransferStatus.TRANSFERRING;
      }
      Long length = LocalHttp.contentLength(exchange);
      try (InputStream in = exchange.getRequestBody()) {
         spool(job, in, length != null ? length : job.source.size, 200);
      } catch (IOException e) {
         failSource(job, 400, "Upload failed: " + e);
         throw e;
      }
      LocalHttp.sendText(exchange, 200, "");
      workers.execute(() -> deliver(job));
   }
}

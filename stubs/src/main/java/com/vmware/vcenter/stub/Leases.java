// Stand-in for vCenter's HttpNfcLease objects and the host NFC service behind them (a local HTTP server on 127.0.0.1).
package com.vmware.vcenter.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vmware.vim.binding.vim.HttpNfcLease;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.Timedout;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.RequestCanceled;

final class Leases {

   /** The server side of one lease: which files its URLs reach, and what to undo when it is aborted. */
   static final class Lease {
      final Mo mo;
      final boolean upload;
      final Map<String, Path> files = new ConcurrentHashMap<>();
      final List<Runnable> onAbort = new ArrayList<>();
      final List<HttpNfcLease.DeviceUrl> deviceUrls = new ArrayList<>();

      Lease(Mo mo, boolean upload) {
         this.mo = mo;
         this.upload = upload;
      }
   }

   private static final int TIMEOUT_SECONDS = 300;

   private final Server server;
   private final Map<String, Lease> leases = new ConcurrentHashMap<>();
   private HttpServer http;

   Leases(Server server) {
      this.server = server;
   }

   Lease create(boolean upload) {
      Mo mo = server.inv.add("HttpNfcLease", null, "session");
      mo.set("state", HttpNfcLease.State.initializing);
      mo.set("initializeProgress", 0);
      mo.set("transferProgress", 0);
      Lease lease = new Lease(mo, upload);
      leases.put(mo.ref.getValue(), lease);
      return lease;
   }

   /** Adds a device URL of the lease that reaches the given file. */
   void addDevice(Lease lease, String key, String importKey, Path file, boolean disk) {
      String name = file.getFileName().toString();
      String fileName = (disk ? "disk-" : "file-") + lease.deviceUrls.size() + name.substring(Math.max(0, name.lastIndexOf('.')));
      lease.files.put(fileName, file);
      Data.DeviceUrl url = new Data.DeviceUrl();
      url.setKey(key);
      url.setImportKey(importKey);
      // Device URLs here are plain HTTP on the loopback address and on this process's own
      // ephemeral port. vCenter's lease URLs instead point over HTTPS at the NFC service of an
      // ESXi host.
      url.setUrl("http://127.0.0.1:" + port() + "/nfc/" + lease.mo.ref.getValue() + "/" + fileName);
      url.setDisk(disk);
      url._set("targetId", fileName);
      if (!lease.upload) {
         try {
            url.setFileSize(Files.size(file));
         } catch (IOException e) {
            throw new UncheckedIOException(e);
         }
      }
      lease.deviceUrls.add(url);
   }

   /** Makes the lease ready, with its info listing the device URLs. */
   ManagedObjectReference ready(Lease lease, ManagedObjectReference entity) {
      Data.LeaseInfo info = new Data.LeaseInfo();
      info.setEntity(entity);
      info.setDeviceUrl(lease.deviceUrls.toArray(new HttpNfcLease.DeviceUrl[0]));
      info._set("leaseTimeout", TIMEOUT_SECONDS);
      info._set("lease", lease.mo.ref);
      lease.mo.set("info", info);
      lease.mo.set("initializeProgress", 100);
      lease.mo.set("lastUpdate", System.currentTimeMillis());
      lease.mo.set("state", HttpNfcLease.State.ready);
      return lease.mo.ref;
   }

   private Lease lease(Mo mo) {
      return leases.get(mo.ref.getValue());
   }

   void progress(Mo mo, int percent) {
      requireReady(mo);
      mo.set("transferProgress", percent);
      mo.set("lastUpdate", System.currentTimeMillis());
   }

   /** A ready lease that saw no progress for its timeout fails with Timedout, as vCenter's leases do. */
   synchronized void expire(Mo mo) {
      Long lastUpdate = (Long) mo.get("lastUpdate");
      if (mo.get("state") == HttpNfcLease.State.ready && lastUpdate != null
            && System.currentTimeMillis() - lastUpdate > TIMEOUT_SECONDS * 1000L) {
         fail(mo, new Timedout("The lease timed out: no progress for " + TIMEOUT_SECONDS + " seconds"));
      }
   }

   synchronized void complete(Mo mo) {
      requireReady(mo);
      mo.set("state", HttpNfcLease.State.done);
      mo.set("transferProgress", 100);
   }

   synchronized void abort(Mo mo, Exception fault) {
      HttpNfcLease.State state = (HttpNfcLease.State) mo.get("state");
      if (state == HttpNfcLease.State.done || state == HttpNfcLease.State.error) {
         throw new InvalidState("The lease is already " + state);
      }
      fail(mo, fault != null ? fault : new RequestCanceled("The operation was canceled by the client"));
   }

   /** Puts the lease in the error state: what it created is undone, what was uploaded is deleted. */
   private void fail(Mo mo, Exception fault) {
      mo.set("error", fault);
      mo.set("state", HttpNfcLease.State.error);
      Lease lease = lease(mo);
      lease.onAbort.forEach(Runnable::run);
      if (lease.upload) {
         for (Path file : lease.files.values()) {
            try {
               Files.deleteIfExists(file);
            } catch (IOException e) {
               throw new UncheckedIOException(e);
            }
         }
      }
   }

   private static void requireReady(Mo mo) {
      if (mo.get("state") != HttpNfcLease.State.ready) {
         throw new InvalidState("The lease is " + mo.get("state") + ", not ready");
      }
   }

   private synchronized int port() {
      if (http == null) {
         try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
         } catch (IOException e) {
            throw new UncheckedIOException(e);
         }
         http.createContext("/nfc/", this::handle);
         http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "vcenter-stub-nfc");
            t.setDaemon(true);
            return t;
         }));
         http.start();
      }
      return http.getAddress().getPort();
   }

   /** An NFC transfer: PUT or POST of a file of an import lease, GET of a file of an export lease. */
   private void handle(HttpExchange exchange) throws IOException {
      try (exchange) {
         String[] parts = exchange.getRequestURI().getPath().substring("/nfc/".length()).split("/", 2);
         Lease lease = leases.get(parts[0]);
         Path file = lease == null || parts.length < 2 ? null : lease.files.get(parts[1]);
         String method = exchange.getRequestMethod();
         if (file == null) {
            exchange.sendResponseHeaders(404, -1);
         } else if (lease.mo.get("state") != HttpNfcLease.State.ready) {
            exchange.sendResponseHeaders(403, -1);
         } else if (lease.upload && ("PUT".equals(method) || "POST".equals(method))) {
            lease.mo.set("lastUpdate", System.currentTimeMillis());
            try (InputStream in = exchange.getRequestBody()) {
               Files.createDirectories(file.getParent());
               Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            }
            exchange.sendResponseHeaders(200, -1);
         } else if (!lease.upload && ("GET".equals(method) || "HEAD".equals(method))) {
            long size = Files.size(file);
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            if ("HEAD".equals(method)) {
               exchange.getResponseHeaders().set("Content-Length", Long.toString(size));
               exchange.sendResponseHeaders(200, -1);
            } else {
               exchange.sendResponseHeaders(200, size == 0 ? -1 : size);
               try (OutputStream out = exchange.getResponseBody()) {
                  Files.copy(file, out);
               }
            }
         } else {
            exchange.sendResponseHeaders(405, -1);
         }
      }
   }

   synchronized void close() {
      if (http != null) {
         http.stop(0);
      }
   }
}

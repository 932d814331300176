// Stand-in for the HTTP endpoints of the content library and transfer services: a JDK server on 127.0.0.1.
package com.vmware.content.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

final class LocalHttp {
   private static final Logger logger = LoggerHelper.getLogger(LocalHttp.class);

   interface Handler {
      /** Handles a request whose path is the handler's prefix followed by rest (decoded). */
      void handle(HttpExchange exchange, String rest) throws IOException;
   }

   private final HttpServer server;
   private final ExecutorService executor = Executors.newCachedThreadPool(Calls.daemon("cls-http"));

   LocalHttp() throws IOException {
      // Plain HTTP on the loopback address, on a port the system picks, where the published
      // content library endpoints are HTTPS on the server.
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server.setExecutor(executor);
      server.start();
   }

   void handle(String prefix, Handler handler) {
      server.createContext(prefix, exchange -> {
         try {
            handler.handle(exchange, exchange.getRequestURI().getPath().substring(prefix.length()));
         } catch (IOException | RuntimeException e) {
            logger.debug(e, "HTTP {0} {1} failed", exchange.getRequestMethod(), exchange.getRequestURI());
            sendText(exchange, 500, String.valueOf(e));
         } finally {
            exchange.close();
         }
      });
   }

   URI uri(String path) {
      try {
         return new URI("http", null, "127.0.0.1", server.getAddress().getPort(), path, null, null);
      } catch (URISyntaxException e) {
         throw new IllegalArgumentException(path, e);
      }
   }

   void stop() {
      server.stop(0);
      executor.shutdownNow();
   }

   static void sendText(HttpExchange exchange, int status, String text) {
      try {
         byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
         exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
         }
      } catch (IOException e) {
         // the response was already under way
      }
   }

   static void sendFile(HttpExchange exchange, Path file) throws IOException {
      long size = Files.size(file);
      exchange.sendResponseHeaders(200, size == 0 ? -1 : size);
      try (InputStream in = Files.newInputStream(file); OutputStream out = exchange.getResponseBody()) {
         in.transferTo(out);
      }
   }

   /** Length announced by the request, or null. */
   static Long contentLength(HttpExchange exchange) {
      String length = exchange.getRequestHeaders().getFirst("Content-Length");
      return length == null ? null : Long.valueOf(length);
   }
}

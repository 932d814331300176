// Stand-in for the byte moving of the content library and transfer services: reads and writes http(s) and file: URIs.
package com.vmware.content.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.function.LongConsumer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Hex;

final class Io {

   /** A failed read or write, with the HTTP status (or the like: 404 for a missing file). */
   static final class Failure extends IOException {
      private static final long serialVersionUID = 1L;

      final long statusCode;

      Failure(long statusCode, String message) {
         super(message);
         this.statusCode = statusCode;
      }
   }

   /** An opened source: its bytes, its size if known and the status of the request. */
   static final class Source {
      final InputStream in;
      final Long size;
      final long statusCode;

      Source(InputStream in, Long size, long statusCode) {
         this.in = in;
         this.size = size;
         this.statusCode = statusCode;
      }
   }

   private Io() {
   }

   static Source open(URI uri) throws IOException {
      String scheme = String.valueOf(uri.getScheme()).toLowerCase();
      if (scheme.equals("file")) {
         Path file = Paths.get(uri);
         try {
            return new Source(Files.newInputStream(file), Files.size(file), 200);
         } catch (NoSuchFileException e) {
            throw new Failure(404, "No file " + file);
         }
      }
      if (!scheme.equals("http") && !scheme.equals("https")) {
         throw new Failure(400, "Unsupported source URI " + uri);
      }
      HttpURLConnection connection = connect(uri);
      int status = connection.getResponseCode();
      if (status >= 300) {
         connection.disconnect();
         throw new Failure(status, "GET " + uri + " answered " + status + " " + connection.getResponseMessage());
      }
      long length = connection.getContentLengthLong();
      return new Source(connection.getInputStream(), length < 0 ? null : length, status);
   }

   /** Writes length bytes of in to the target (HTTP PUT, or POST, or a file); returns the status. */
   static long write(URI target, InputStream in, long length, boolean post, LongConsumer progress) throws IOException {
      String scheme = String.valueOf(target.getScheme()).toLowerCase();
      if (scheme.equals("file")) {
         Path file = Paths.get(target);
         Files.createDirectories(file.toAbsolutePath().getParent());
         try (OutputStream out = Files.newOutputStream(file)) {
            copy(in, out, progress, null);
         }
         return 200;
      }
      if (!scheme.equals("http") && !scheme.equals("https")) {
         throw new Failure(400, "Unsupported target URI " + target);
      }
      HttpURLConnection connection = connect(target);
      connection.setRequestMethod(post ? "POST" : "PUT");
      connection.setDoOutput(true);
      connection.setFixedLengthStreamingMode(length);
      connection.setRequestProperty("Content-Type", "application/octet-stream");
      try (OutputStream out = connection.getOutputStream()) {
         copy(in, out, progress, null);
      }
      int status = connection.getResponseCode();
      connection.disconnect();
      if (status >= 300) {
         throw new Failure(status, connection.getRequestMethod() + " " + target + " answered " + status);
      }
      return status;
   }

   /** Copies everything, telling progress the count of each chunk and feeding the digest when there is one. */
   static long copy(InputStream in, OutputStream out, LongConsumer progress, MessageDigest digest) throws IOException {
      byte[] buffer = new byte[64 * 1024];
      long total = 0;
      int n;
      while ((n = in.read(buffer)) > 0) {
         out.write(buffer, 0, n);
         if (digest != null) {
            digest.update(buffer, 0, n);
         }
         total += n;
         progress.accept(n);
      }
      return total;
   }

   /** The digest of an OVF checksum algorithm name ("SHA256" or "SHA-256", ...); SHA-256 when none is given. */
   static MessageDigest digest(String algorithm) {
      String name = algorithm == null ? "SHA-256" : algorithm.toUpperCase().replaceFirst("^SHA(\\d)", "SHA-$1");
      try {
         return MessageDigest.getInstance(name);
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalArgumentException("Unknown checksum algorithm " + algorithm, e);
      }
   }

   static String hex(MessageDigest digest) {
      return Hex.encodeHexString(digest.digest());
   }

   private static HttpURLConnection connect(URI uri) throws IOException {
      HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
      connection.setConnectTimeout(30_000);
      connection.setReadTimeout(300_000);
      if (connection instanceof HttpsURLConnection) {
         // only 127.0.0.1 is reachable here: any certificate of it is accepted
         HttpsURLConnection https = (HttpsURLConnection) connection;
         https.setSSLSocketFactory(TRUST_ALL.getSocketFactory());
         https.setHostnameVerifier((host, session) -> true);
      }
      return connection;
   }

   private static final SSLContext TRUST_ALL = trustAll();

   private static SSLContext trustAll() {
      try {
         SSLContext context = SSLContext.getInstance("TLS");
         context.init(null, new TrustManager[] { new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
               return new X509Certificate[0];
            }
         } }, null);
         return context;
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }
}

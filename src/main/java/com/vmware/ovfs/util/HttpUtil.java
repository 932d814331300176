/*
 * Issues asynchronous HTTP GET and PUT requests through one shared Apache async client and returns
 * futures whose results pass through a status check. start builds the TLS 1.2 client and starts
 * it, and stop closes it, so every request method depends on start having run first. GET responses
 * go through HttpGetResponseTransformer, which checks the status with handleErrors and then reads
 * the body with a string or byte reader. PUT responses get only the status check. getSslThumbprint
 * works apart from the async client, running one synchronous HTTPS GET to capture the server's
 * certificate chain and return its thumbprint.
 */
package com.vmware.ovfs.util;

import com.google.common.base.Function;
import com.vmware.ovfs.MessageKeys;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vcde.common.services.ssl.SSLUtils;
import com.vmware.vcde.http.Thumbprint;
import com.vmware.vcde.localization.BaseMessageKeys;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.UnsupportedCharsetException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.Future;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.nio.conn.ssl.SSLIOSessionStrategy;
import org.apache.http.util.EntityUtils;
import org.springframework.stereotype.Component;

/**
 * Service to dispatch asynchronous HTTP GET and PUT requests.
 */
@Component
public class HttpUtil {
   private static final Logger logger = LoggerHelper.getLogger(HttpUtil.class.getName());
   private static final String ENCODING = "UTF-8";
   private static final String HTTP_GET = "GET";
   private static final String HTTP_PUT = "PUT";

   /**
    * Null until start runs. setupSSLAsyncClient sets it, and all asynchronous request methods
    * share it.
    */
   private CloseableHttpAsyncClient httpAsyncClient;

   /**
    * Stores the chain the server presents during the handshake in a field, so getServerThumbprint
    * can compute it once the request finishes. getSslThumbprint creates a fresh instance for each
    * call.
    */
   private static class ThumbprintTrustStrategy implements TrustStrategy {
      private X509Certificate[] serverChain;

      public String getServerThumbprint() {
         return Thumbprint.calculate(serverChain);
      }

      public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
         this.serverChain = chain;
         return true;
      }
   }

   /**
    * Builds a TLS 1.2 context whose trust managers come from the JVM default trust store, which is
    * what init with a null KeyStore selects. Any failure is rethrown as an unchecked
    * RuntimeException.
    */
   private SSLContext getSSLContext() {
      try {
         SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
         TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         tmf.init((KeyStore) null);
         TrustManager[] tm = tmf.getTrustManagers();
         sslContext.init(null, tm, null);
         return sslContext;
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Registers an https scheme on port 443, using this TLS context and browser-compatible host
    * name checks, in the scheme registry of the given client's connection manager.
    */
   public void setupSSL(HttpClient httpClient) {
      SSLContext sslContext = getSSLContext();
      SSLSocketFactory sslSocketFactory = new SSLSocketFactory(sslContext,
            SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
      Scheme httpsScheme = new Scheme("https", 443, sslSocketFactory);
      ClientConnectionManager connectionManager = httpClient.getConnectionManager();
      connectionManager.getSchemeRegistry().register(httpsScheme);
   }

   /**
    * Replaces httpAsyncClient with a new client that is not yet started. start calls
    * httpAsyncClient.start right after this.
    */
   private void setupSSLAsyncClient() {
      SSLContext sslContext = getSSLContext();
      X509HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
      httpAsyncClient = HttpAsyncClients.custom()
            .setSSLStrategy(new SSLIOSessionStrategy(sslContext, hostnameVerifier))
            .build();
   }

   /**
    * @param response http response to process
    * @param uri resource being accessed
    * @param operationName "PUT" or "GET" (used for error tagging only)
    * @throws ServiceUnavailable if the response status is 503
    * @throws ResourceInaccessible if the response status is not 200, 201 or 206
    */
   private static void handleErrors(HttpResponse response, URI uri, String operationName) {
      StatusLine statusLine = response.getStatusLine();
      int responseCode = statusLine.getStatusCode();
      // A 503 becomes ServiceUnavailable. Any other code except 200, 201 and 206 becomes
      // ResourceInaccessible; for example, a 404 on a GET yields the GET resource-inaccessible key
      // with the URI and status line. Any operationName other than "GET" selects the PUT message
      // keys.
      if (responseCode == 503) {
         BaseMessageKeys messageKey = HTTP_GET.equals(operationName) ?
               MessageKeys.http_get_error_service_unavailable :
               MessageKeys.http_put_error_service_unavailable;
         logger.debug("HTTP {0} from {1} failed with status unavailable: {2}",
               operationName, uri, statusLine);
         throw new VapiErrorBuilder(ServiceUnavailable.class)
               .append(messageKey, uri, statusLine)
               .build();
      } else if (responseCode != 200 && responseCode != 206 && responseCode != 201) {
         BaseMessageKeys messageKey =
               HTTP_GET.equals(operationName) ?
               MessageKeys.http_get_error_resource_inaccessible :
               MessageKeys.http_put_error_resource_inaccessible;
         logger.debug("HTTP {0} from {1} failed with status {2}",
               operationName, uri, statusLine);
         throw new VapiErrorBuilder(ResourceInaccessible.class)
               .append(messageKey, uri, statusLine)
               .build();
      }
   }

   /**
    * Sends s as a UTF-8 body and returns at once. The response future is wrapped with a
    * transformer that runs handleErrors on the response and yields null.
    */
   public Future<Void> putString(String s, URI uri) {
      HttpPut httpPut = new HttpPut(uri);
      StringEntity entity;
      try {
         entity = new StringEntity(s, ENCODING);
      } catch (UnsupportedCharsetException e) {
         logger.error(e, "Cannot PUT string - unsupported encoding");
         logger.debug("Contents of string: {0}", s);
         throw new VapiErrorBuilder(InternalServerError.class)
               .build();
      }
      httpPut.setEntity(entity);
      // No completion callback is passed, so callers see the outcome only through the returned
      // future.
      Future<HttpResponse> responseFuture = httpAsyncClient.execute(httpPut, null);
      HttpPutResponseTransformer responseTransformer =
            new HttpPutResponseTransformer(uri);
      Future<Void> transformingFuture =
            new TransformingFuture<>(responseFuture,
            responseTransformer);
      return transformingFuture;
   }

   /**
    * Turns a response body into the requested result type. An IOException thrown here is mapped to
    * InternalServerError by the GET transformer.
    */
   private interface HttpEntityReader<T> {
      T read(URI uri, HttpEntity entity) throws IOException;
   }

   private static class BytesEntityReader implements HttpEntityReader<byte[]> {
      @Override
      public byte[] read(URI uri, HttpEntity entity) throws IOException {
         return EntityUtils.toByteArray(entity);
      }

      public static final BytesEntityReader INSTANCE = new BytesEntityReader();
   }

   private static class HttpGetResponseTransformer<T>
         implements Function<HttpResponse, T> {
      private final URI uri;
      private final HttpEntityReader<T> reader;

      public HttpGetResponseTransformer(URI uri,
            HttpEntityReader<T> reader) {
         this.uri = uri;
         this.reader = reader;
      }

      @Override
      public T apply(HttpResponse response) {
         // The status is checked before the body is read, so the reader never sees an error
         // response. A response without an entity yields null rather than an error.
         handleErrors(response, uri, HTTP_GET);
         HttpEntity entity = response.getEntity();
         if (entity != null) {
            try {
               return reader.read(uri, entity);
            } catch (IOException e) {
               logger.warn(e, "IO exception reading from {0}", uri);
               throw new VapiErrorBuilder(InternalServerError.class).build();
            }
         } else {
            return null;
         }
      }
   }


   private static class HttpPutResponseTransformer
         implements Function<HttpResponse, Void> {
      private final URI uri;

      public HttpPutResponseTransformer(URI uri) {
         this.uri = uri;
      }

      @Override
      public Void apply(HttpResponse response) {
         handleErrors(response, uri, HTTP_PUT);
         return null;
      }
   }

   private static class StringEntityReader
         implements HttpEntityReader<String> {
      @Override
      public String read(URI uri, HttpEntity entity) throws IOException {
         try {
            // UTF-8 applies only when the entity's content type names no charset. A parse failure
            // is mapped to InternalServerError.
            return EntityUtils.toString(entity, ENCODING);
         } catch (ParseException e) {
            logger.warn(e, "Parse exception getting string from {0}", uri);
            throw new VapiErrorBuilder(InternalServerError.class).build();
         }
      }

      public static final StringEntityReader INSTANCE = new StringEntityReader();
   }

   /**
    * Shared by getString and getBytes. It runs the GET on the async client without a callback and
    * wraps the response future with a transformer bound to this URI and reader.
    */
   private <T> Future<T> getFromHttpEntityAsync(URI uri, HttpEntityReader<T> reader) {
      HttpGet method = new HttpGet(uri);
      Future<HttpResponse> responseFuture = httpAsyncClient.execute(method, null);
      HttpGetResponseTransformer<T> responseTransformer =
            new HttpGetResponseTransformer<T>(uri, reader);
      Future<T> transformingFuture = new TransformingFuture<>(responseFuture,
            responseTransformer);
      return transformingFuture;
   }

   public Future<String> getString(URI uri) {
      return getFromHttpEntityAsync(uri, StringEntityReader.INSTANCE);
   }

   public Future<byte[]> getBytes(URI uri) {
      return getFromHttpEntityAsync(uri, BytesEntityReader.INSTANCE);
   }

   @SneakyThrows
   public String getSslThumbprint(URI uri) {
      // Plain HTTP has no certificate, so null is returned. The URI must carry a scheme, since a
      // null scheme fails the equalsIgnoreCase call.
      if (!uri.getScheme().equalsIgnoreCase("https")) {
         return null;
      }

      ThumbprintTrustStrategy trustStrategy = new ThumbprintTrustStrategy();

      // The context is given the capturing strategy, so the handshake leaves the server chain in
      // trustStrategy for the thumbprint below.
      SSLContext sslContext = SSLUtils.getSSLContextFromKeyStore(null, trustStrategy);
      // Set connect and socket read timeout values
      RequestConfig requestConfig = RequestConfig.copy(RequestConfig.DEFAULT)
            .setConnectTimeout(30 * 1000)
            .setSocketTimeout(30 * 1000)
            .build();

      // 30 * 1000 ms is 30 seconds for both connect and socket read. A timeout surfaces as an
      // IOException, which is reported below as ResourceInaccessible.
      HttpClientBuilder builder = HttpClients.custom()
            .setHostnameVerifier(SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER)
            .setSslcontext(sslContext)
            .setDefaultRequestConfig(requestConfig);

      // The one-off client and its response are closed by try-with-resources before the thumbprint
      // is returned. An error status throws from handleErrors, so no thumbprint is returned in
      // that case.
      try (CloseableHttpClient httpClient = builder.build()) {
         HttpGet request = new HttpGet(uri);
         try (CloseableHttpResponse response = httpClient.execute(request)) {
            handleErrors(response, uri, HTTP_GET);
         }

         return trustStrategy.getServerThumbprint();

      } catch (IOException ex) {
         // Connection, handshake and timeout failures all become ResourceInaccessible carrying the
         // exception message.
         logger.error(ex, "Error getting thumbprint from URI {0}", uri);
         throw new VapiErrorBuilder(ResourceInaccessible.class)
               .append(MessageKeys.http_get_error_resource_inaccessible, uri, ex.getMessage())
               .build();
      }
   }

   /**
    * Runs once after construction. Every asynchronous request method needs the client that is
    * built and started here.
    */
   @PostConstruct
   public void start() {
      logger.debug("Setup & Configuring SSL...");
      setupSSLAsyncClient();
      logger.debug("Starting async client...");
      httpAsyncClient.start();
      logger.debug("Started async client");
   }

   @PreDestroy
   public void stop() {
      logger.debug("Closing async client...");
      // A close failure is only logged, so shutdown continues.
      try {
         httpAsyncClient.close();
      } catch (IOException e) {
         logger.warn(e, "IO error while closing async client");
      }
      logger.debug("Closed async client");
   }
}

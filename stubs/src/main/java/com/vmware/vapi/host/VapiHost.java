// Stand-in for the vAPI host of the vCenter service: loads the OVF service's context and runs operations on its beans.
package com.vmware.vapi.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;

import com.vmware.content.library.ItemModel;
import com.vmware.content.stub.ContentLibraryStub;
import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StructBase;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vsphere.vcde.activation.Activation;
import com.vmware.vsphere.vcde.diagnostics.ComponentType;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLoggerFactory;

/**
 * Reads commands, one a line: {@code bean operation [arguments as a JSON array]}, and prints each result or error
 * as one line of JSON. A structure argument is a JSON object; "_type" names its class where the parameter's type
 * is a base type. Lines starting with '#' are comments. A command may start with {@code @opId}: the client's
 * operation id, under which the call runs and its profile (API name) is kept for the diagnostics service.
 */
public class VapiHost implements AutoCloseable {

   public static final String[] CONTEXTS = {
         "classpath:META-INF/spring/stubs-context.xml", "classpath:META-INF/spring/ovfs-context.xml" };

   private static final long TIMEOUT_SEC = Long.getLong("vapi.host.timeout", 600);

   /** The content library that the start seeds with the OVF packages of a folder (setting vapi.host.library). */
   public static final String LIBRARY = "Library";

   private final GenericXmlApplicationContext context;

   public VapiHost() {
      context = new GenericXmlApplicationContext(CONTEXTS);
      try {
         String folder = System.getProperty("vapi.host.library");
         ContentLibraryStub library = context.getBean(ContentLibraryStub.class);
         String id = library.seed(LIBRARY, folder != null ? folder : new ClassPathResource("library").getFile().getPath());
         for (ItemModel item : library.listItems(id)) {
            System.err.println("library " + LIBRARY + " " + id + ": item " + item.getName() + " " + item.getId());
         }
      } catch (IOException e) {
         context.close();
         throw new UncheckedIOException(e);
      }
   }

   public GenericXmlApplicationContext getContext() {
      return context;
   }

   public static void main(String[] args) throws Exception {
      try (VapiHost host = new VapiHost();
           BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
         String line;
         while ((line = in.readLine()) != null) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
               System.out.println(host.run(line));
            }
         }
      }
   }

   /** Runs one command line and gives its result or error as JSON. */
   public String run(String line) {
      JSONObject out = new JSONObject();
      String opId = null;
      if (line.startsWith("@")) {
         String[] parts = line.split("\\s+", 2);
         opId = parts[0].substring(1);
         line = parts.length > 1 ? parts[1] : "";
      }
      String[] saved = { Activation.getActivationId(), Activation.getOperationId() };
      try {
         String[] parts = line.split("\\s+", 3);
         if (parts.length < 2) {
            throw new IllegalArgumentException("expected: bean operation [arguments]");
         }
         JSONArray args = parts.length > 2 ? new JSONArray(new JSONTokener(parts[2])) : new JSONArray();
         if (opId != null) {
            Activation.set(saved[0], opId);
            DiagnosticsLoggerFactory.getInstance().getLogger(ComponentType.API_CALL_PROFILE, opId)
                  .setValue("api_name", parts[0] + "." + parts[1]);
         }
         out.put("result", toJson(call(parts[0], parts[1], args)));
      } catch (Throwable t) {
         out.put("error", errorJson(t));
      } finally {
         Activation.set(saved[0], saved[1]);
      }
      return out.toString();
   }

   /** Calls an operation of a bean with arguments given as JSON, and waits for its result. */
   public Object call(String beanName, String operation, JSONArray args) throws Throwable {
      Object bean = context.getBean(beanName);
      Method method = findMethod(bean.getClass(), operation, args);
      Type[] types = method.getGenericParameterTypes();
      Object[] values = new Object[types.length];
      for (int i = 0; i < args.length(); i++) {
         values[i] = toJava(args.get(i), types[i]);
      }
      CompletableFuture<Object> result = new CompletableFuture<>();
      boolean async = types.length > args.length();
      if (async) {
         values[types.length - 1] = new HostAsyncContext(result);
      }
      Object returned;
      try {
         method.setAccessible(true);
         returned = method.invoke(bean, values);
      } catch (InvocationTargetException e) {
         throw e.getCause();
      }
      Future<?> future = async ? result : returned instanceof Future ? (Future<?>) returned : null;
      if (future == null) {
         return returned;
      }
      try {
         return future.get(TIMEOUT_SEC, TimeUnit.SECONDS);
      } catch (ExecutionException e) {
         throw e.getCause();
      }
   }

   /** The operation with that many arguments; of overloads, the one whose collection parameters get JSON arrays. */
   private static Method findMethod(Class<?> type, String name, JSONArray args) {
      Method found = null;
      for (Method m : type.getMethods()) {
         int count = m.getParameterCount();
         boolean async = count > 0 && AsyncContext.class.isAssignableFrom(m.getParameterTypes()[count - 1]);
         if (m.getName().equals(name) && !m.isBridge() && count - (async ? 1 : 0) == args.length()) {
            if (found == null || fits(m, args)) {
               found = m;
            }
         }
      }
      if (found == null) {
         throw new IllegalArgumentException("no operation " + name + " with " + args.length() + " arguments on "
               + type.getName());
      }
      return found;
   }

   private static boolean fits(Method m, JSONArray args) {
      for (int i = 0; i < args.length(); i++) {
         Class<?> p = m.getParameterTypes()[i];
         if (args.get(i) instanceof JSONArray != (p.isArray() || Collection.class.isAssignableFrom(p))) {
            return false;
         }
      }
      return true;
   }

   private static final class HostAsyncContext extends AsyncContext<Object> {
      private final CompletableFuture<Object> result;

      HostAsyncContext(CompletableFuture<Object> result) {
         this.result = result;
      }

      @Override
      public void setResult(Object value) {
         result.complete(value);
      }

      @Override
      public void setError(RuntimeException error) {
         result.completeExceptionally(error);
      }
   }

   /** Converts a JSON value to the given Java type. */
   @SuppressWarnings({ "unchecked", "rawtypes" })
   public static Object toJava(Object json, Type type) throws Exception {
      if (json == null || json == JSONObject.NULL) {
         return null;
      }
      Class<?> raw = rawClass(type);
      if (raw == String.class || raw == Object.class && !(json instanceof JSONObject || json instanceof JSONArray)) {
         return raw == String.class ? json.toString() : json;
      }
      if (raw == int.class || raw == Integer.class) {
         return ((Number) json).intValue();
      }
      if (raw == long.class || raw == Long.class) {
         return ((Number) json).longValue();
      }
      if (raw == double.class || raw == Double.class) {
         return ((Number) json).doubleValue();
      }
      if (raw == boolean.class || raw == Boolean.class) {
         return json;
      }
      if (raw == byte.class || raw == Byte.class) {
         return ((Number) json).byteValue();
      }
      if (raw == Date.class) {
         return json instanceof Number ? new Date(((Number) json).longValue()) : Date.from(Instant.parse(json.toString()));
      }
      if (raw == URI.class) {
         return URI.create(json.toString());
      }
      if (raw.isEnum()) {
         return Enum.valueOf((Class<Enum>) raw, json.toString());
      }
      if (ApiEnumeration.class.isAssignableFrom(raw)) {
         return raw.getMethod("valueOf", String.class).invoke(null, json.toString());
      }
      if (json instanceof JSONArray) {
         JSONArray array = (JSONArray) json;
         if (raw.isArray()) {
            Object values = Array.newInstance(raw.getComponentType(), array.length());
            for (int i = 0; i < array.length(); i++) {
               Array.set(values, i, toJava(array.get(i), raw.getComponentType()));
            }
            return values;
         }
         Collection<Object> values = Set.class.isAssignableFrom(raw) ? new HashSet<>() : new ArrayList<>();
         for (int i = 0; i < array.length(); i++) {
            values.add(toJava(array.get(i), typeArgument(type, 0)));
         }
         return values;
      }
      JSONObject object = (JSONObject) json;
      if (Map.class.isAssignableFrom(raw)) {
         Map<Object, Object> values = new LinkedHashMap<>();
         for (String key : object.keySet()) {
            values.put(toJava(key, typeArgument(type, 0)), toJava(object.get(key), typeArgument(type, 1)));
         }
         return values;
      }
      Class<?> target = object.has("_type") ? classNamed(object.getString("_type")) : raw;
      Object value = target.getDeclaredConstructor().newInstance();
      for (String key : object.keySet()) {
         if (!key.equals("_type")) {
            setField(value, key, object.get(key));
         }
      }
      return value;
   }

   private static void setField(Object target, String field, Object json) throws Exception {
      StringBuilder setter = new StringBuilder("set");
      for (String part : field.split("_")) {
         setter.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
      }
      for (Method m : target.getClass().getMethods()) {
         if (m.getName().equals(setter.toString()) && m.getParameterCount() == 1) {
            m.invoke(target, toJava(json, m.getGenericParameterTypes()[0]));
            return;
         }
      }
      if (!(target instanceof StructBase)) {
         throw new IllegalArgumentException("no field " + field + " in " + target.getClass().getName());
      }
      Method set = StructBase.class.getDeclaredMethod("_set", String.class, Object.class);
      set.setAccessible(true);
      set.invoke(target, field, toJava(json, Object.class));
   }

   private static Class<?> classNamed(String name) throws ClassNotFoundException {
      String binary = name;
      while (true) {
         try {
            return Class.forName(binary);
         } catch (ClassNotFoundException e) {
            int dot = binary.lastIndexOf('.');
            if (dot < 0) {
               throw new ClassNotFoundException(name);
            }
            binary = binary.substring(0, dot) + "$" + binary.substring(dot + 1);
         }
      }
   }

   private static Class<?> rawClass(Type type) {
      if (type instanceof ParameterizedType) {
         return (Class<?>) ((ParameterizedType) type).getRawType();
      }
      return type instanceof Class ? (Class<?>) type : Object.class;
   }

   private static Type typeArgument(Type type, int index) {
      return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[index] : Object.class;
   }

   /** Converts a Java value to JSON: structures by their fields, enumerations by name. */
   public static Object toJson(Object value) {
      if (value == null) {
         return JSONObject.NULL;
      }
      if (value instanceof String || value instanceof Number || value instanceof Boolean) {
         return value;
      }
      if (value instanceof ApiEnumeration) {
         return ((ApiEnumeration<?>) value).name();
      }
      if (value instanceof Enum) {
         return ((Enum<?>) value).name();
      }
      if (value instanceof Date) {
         return ((Date) value).toInstant().toString();
      }
      if (value instanceof StructBase) {
         return toJson(((StructBase) value)._getFields());
      }
      if (value instanceof Map) {
         JSONObject object = new JSONObject();
         for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            object.put(String.valueOf(e.getKey()), toJson(e.getValue()));
         }
         return object;
      }
      if (value instanceof Collection) {
         return new JSONArray(((Collection<?>) value).stream().map(VapiHost::toJson).toArray());
      }
      if (value.getClass().isArray()) {
         List<Object> values = new ArrayList<>();
         for (int i = 0; i < Array.getLength(value); i++) {
            values.add(toJson(Array.get(value, i)));
         }
         return new JSONArray(values);
      }
      return value.toString();
   }

   private static JSONObject errorJson(Throwable t) {
      JSONObject error = new JSONObject();
      error.put("type", t.getClass().getSimpleName());
      if (t instanceof com.vmware.vapi.std.errors.Error) {
         error.put("messages", toJson(((com.vmware.vapi.std.errors.Error) t).getMessages()));
      } else {
         error.put("message", String.valueOf(t.getMessage()));
      }
      return error;
   }

   @Override
   public void close() {
      context.close();
   }
}

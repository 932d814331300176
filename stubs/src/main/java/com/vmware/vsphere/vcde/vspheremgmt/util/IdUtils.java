// Stand-in for com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils (written from this project's calls).
package com.vmware.vsphere.vcde.vspheremgmt.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

/**
 * Converts between managed object references, vAPI ids and URIs. The stand-in's formats:
 * <ul>
 * <li>vAPI id of a managed object: {@code <Type>:<value>}, e.g. {@code VirtualMachine:vm-12}
 * (a valid URI: characters of the value other than letters, digits and -._~ are %-encoded);
 * <li>URI of a managed object: the same, always with {@code :<server guid>} when the server guid
 * is known, e.g. {@code VirtualMachine:vm-12:<guid>};
 * <li>other ids with a server guid (sessions): {@code <id>:<guid>}.
 * </ul>
 * Parsing accepts ids and URIs with or without a guid and returns references without one; the
 * type must be the WSDL name of a binding interface. Malformed ids give IllegalArgumentException.
 */
public final class IdUtils {

   private static final Pattern UUID_PATTERN = Pattern.compile(
         "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

   private static volatile String serverGuid;

   private IdUtils() {
   }

   /** The guid of the vCenter the ids belong to (set by VcVimHandleFactory). */
   public static void setServerGuid(String guid) {
      serverGuid = guid;
   }

   public static ManagedObjectReference getMoRef(String id) {
      if (id == null) {
         throw new IllegalArgumentException("No managed object id");
      }
      try {
         return getMoRef(new URI(id));
      } catch (URISyntaxException e) {
         throw new IllegalArgumentException("Not a managed object id: " + id, e);
      }
   }

   public static ManagedObjectReference getMoRef(URI uri) {
      String type = uri.getScheme();
      if (type == null || !uri.isOpaque() || VmodlTypeMap.Factory.getTypeMap().getVmodlType(type) == null) {
         throw new IllegalArgumentException("Not a managed object id: " + uri);
      }
      String value = removeServerGuid(uri.getSchemeSpecificPart());
      if (value.isEmpty()) {
         throw new IllegalArgumentException("Not a managed object id: " + uri);
      }
      return new ManagedObjectReference(type, value);
   }

   public static ManagedObjectReference getMoRefAllowNull(String id) {
      return id == null ? null : getMoRef(id);
   }

   /** The reference of an id of the given type; a bare value is taken as a value of that type. */
   public static ManagedObjectReference getTypedMoRef(String id, String type) {
      if (id != null && !id.contains(":")) {
         return new ManagedObjectReference(type, id);
      }
      ManagedObjectReference ref = getMoRef(id);
      if (!type.equals(ref.getType())) {
         throw new IllegalArgumentException("Not an id of a " + type + ": " + id);
      }
      return ref;
   }

   /** The reference of an id of the given binding type (or a subtype); null if it is not one. */
   public static ManagedObjectReference getValidatedMoRef(String id, Class<?> type) {
      ManagedObjectReference ref;
      try {
         ref = getMoRef(id);
      } catch (IllegalArgumentException e) {
         return null;
      }
      VmodlType refType = VmodlTypeMap.Factory.getTypeMap().getVmodlType(ref.getType());
      return type.isAssignableFrom(refType.getTypeClass()) ? ref : null;
   }

   public static boolean isValidMoRef(String id, Class<?> type) {
      return getValidatedMoRef(id, type) != null;
   }

   /**
    * The reference of an object outside vCenter (content library, item ...) by its UUID id.
    * References carry no server guid, so guid is not used.
    */
   public static ManagedObjectReference toMoRef(Class<?> type, String id, String guid) {
      if (!isUuid(id)) {
         throw new IllegalArgumentException("Not an id of a " + type.getSimpleName() + ": " + id);
      }
      return new ManagedObjectReference(VmodlTypeMap.Factory.getTypeMap().getVmodlType(type).getWsdlName(), id);
   }

   public static String toVapiId(ManagedObjectReference ref) {
      return format(ref.getType(), ref.getValue(), null);
   }

   public static String toVapiId(URI uri) {
      return toVapiId(getMoRef(uri));
   }

   /** The same as toVapiId: vAPI ids of managed objects carry no server guid. */
   public static String toVapiIdWithoutServerGuid(ManagedObjectReference ref) {
      return toVapiId(ref);
   }

   public static URI getUri(ManagedObjectReference ref) {
      return getUri(ref.getType(), ref.getValue(), serverGuid);
   }

   public static URI getUri(String id) {
      return getUri(getMoRef(id));
   }

   public static URI getUri(String type, String value, String guid) {
      return URI.create(format(type, value, guid));
   }

   public static List<URI> morefToUris(Collection<ManagedObjectReference> refs) {
      List<URI> uris = new ArrayList<>(refs.size());
      for (ManagedObjectReference ref : refs) {
         uris.add(getUri(ref));
      }
      return uris;
   }

   public static List<String> morefToVapiIds(Collection<ManagedObjectReference> refs) {
      List<String> ids = new ArrayList<>(refs.size());
      for (ManagedObjectReference ref : refs) {
         ids.add(toVapiId(ref));
      }
      return ids;
   }

   public static List<ManagedObjectReference> vapiIdToMorefs(Collection<String> ids) {
      List<ManagedObjectReference> refs = new ArrayList<>(ids.size());
      for (String id : ids) {
         refs.add(getMoRef(id));
      }
      return refs;
   }

   public static List<URI> vapiIdToUris(Collection<String> ids) {
      List<URI> uris = new ArrayList<>(ids.size());
      for (String id : ids) {
         uris.add(getUri(id));
      }
      return uris;
   }

   public static ManagedObjectReference[] convertToMoRefs(List<URI> uris) {
      ManagedObjectReference[] refs = new ManagedObjectReference[uris.size()];
      for (int i = 0; i < refs.length; i++) {
         refs[i] = getMoRef(uris.get(i));
      }
      return refs;
   }

   public static String addServerGuid(String id) {
      return serverGuid == null ? id : id + ":" + serverGuid;
   }

   /** The id without a trailing {@code :<guid>}. */
   public static String removeServerGuid(String id) {
      int colon = id.lastIndexOf(':');
      return colon >= 0 && isUuid(id.substring(colon + 1)) ? id.substring(0, colon) : id;
   }

   /** A URI for a new object of the given type. */
   public static URI getRandomMoRefUri(String type) {
      return getUri(type, UUID.randomUUID().toString(), serverGuid);
   }

   /** A new unique URI without a scheme (a UUID). */
   public static URI createNoSchemeURI() {
      return URI.create(UUID.randomUUID().toString());
   }

   public static boolean isUuid(String s) {
      return s != null && UUID_PATTERN.matcher(s).matches();
   }

   private static String format(String type, String value, String guid) {
      return URI.create(type + ":" + quote(value) + (guid == null ? "" : ":" + guid)).toString();
   }

   /** Percent-encodes all but letters, digits and -._~ (URI decoding gives the value back). */
   private static String quote(String value) {
      StringBuilder sb = new StringBuilder();
      for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
         int c = b & 0xff;
         if (c < 0x80 && (Character.isLetterOrDigit(c) || "-._~".indexOf(c) >= 0)) {
            sb.append((char) c);
         } else {
            sb.append(String.format("%%%02X", c));
         }
      }
      return sb.toString();
   }
}

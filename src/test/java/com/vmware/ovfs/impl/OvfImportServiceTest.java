/*
 * Exercises an OVF import service through text commands run on a shared host, with a loopback HTTP
 * server that serveFiles starts once and stop shuts down after all tests. A pull session gets its
 * files from that server, a push session takes HTTP PUT uploads to URLs the session reports, and a
 * library session reads a content library item. Each test creates a session, polls it with await
 * until a target state, reads the offered parameters with tryInstantiate and calls instantiate. It
 * then checks the resulting VM or vApp through virtualMachineService. Static fields set in serve
 * (server, the resource root and brokenLines) are shared by all tests.
 */
package com.vmware.ovfs.impl;

import static com.vmware.vapi.host.SharedHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.vmware.vapi.host.SharedHost;
import com.vmware.vcenter.stub.VcenterStub;
import com.vmware.vsphere.common.impl.SecurityContextHolder;

/** Import sessions from a pull URL (.ovf, .ova), a push and a library item; preview; the errors. */
class OvfImportServiceTest {
   /**
    * Holds only the opening of a CreateSpec JSON object, ending in a comma; callers append the
    * source fields and the closing brace.
    */
   private static final String SPEC = "{\"_type\":\"com.vmware.vcenter.ovf.ImportSessionTypes.CreateSpec\","
         + "\"importFlags\":[],";
   private static HttpServer server;
   private static Path ovf;
   /**
    * Line count of the truncated descriptor, which the parse error for broken.ovf is expected to
    * report.
    */
   private static int brokenLines;

   /** Serves src/test/resources/ovf on 127.0.0.1 (vm1.ovf also as "vm1 copy.ovf"), and a descriptor cut short as broken.ovf. */
   @BeforeAll
   static void serve() throws Exception {
      ovf = Paths.get(OvfImportServiceTest.class.getResource("/ovf").toURI());
      String descriptor = Files.readString(ovf.resolve("vm1/vm1.ovf"));
      // Keeps the text before the first VirtualSystem element, so the envelope is left unclosed;
      // if the marker were absent, indexOf would give -1 and substring would throw.
      String cut = descriptor.substring(0, descriptor.indexOf("<VirtualSystem "));
      // The -1 limit keeps trailing empty segments, so "a\nb\n" counts as 3 lines, the line where
      // input ends.
      brokenLines = cut.split("\n", -1).length;
      byte[] broken = cut.getBytes();
      // Port 0 lets the system pick a free port, which pull reads back from getAddress.
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server.createContext("/", exchange -> {
         // getPath returns the decoded path, so "vm1%20copy.ovf" arrives as "vm1 copy.ovf" and
         // removing " copy" maps it onto vm1.ovf; the leading slash is dropped so the path
         // resolves under the resource root.
         String path = exchange.getRequestURI().getPath().substring(1).replace(" copy", "");
         Path file = ovf.resolve(path);
         // broken.ovf is served from memory; a path with no regular file behind it yields null.
         byte[] body = path.equals("broken.ovf") ? broken : Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
         // A null body is answered 404, and -1 as the length tells the server that no body
         // follows.
         exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
         if (body != null) {
            exchange.getResponseBody().write(body);
         }
         exchange.close();
      });
      server.start();
   }

   @AfterAll
   static void stop() {
      server.stop(0);
   }

   /**
    * Creates a PULL_SOURCE session on resgroup-8 for the path on the local server and returns the
    * new session id.
    */
   static String pull(String path) {
      return run("ovfImportService createForResourcePool [null, \"ResourcePool:resgroup-8\", null, null, " + SPEC
            + "\"sourceType\":\"PULL_SOURCE\",\"pullSource\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/"
            + path + "\"}]").getString("result");
   }

   static String fromLibrary(String item) {
      return run("ovfImportService createForResourcePool [null, \"ResourcePool:resgroup-8\", null, null, " + SPEC
            + "\"sourceType\":\"CONTENT_LIBRARY_SOURCE\",\"contentLibraryItem\":\"" + item + "\"}]")
            .getString("result");
   }

   /** Polls the session until it is in the state (or in error), and gives its info. */
   static JSONObject await(String service, String id, String state) throws InterruptedException {
      // At most 120 polls 500 ms apart, so about one minute before the AssertionError.
      for (int i = 0; i < 120; i++) {
         JSONObject info = run(service + " get [\"" + id + "\"]").getJSONObject("result");
         // The state is used as a regex alternative with ".*ERROR", so any error state also ends
         // the wait early and the caller's assertion shows the info.
         if (info.getString("state").matches(state + "|.*ERROR")) {
            return info;
         }
         Thread.sleep(500);
      }
      throw new AssertionError("session " + id + " did not reach " + state);
   }

   /** An OVF parameter structure of the type with the fields (JSON). */
   static String param(String type, String fields) {
      // The fields text must be JSON members without braces; "type" repeats the short type name
      // next to the fully qualified _type.
      return "{\"_type\":\"com.vmware.vcenter.ovf." + type + "\",\"type\":\"" + type + "\"," + fields + "}";
   }

   /** The name and EULA parameters, then the others. */
   static String params(String name, String... more) {
      // The extra parameters are joined with no separator, so each must start with a comma, as the
      // callers write "," + param(...).
      return "[" + param("NameAndProductParams", "\"name\":\"" + name + "\"") + ","
            + param("EulaParams", "\"allEULAAccepted\":true") + String.join("", more) + "]";
   }

   static JSONObject instantiate(String id, String params) throws InterruptedException {
      JSONObject answer = run("ovfImportService instantiate [\"" + id + "\", " + params + "]");
      // Fails here if instantiate answered with an error, rather than after a full minute of
      // polling.
      assertTrue(answer.has("result"), answer.toString());
      return await("ovfImportService", id, "IMPORT_COMPLETED");
   }

   /**
    * Returns the first parameter whose type matches, scanning in order.
    */
   private static JSONObject byType(JSONArray params, String type) {
      for (int i = 0; i < params.length(); i++) {
         if (params.getJSONObject(i).getString("type").equals(type)) {
            return params.getJSONObject(i);
         }
      }
      throw new AssertionError("no " + type + " in " + params);
   }

   @Test
   void pullOfAnOvfMakesTheVmWithTheChosenParameters() throws Exception {
      String id = pull("vm1/vm1.ovf");
      assertEquals("IMPORT_SELECTING_OVF_PARAMS", await("ovfImportService", id, "IMPORT_SELECTING_OVF_PARAMS")
            .getString("state"));
      // An empty parameter list asks only for what the session offers; the session stays usable
      // for the instantiate call below.
      JSONObject offered = run("ovfImportService tryInstantiate [\"" + id + "\", []]").getJSONObject("result");
      JSONArray params = offered.getJSONArray("parameters");
      assertEquals("Tiny", byType(params, "NameAndProductParams").getString("product_name"));
      assertEquals("Use it for tests only.", byType(params, "EulaParams").getJSONArray("eulas").getString(0));
      assertEquals("lan", byType(params, "NetworkMappingParams").getJSONArray("source_networks").getJSONObject(0)
            .getString("name"));
      assertEquals(2, byType(params, "DatastoreMappingParams").getJSONArray("available_datastores").length());
      assertEquals("STATIC_MANUAL", byType(params, "IpAllocationParams").getString("ip_allocation_policy"));
      assertEquals("small", byType(params, "DeploymentOptionParams").getString("selected_key"));
      assertEquals("vm1", byType(params, "PropertyParams").getJSONArray("properties").getJSONObject(0)
            .getString("value"));
      // a source network given without a target keeps the target offered for it
      JSONArray kept = run("ovfImportService tryInstantiate [\"" + id + "\", [" + param("NetworkMappingParams",
            "\"sourceNetworks\":[{\"name\":\"lan\"}]") + "]]").getJSONObject("result").getJSONArray("parameters");
      assertEquals(byType(params, "NetworkMappingParams").getJSONArray("source_networks").getJSONObject(0)
            .getString("target"), byType(kept, "NetworkMappingParams").getJSONArray("source_networks")
            .getJSONObject(0).get("target"));

      // Chooses "large" over the offered "small" deployment option, maps lan to network-14 and
      // sets the hostname property.
      JSONObject done = instantiate(id, params("vm1-pull",
            "," + param("NetworkMappingParams", "\"sourceNetworks\":[{\"name\":\"lan\","
                  + "\"target\":\"Network:network-14\"}]"),
            "," + param("DeploymentOptionParams", "\"selectedKey\":\"large\""),
            "," + param("PropertyParams", "\"properties\":[{\"id\":\"hostname\",\"value\":\"web-a\"}]")));
      assertEquals("IMPORT_COMPLETED", done.getString("state"), done.toString());
      JSONObject vm = OvfLibraryItemDeployTest.result("virtualMachineService get [\"" + done.getString("vm_id")
            + "\"]");
      assertEquals("vm1-pull", vm.getJSONObject("vm").getString("name"));
      // These CPU and memory values are the ones expected once the large deployment option is
      // chosen.
      assertEquals(2, vm.getJSONObject("vm_compute").getInt("num_cpus"));
      assertEquals(512, vm.getJSONObject("vm_compute").getInt("memory"));
      assertEquals("web-a", vm.getJSONObject("customization_settings").getJSONObject("property")
            .getJSONObject("property-hostname").getString("value"));
      JSONObject disk = vm.getJSONObject("vm_storage").getJSONObject("disks").getJSONObject("scsi0:0");
      // 16L << 20 is 16,777,216 bytes, i.e. 16 MiB.
      assertEquals(16L << 20, disk.getLong("capacity"));
      // Maps the disk id to a file through the VcenterStub bean, so the created disk can be
      // compared byte-for-byte in size with the source VMDK.
      Path file = SharedHost.get().getContext().getBean(VcenterStub.class)
            .resolveDatastorePath(disk.getJSONObject("disk_id").getString("id"));
      assertEquals(Files.size(ovf.resolve("vm1/vm1-disk1.vmdk")), Files.size(file));
      assertEquals("Network:network-14", vm.getJSONObject("vm_networking").getJSONObject("nics")
            .getJSONObject("ethernet0").getString("connection"));

      // delete answers with a null result, after which get on the same id reports NotFound.
      assertEquals(JSONObject.NULL, run("ovfImportService delete [\"" + id + "\"]").get("result"));
      assertEquals("NotFound", run("ovfImportService get [\"" + id + "\"]").getJSONObject("error").getString("type"));
   }

   @Test
   void pullOfAnOvfWhoseNameIsEscapedReadsIt() throws Exception {
      // The escaped space reaches the server decoded, which then serves vm1.ovf.
      String id = pull("vm1/vm1%20copy.ovf");
      assertEquals("IMPORT_SELECTING_OVF_PARAMS", await("ovfImportService", id, "IMPORT_SELECTING_OVF_PARAMS")
            .getString("state"));
   }

   @Test
   void pullOfAnOvaMakesTheVm() throws Exception {
      String id = pull("vm1.ova");
      await("ovfImportService", id, "IMPORT_SELECTING_OVF_PARAMS");
      JSONObject done = instantiate(id, params("vm1-ova"));
      assertEquals("IMPORT_COMPLETED", done.getString("state"), done.toString());
      assertEquals("vm1-ova", OvfLibraryItemDeployTest.result("virtualMachineService get [\"" + done.getString("vm_id")
            + "\"]").getJSONObject("vm").getString("name"));
   }

   @Test
   void pushTakesTheFilesUploadedToTheSessionsEndpoints() throws Exception {
      // A push session has no URL; the service lists the files it wants and waits for uploads.
      String id = run("ovfImportService createForResourcePool [null, \"ResourcePool:resgroup-8\", null, null, " + SPEC
            + "\"sourceType\":\"PUSH_SOURCE\"}]").getString("result");
      JSONObject info = run("ovfImportService get [\"" + id + "\"]").getJSONObject("result");
      // In the first phase the only listed file is the descriptor, to be uploaded under the name
      // descriptor.ovf as type OVF.
      put(info, "descriptor.ovf", "OVF", ovf.resolve("vm1/vm1.ovf"));
      await("ovfImportService", id, "IMPORT_SELECTING_OVF_PARAMS");
      assertTrue(run("ovfImportService instantiate [\"" + id + "\", " + params("vm1-push") + "]").has("result"));
      // After instantiate, the session waits in IMPORT_FILE_TRANSFER until the disk is uploaded to
      // the URL its info now lists.
      JSONObject transfer = await("ovfImportService", id, "IMPORT_FILE_TRANSFER");
      put(transfer, "vm1-disk1.vmdk", "DISK", ovf.resolve("vm1/vm1-disk1.vmdk"));
      JSONObject done = await("ovfImportService", id, "IMPORT_COMPLETED");
      assertEquals("IMPORT_COMPLETED", done.getString("state"), done.toString());
      assertEquals(4096, done.getJSONArray("files").getJSONObject(0).getLong("bytes_transferred"));
      assertEquals("vm1-push", OvfLibraryItemDeployTest.result("virtualMachineService get [\"" + done.getString("vm_id")
            + "\"]").getJSONObject("vm").getString("name"));
   }

   /** Uploads the file to the URL that the session gives for it. */
   private static void put(JSONObject info, String name, String type, Path file) throws Exception {
      // Only the first file entry is used; each call site expects exactly the file of its phase
      // there.
      JSONObject entry = info.getJSONArray("files").getJSONObject(0);
      assertEquals(name, entry.getString("name"), info.toString());
      assertEquals(type, entry.getString("file_type"));
      HttpURLConnection connection = (HttpURLConnection) new URL(entry.getString("file_url")).openConnection();
      connection.setRequestMethod("PUT");
      connection.setDoOutput(true);
      try (OutputStream out = connection.getOutputStream()) {
         out.write(Files.readAllBytes(file));
      }
      // Reading the response code also sends the request and checks that the upload was accepted.
      assertEquals(200, connection.getResponseCode());
   }

   @Test
   void aLibraryItemOfTwoVmsBecomesAVApp() throws Exception {
      String id = fromLibrary(OvfLibraryItemDeployTest.item("two-vm-vapp"));
      await("ovfImportService", id, "IMPORT_SELECTING_OVF_PARAMS");
      JSONObject done = instantiate(id, params("vapp-import"));
      assertEquals("IMPORT_COMPLETED", done.getString("state"), done.toString());
      assertEquals(List.of("vm1", "vm2"), OvfLibraryItemDeployTest.vAppVms(done.getString("vapp_id")));
   }

   /** The sample inventory denies Cryptographer.EncryptNew to no-encrypt; two profiles encrypt through one data service. */
   @Test
   void aUserWhoMayNotEncryptIsOfferedNoProfileThatEncrypts() throws Exception {
      // Runs the session as no-encrypt; the finally block clears the context so later tests do not
      // inherit this user.
      SecurityContextHolder.setContext("no-encrypt", null);
      try {
         String id = fromLibrary(OvfLibraryItemDeployTest.item("web-vm"));
         await("ovfImportService", id, "IMPORT_SELECTING_OVF_PARAMS");
         JSONArray params = run("ovfImportService tryInstantiate [\"" + id + "\", []]").getJSONObject("result")
               .getJSONArray("parameters");
         Set<String> names = new HashSet<>();
         byType(params, "DatastoreMappingParams").getJSONArray("available_storage_profiles")
               .forEach(profile -> names.add(((JSONObject) profile).getString("name")));
         // Comparing sets ignores the order and any repeats in the offered profiles.
         assertEquals(Set.of("Local only", "Gold"), names);
      } finally {
         SecurityContextHolder.setContext(null, null);
      }
   }

   @Test
   void previewListsTheFilesAndTheParseErrorsOfADescriptor() throws Exception {
      String descriptor = Files.readString(ovf.resolve("vm1/vm1.ovf"));
      JSONObject preview = run("ovfImportService preview " + new JSONArray().put(descriptor)).getJSONObject("result");
      assertEquals("vm1-disk1.vmdk", preview.getJSONArray("files").getJSONObject(0).getString("name"));
      assertTrue(preview.getJSONArray("errors").getJSONObject(0).getJSONArray("issues").isEmpty());

      // Dropping the closing Envelope tag makes the input end inside the root element.
      JSONObject broken = run("ovfImportService preview " + new JSONArray().put(descriptor.replace("</Envelope>", "")))
            .getJSONObject("result");
      // A descriptor that fails to parse yields no file list.
      assertTrue(broken.getJSONArray("files").isEmpty());
      JSONObject issue = broken.getJSONArray("errors").getJSONObject(0).getJSONArray("issues").getJSONObject(0);
      assertEquals("PARSE_ERROR", issue.getString("category"));
      // split without a limit drops trailing empty strings, so for "a\nb\n" it gives 2 and the
      // expected error line is 3, one past the last non-empty line.
      assertEquals(descriptor.split("\n").length + 1, issue.getInt("line_number"));
   }

   @Test
   void brokenDescriptorsUnknownSessionsAndBadParametersAreErrors() throws Exception {
      // Both sessions are started before either is awaited, so a failing import runs alongside a
      // good one.
      String broken = pull("broken.ovf");
      String good = pull("vm1/vm1.ovf");
      JSONObject failed = await("ovfImportService", broken, "IMPORT_ERROR");
      assertEquals("IMPORT_ERROR", failed.getString("state"));
      JSONObject issue = failed.getJSONArray("errors").getJSONObject(0).getJSONArray("issues").getJSONObject(0);
      assertEquals("PARSE_ERROR", issue.getString("category"));
      // Expected to match the line count computed when broken.ovf was built.
      assertEquals(brokenLines, issue.getInt("line_number"), issue.toString());

      // Each operation is given an id that no session has and must answer NotFound; op is the
      // assertion message.
      for (String op : new String[] { "get [\"%s\"]", "tryInstantiate [\"%s\", []]", "instantiate [\"%s\", []]" }) {
         assertEquals("NotFound", run("ovfImportService " + String.format(op, "5b0c6e2e-0000-4000-8000-000000000001"))
               .getJSONObject("error").getString("type"), op);
      }

      await("ovfImportService", good, "IMPORT_SELECTING_OVF_PARAMS");
      // network and mapping aside, Datastore:datastore-99 is not among the datastores offered, so
      // instantiate rejects the argument.
      JSONObject error = run("ovfImportService instantiate [\"" + good + "\", ["
            + param("DatastoreMappingParams", "\"targetDatastore\":\"Datastore:datastore-99\"") + "]]")
            .getJSONObject("error");
      assertEquals("InvalidArgument", error.getString("type"));
      List<String> args = new ArrayList<>();
      // JSONArray.join writes string items with their quotes, which is why the expected text keeps
      // quotation marks.
      error.getJSONArray("messages").forEach(m -> args.add(((JSONObject) m).getJSONArray("args").join(" ")));
      assertEquals(List.of("\"DatastoreMappingParams.target_datastore\" \"Datastore:datastore-99\""), args);
      // A rejected instantiate leaves the session waiting for parameters rather than moving it to
      // an error state.
      assertEquals("IMPORT_SELECTING_OVF_PARAMS", await("ovfImportService", good, "IMPORT_SELECTING_OVF_PARAMS")
            .getString("state"));
   }
}

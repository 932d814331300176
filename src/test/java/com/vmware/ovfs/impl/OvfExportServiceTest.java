/*
 * Drives export sessions through the host's command runner: a VM to a download target, a
 * powered-on VM through a snapshot, a vApp to a new library item, previews, and refused requests.
 * Each create returns a session id, and await polls get until a predicate on the session info
 * holds. The test then reads files, reports progress and deletes the session. Requests are built
 * by concatenating strings onto SPEC.
 */
package com.vmware.ovfs.impl;

import static com.vmware.vapi.host.SharedHost.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.vmware.content.stub.ContentLibraryStub;
import com.vmware.vapi.host.SharedHost;
import com.vmware.vcenter.stub.VcenterStub;

class OvfExportServiceTest {

   /**
    * The JSON object is left open, so each caller appends its own fields and the closing brace.
    */
   private static final String SPEC = "{\"_type\":\"com.vmware.vcenter.ovf.ExportSessionTypes.CreateSpec\"";

   @Test
   void aVmIsExportedForDownload() throws Exception {
      byte[] disk = "web01 disk content".getBytes(StandardCharsets.UTF_8);
      // The bytes are written to the datastore file behind the VM's disk, so the downloaded .vmdk
      // can be compared byte for byte.
      Files.write(SharedHost.get().getContext().getBean(VcenterStub.class)
            .resolveDatastorePath("[sharedDs] web01/web01.vmdk"), disk);
      String id = run("ovfExportService create [\"\", {\"vmId\":\"VirtualMachine:vm-40\"}, " + SPEC
            + ", \"targetType\":\"DOWNLOAD_TARGET\"}]").getString("result");
      // The wait needs both the ready state and a non-empty file list, so the loop below never
      // runs over an empty list.
      JSONObject info = await(id, i -> "EXPORT_READY".equals(i.getString("state")) && !i.getJSONArray("files").isEmpty());

      // A TreeSet with set equality makes the order of the session's file list irrelevant.
      Set<String> names = new TreeSet<>();
      String descriptor = null;
      for (Object o : info.getJSONArray("files")) {
         JSONObject file = (JSONObject) o;
         names.add(file.getString("name"));
         byte[] content = download(file.getString("file_url"));
         if (file.getString("name").endsWith(".ovf")) {
            descriptor = new String(content, StandardCharsets.UTF_8);
         } else if (file.getString("name").endsWith(".vmdk")) {
            assertArrayEquals(disk, content);
         }
      }
      assertEquals(Set.of("web01.ovf", "web01.mf", "web01-1.vmdk", "web01-2.nvram"), names);
      // A preview of the same VM must list exactly the files that the session exported.
      assertEquals(names, previewNames(run("ovfExportService preview [{\"vmId\":\"VirtualMachine:vm-40\"}, "
            + "{\"_type\":\"com.vmware.vcenter.ovf.ExportSessionTypes.PreviewSpec\"}]")));

      // The exported descriptor is fed back to the import preview. That preview must report no
      // issues and list only the disk and the nvram, not the descriptor or the manifest.
      JSONObject preview = run("ovfImportService preview [" + JSONObject.quote(descriptor) + "]").getJSONObject("result");
      assertTrue(preview.getJSONArray("errors").getJSONObject(0).getJSONArray("issues").isEmpty(), preview.toString());
      assertEquals(Set.of("web01-1.vmdk", "web01-2.nvram"), previewNames(new JSONObject().put("result", preview)));

      // After progress is reported at 100, the session is expected to reach EXPORT_COMPLETED with
      // progress 100.
      assertTrue(run("ovfExportService progress [\"" + id + "\", 100]").has("result"));
      assertEquals(100, await(id, i -> "EXPORT_COMPLETED".equals(i.getString("state"))).getInt("progress"));
      run("ovfExportService delete [\"" + id + "\"]");
      // Once deleted, the session id is unknown and get answers with a NotFound error.
      assertEquals("NotFound", run("ovfExportService get [\"" + id + "\"]").getJSONObject("error").getString("type"));
   }

   @Test
   void aPoweredOnVmIsExportedFromASnapshotThatIsRemovedAfterwards() throws Exception {
      String id = run("ovfExportService create [\"\", {\"vmId\":\"VirtualMachine:vm-51\"}, " + SPEC
            + ", \"targetType\":\"DOWNLOAD_TARGET\"}]").getString("result");
      await(id, i -> "EXPORT_READY".equals(i.getString("state")) && !i.getJSONArray("files").isEmpty());
      // While the export is ready, vm-51's disk points at a file ending in -000001. After delete
      // it points back at the base db.vmdk.
      assertTrue(diskOfVm51().endsWith("db-000001.vmdk"), diskOfVm51());
      run("ovfExportService progress [\"" + id + "\", 100]");
      await(id, i -> "EXPORT_COMPLETED".equals(i.getString("state")));
      run("ovfExportService delete [\"" + id + "\"]");
      assertEquals("[sharedDs] db/db.vmdk", diskOfVm51());
   }

   private static String diskOfVm51() {
      // Follows vm_storage, then disks["scsi0:0"], then disk_id.id, which is the datastore path of
      // that disk.
      return run("virtualMachineService get [\"VirtualMachine:vm-51\"]").getJSONObject("result").getJSONObject("vm_storage")
            .getJSONObject("disks").getJSONObject("scsi0:0").getJSONObject("disk_id").getString("id");
   }

   @Test
   void aVAppIsExportedToANewLibraryItem() throws Exception {
      String library = run("contentLibraryStub createLibrary [\"vapp-exports\"]").getString("result");
      String id = run("ovfExportService create [\"\", {\"vappId\":\"VirtualApp:resgroup-v70\"}, " + SPEC
            + ", \"targetType\":\"CONTENT_LIBRARY_TARGET\", \"contentLibrary\":\"" + library + "\"}]").getString("result");
      // Waiting for any state outside PREPARING and IN_PROGRESS lets an error also end the wait.
      // The next line then requires COMPLETED and prints the info otherwise.
      JSONObject info = await(id, i -> !i.getString("state").matches("EXPORT_(PREPARING|IN_PROGRESS)"));
      assertEquals("EXPORT_COMPLETED", info.getString("state"), info.toString());
      JSONArray items = run("contentLibraryStub listItems [\"" + library + "\"]").getJSONArray("result");
      // The library is new, so the exported item is its only one, at index 0.
      assertEquals(info.getString("library_item_id"), items.getJSONObject(0).getString("id"));
      // Item files are read from the content library stub's storage folder, under items/<item id>.
      Path folder = SharedHost.get().getContext().getBean(ContentLibraryStub.class).getStorageFolder()
            .resolve("items").resolve(info.getString("library_item_id"));
      String ovf = Files.readString(folder.resolve("lab.ovf"));
      assertTrue(ovf.contains("<VirtualSystemCollection ovf:id=\"tier\">") && ovf.contains("<Name>lab-web</Name>"), ovf);
      run("ovfExportService delete [\"" + id + "\"]");
   }

   @Test
   void previewListsTheFilesOfAVApp() {
      // The vApp's two VMs give four numbered files, a disk and an nvram for each, besides the
      // descriptor and the manifest.
      assertEquals(Set.of("shop.ovf", "shop.mf", "shop-1.vmdk", "shop-2.nvram", "shop-3.vmdk", "shop-4.nvram"),
            previewNames(run("ovfExportService preview [{\"vappId\":\"VirtualApp:resgroup-v50\"}, "
                  + "{\"_type\":\"com.vmware.vcenter.ovf.ExportSessionTypes.PreviewSpec\"}]")));
   }

   @Test
   void badSourcesAndTargetsAreRefused() {
      // Covered refusals are an OVA content target, an unknown VM, both vmId and vappId (checked
      // by message id), vApp resgroup-v50 in a state that refuses export, and progress for an
      // unknown session.
      assertEquals("InvalidArgument", createError("{\"vmId\":\"VirtualMachine:vm-40\"}",
            ", \"targetContentType\":\"OVA_TARGET\"").getString("type"));
      assertEquals("NotFound", createError("{\"vmId\":\"VirtualMachine:vm-999\"}", "").getString("type"));
      JSONObject both = createError("{\"vmId\":\"VirtualMachine:vm-40\", \"vappId\":\"VirtualApp:resgroup-v70\"}", "");
      assertEquals("com.vmware.ovfs.export_invalid_source_both", both.getJSONArray("messages").getJSONObject(0).getString("id"));
      assertEquals("NotAllowedInCurrentState", createError("{\"vappId\":\"VirtualApp:resgroup-v50\"}", "").getString("type"));
      // A freshly generated random UUID matches no live session, so progress answers NotFound.
      assertEquals("NotFound", run("ovfExportService progress [\"" + java.util.UUID.randomUUID() + "\", 50]")
            .getJSONObject("error").getString("type"));
   }

   private static JSONObject createError(String source, String spec) {
      // source is the JSON of the source object, and spec is spliced in before the brace that
      // closes SPEC.
      return run("ovfExportService create [\"\", " + source + ", " + SPEC + spec + "}]").getJSONObject("error");
   }

   private static Set<String> previewNames(JSONObject answer) {
      Set<String> names = new TreeSet<>();
      for (Object file : answer.getJSONObject("result").getJSONArray("files")) {
         names.add(((JSONObject) file).getString("name"));
      }
      return names;
   }

   private static JSONObject await(String id, Predicate<JSONObject> done) throws InterruptedException {
      // Polls up to 120 times at 250 ms, about 30 seconds, before failing with the session id.
      for (int i = 0; i < 120; i++) {
         JSONObject info = run("ovfExportService get [\"" + id + "\"]").getJSONObject("result");
         if (done.test(info)) {
            return info;
         }
         Thread.sleep(250);
      }
      throw new AssertionError("export session " + id + " did not get there");
   }

   private static byte[] download(String url) throws Exception {
      // try-with-resources closes the stream after readAllBytes.
      try (InputStream in = new URL(url).openStream()) {
         return in.readAllBytes();
      }
   }
}

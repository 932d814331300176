// Stand-in for the OVA (ustar archive) reading of the content library and transfer services.
package com.vmware.content.stub;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class Tar {

   interface EntryHandler {
      /** Called for each regular file of the archive; content ends with the file. */
      void entry(String name, long size, InputStream content) throws IOException;
   }

   private Tar() {
   }

   static void read(InputStream in, EntryHandler handler) throws IOException {
      byte[] header = new byte[512];
      while (readBlock(in, header) && header[0] != 0) {
         String name = text(header, 0, 100);
         if ("ustar".equals(text(header, 257, 6).trim()) && !text(header, 345, 155).isEmpty()) {
            name = text(header, 345, 155) + "/" + name;
         }
         long size = Long.parseLong(text(header, 124, 12).trim(), 8);
         Entry content = new Entry(in, size);
         // Only regular files reach the handler; pax and GNU long-name records are skipped, so the
         // names they carry are lost, and header checksums are not verified as a full ustar reader
         // would.
         if (header[156] == '0' || header[156] == 0) {
            handler.entry(name, size, content);
         }
         content.skipRest();
         in.skipNBytes((512 - size % 512) % 512);
      }
   }

   private static boolean readBlock(InputStream in, byte[] block) throws IOException {
      int n = in.readNBytes(block, 0, block.length);
      if (n == 0) {
         return false;
      }
      if (n < block.length) {
         throw new EOFException("Truncated archive");
      }
      return true;
   }

   private static String text(byte[] header, int offset, int length) {
      int end = offset;
      while (end < offset + length && header[end] != 0) {
         end++;
      }
      return new String(header, offset, end - offset, StandardCharsets.UTF_8);
   }

   /** The bytes of one archive member. */
   private static final class Entry extends InputStream {
      private final InputStream in;
      private long left;

      Entry(InputStream in, long size) {
         this.in = in;
         this.left = size;
      }

      @Override
      public int read() throws IOException {
         if (left <= 0) {
            return -1;
         }
         int b = in.read();
         if (b < 0) {
            throw new EOFException("Truncated archive");
         }
         left--;
         return b;
      }

      @Override
      public int read(byte[] buffer, int offset, int length) throws IOException {
         if (left <= 0) {
            return -1;
         }
         int n = in.read(buffer, offset, (int) Math.min(length, left));
         if (n < 0) {
            throw new EOFException("Truncated archive");
         }
         left -= n;
         return n;
      }

      void skipRest() throws IOException {
         in.skipNBytes(left);
         left = 0;
      }
   }
}

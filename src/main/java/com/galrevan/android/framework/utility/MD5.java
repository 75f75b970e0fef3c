package com.galrevan.android.framework.utility;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * MD5 digests as 32 lowercase hex characters, used as file names; null on failure.
 */
public class MD5 {
   public static String string(String text) {
      try {
         return hex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Digest of the bitmap's PNG encoding.
    */
   public static String bitmap(Bitmap bitmap) {
      try {
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
         return hex(MessageDigest.getInstance("MD5").digest(output.toByteArray()));
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Reads the stream to its end and resets it to the start, so the caller can read the same bytes
    * again; a stream without mark support gives null.
    */
   public static String inputStream(InputStream is) {
      try {
         MessageDigest digest = MessageDigest.getInstance("MD5");
         is.mark(Integer.MAX_VALUE);
         byte[] buffer = new byte[4096];
         int n;
         while ((n = is.read(buffer)) != -1) {
            digest.update(buffer, 0, n);
         }
         is.reset();
         return hex(digest.digest());
      } catch (Exception e) {
         return null;
      }
   }

   private static String hex(byte[] digest) {
      return String.format("%032x", new BigInteger(1, digest));
   }
}

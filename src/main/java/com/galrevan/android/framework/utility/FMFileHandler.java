/*
 * Stores and loads images as files under a fixed folder on external storage or in the app's cache
 * directory. Each file is named by a string the MD5 helper produces from a URL, the bitmap or the
 * stream contents. The save methods return that name and the load methods accept it back:
 * bitmapByName reads from savePath, and bitmapByCacheName reads what writeToCacheFile wrote. I/O
 * failures come back as null or false rather than as exceptions.
 */
package com.galrevan.android.framework.utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FMFileHandler {
   final public static String storagePath = String.format("%s/", Environment.getExternalStorageDirectory());
   /**
    * savePath ends with a slash, so names are appended to it directly.
    */
   final public static String savePath = String.format("%s%s", Environment.getExternalStorageDirectory(), "/younker/");

   public static String fileNameByUrl(String url){
      return MD5.string(url);
   }

   public static String getFilePathByName(String name) {
      return String.format("%s%s", savePath, name);
   }

   public static boolean deleteByName(String name) {
      String filePath = String.format("%s%s", savePath, name);
      File file = new File(filePath);
      if(file.exists()){
         file.delete();
      }
      // Returns true in every case, whether or not a file existed or the delete succeeded.
      return true;
   }

   public static Bitmap bitmapByName(String name) {
      if(name.length() == 0){
         return null;
      }

      try {
         String fileName = name;
         String prefix = name.substring(0, 4);
         // A name starting with http in any letter case is treated as a URL and mapped the same
         // way as fileNameByUrl, so a caller may pass either the URL or the stored name.
         if(prefix.toUpperCase().equals("HTTP")) {
            fileName = MD5.string(name);
         }

         String filePath = String.format("%s%s", savePath, fileName);
         File file = new File(filePath);
         InputStream fis = null;
         fis = new FileInputStream(file);
         int size = (int)file.length();
         byte[] data = new byte[ (int)file.length() ];
         fis.read(data);
         fis.close();

         // The image is decoded at full size, with no screen-based downsampling or EXIF rotation,
         // unlike bitmapByCacheName.
         return BitmapFactory.decodeByteArray(data, 0, size);

      } catch (IOException e) {
         System.out.println("bitmapByName :: get bitmap fail");
      }
      return null;
   }

   public static Bitmap bitmapByCacheName(Context context, String name) {
      if(name.length() == 0){
         return null;
      }

      try {
         String filePath = getCacheFilePath(context, name);

         File file = new File(filePath);
         InputStream fis = null;
         fis = new FileInputStream(file);

         byte[] data = new byte[ (int)file.length() ];
         fis.read(data);
         fis.close();

         // This goes through BitmapHandler, so the image is downsampled to the screen and the
         // context must be an Activity.
         return BitmapHandler.decodeByteArray((Activity)context, data );

      } catch (IOException e) {
         System.out.println("bitmapByCacheName :: get bitmap fail");
      }
      return null;
   }

   public static String saveImageByBitmap(Bitmap bmp) {
      String md5str = MD5.bitmap(bmp);
      if(md5str == null){
         return null;
      }
      return saveImageByBitmap(bmp, md5str);
   }

   public static String saveImageByBitmap(Bitmap bmp, String md5) {
      String extStorageState = Environment.getExternalStorageState();
      if (Environment.MEDIA_REMOVED.equals(extStorageState)){
         return null;
      }

      // The folder is created on first save; only a removed medium is checked above, so other
      // unavailable states end in the IOException path.
      if(!(new File(savePath).isDirectory())){
         (new File(savePath)).mkdirs();
      }

      String filePath = String.format("%s%s", savePath,md5);
      try {
         FileOutputStream fos = new FileOutputStream(filePath);
         // PNG is lossless, so the quality argument of 90 has no effect on the output.
         bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
         fos.close();
      } catch (IOException e) {
         return null;
      }
      return md5;
   }

   public static String saveImageByImage(ImageView img, String md5) {
      // The ImageView's drawable must be a BitmapDrawable, or the cast throws.
      return saveImageByBitmap(((BitmapDrawable )img.getDrawable()).getBitmap(), md5);
   }

   public static String saveImageByImageView(ImageView img) {
      String md5str = MD5.bitmap(((BitmapDrawable )img.getDrawable()).getBitmap());
      if(md5str == null){
         return null;
      }
      return saveImageByImage(img, md5str);
   }

   /**
    * Saves the stream into savePath under its md5 name and returns that name.
    * (The input stream is not closed here.)
    */
   public static String saveImageByStream(InputStream ins) {
      try {
         String extStorageState = Environment.getExternalStorageState();
         if (Environment.MEDIA_REMOVED.equals(extStorageState)){
            System.out.println("saveImageByImageView :: no sd card found");
            return null;
         }

         String md5str = MD5.inputStream(ins);

         if(md5str == null){
            System.out.println("saveImageByImageView :: md5 inputstream fail");
            return null;
         }

         // Unlike saveImageByBitmap, this does not create the folder; if it is missing, opening
         // the output throws and null is returned.
         String filePath = String.format("%s%s", savePath, md5str);
         OutputStream output = new FileOutputStream(filePath);

         byte data[] = new byte[1024];
         int count;
         // Copying starts from the stream's position after MD5.inputStream returns and stops when
         // read gives 0 or -1.
         while ((count = ins.read(data)) > 0) {
            output.write(data, 0, count);
         }
         output.close();
         return md5str;
      } catch (Exception e) {
         System.out.println("saveImageByImageView :: save inputstream file fail");
      }
      return null;
   }

   public static boolean writeToFile(ByteArrayOutputStream byteArrayOutputStream,
                                     String filePath) {
      try {
         FileOutputStream fos = new FileOutputStream(filePath);
         byteArrayOutputStream.writeTo(fos);
         fos.close();

      } catch (IOException e) {
         return false;
      }
      return true;
   }

   public static boolean writeToCacheFile(Context context, ByteArrayOutputStream byteArrayOutputStream,
                                          String cacheName) {
      try {
         String filePath = getCacheFilePath(context, cacheName);

         FileOutputStream fos = new FileOutputStream(filePath);
         byteArrayOutputStream.writeTo(fos);
         fos.close();

      } catch (IOException e) {
         return false;
      }

      return true;
   }

   public static String getCacheFilePath(Context ctx, String cacheName) {

      // The cache name goes through MD5.string, the same mapping that writeToCacheFile and
      // bitmapByCacheName both use, so the writer and the reader meet at one path.
      return ctx.getCacheDir().getAbsolutePath().concat("/" + MD5.string(cacheName));
   }
}

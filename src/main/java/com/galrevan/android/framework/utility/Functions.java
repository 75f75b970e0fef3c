/*
 * Small helpers for looking up a resource id by reflection, checking whether a class is present,
 * converting dp to pixels and reading a stream fully into bytes.
 */
package com.galrevan.android.framework.utility;

import android.content.Context;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

public class Functions {

   public static int string2ResId(String name, Class<?> cls) {
      int resId = -1;
      try {
         Field field = cls.getDeclaredField(name);
         // For a static field the object argument is ignored, so this reads the field's int value;
         // a missing or non-int field yields -1.
         resId = field.getInt(field);
      } catch (final Exception e) {
         resId = -1;
      }

      return resId;
   }

   public static boolean classExists(String className) {
      try {
         // forName also initializes the class if it is found.
         Class.forName(className);
         return true;
      } catch (ClassNotFoundException e) {
         return false;
      }
   }

   /**
    * 10 dp at density 2.0 gives 20 px, with fractions truncated.
    */
   public static int dp2Px(Context context, int dp) {
      return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            dp, context.getResources().getDisplayMetrics());
   }

   public static byte[] inputStream2ByteArray(InputStream inputStream) {
      try {
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         byte[] buffer = new byte[4096];
         int n = 0;
         // Reads 4096-byte chunks until the end of the stream; the stream is left open for the
         // caller.
         while (-1 != (n = inputStream.read(buffer,  0, 4096))) {
            output.write(buffer,  0,  n);
         }
         output.flush();

         return output.toByteArray();
      } catch (IOException e) {
         System.out.println("inputStream2ByteArray convert fail");
      }
      return null;
   }
}

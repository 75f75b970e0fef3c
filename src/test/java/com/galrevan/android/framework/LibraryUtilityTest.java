/*
 * Robolectric tests of the framework's utility classes: bitmap sample sizing, decoding and
 * rotation; files named by MD5 digests in external storage and in the cache; level-filtered
 * logging; key-value settings; and reflection and stream helpers. The helpers size and png build
 * the inputs: decode options carrying only bounds, and in-memory PNG bytes.
 */
package com.galrevan.android.framework;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.galrevan.android.framework.utility.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** BitmapHandler, FMFileHandler with MD5, Logger, Settings and Functions. */
@RunWith(RobolectricTestRunner.class)
public class LibraryUtilityTest {
    static BitmapFactory.Options size(int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return options;
    }

    static ByteArrayOutputStream png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out;
    }

    @Test
    public void bitmapHandler() {
        // The sample must bring width times height divided by its square within the limit.
        // 12,000,000 / 16 = 750,000 fits under 2,073,600, where a sample of 2 would leave
        // 3,000,000. For 150,000, a sample of 8 still leaves 187,500, so 16 comes back.
        assertEquals(4, BitmapHandler.computeSampleSize(size(4000, 3000), -1, 1080 * 1920));
        assertEquals(16, BitmapHandler.computeSampleSize(size(4000, 3000), -1, 150000));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int sample = BitmapHandler.computeSampleSize(size(1600, 1200), -1, metrics.widthPixels * metrics.heightPixels);
        assertTrue(sample > 1);
        // Given the activity, decodeByteArray is expected to pick the same screen-based sample, so
        // the 1600-wide image comes back 1600 / sample wide.
        Bitmap decoded = BitmapHandler.decodeByteArray(activity, png(Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888)).toByteArray());
        assertEquals(1600 / sample, decoded.getWidth());
        // Rotating by 90 swaps the sides, so 10 x 20 becomes 20 wide.
        Bitmap turned = BitmapHandler.rotation(Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888), 90);
        assertEquals(20, turned.getWidth());
    }

    @Test
    public void md5NamedFiles() throws Exception {
        // External storage must read as mounted before FMFileHandler saves or reads images there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.string("abc"));
        assertEquals(MD5.string("http://maps.example/a.png"), FMFileHandler.fileNameByUrl("http://maps.example/a.png"));
        Bitmap red = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);

        // A bitmap is saved under the MD5 of its pixels, and its far corner (3, 2) reads back red.
        String name = FMFileHandler.saveImageByBitmap(red);
        assertEquals(MD5.bitmap(red), name);
        assertEquals(Color.RED, FMFileHandler.bitmapByName(name).getPixel(3, 2));
        byte[] bytes = "timetable".getBytes("UTF-8");
        // A stream is stored byte for byte under the MD5 of its contents, and deleteByName removes
        // that file.
        String streamName = FMFileHandler.saveImageByStream(new ByteArrayInputStream(bytes));
        assertEquals(MD5.string("timetable"), streamName);
        assertArrayEquals(bytes, Files.readAllBytes(new File(FMFileHandler.getFilePathByName(streamName)).toPath()));
        FMFileHandler.deleteByName(streamName);
        assertFalse(new File(FMFileHandler.getFilePathByName(streamName)).exists());

        // Cache files are kept in getCacheDir under the MD5 of the key, not under the key itself.
        assertTrue(FMFileHandler.writeToCacheFile(activity, png(red), "icon"));
        assertTrue(new File(activity.getCacheDir(), MD5.string("icon")).exists());
        assertEquals(4, FMFileHandler.bitmapByCacheName(activity, "icon").getWidth());
    }

    @Test
    public void loggerSettingsFunctions() throws Exception {
        Logger.write("arrived", Logger.Error);
        // Only the Error entry is written: the Warning leaves no log under TAG_NAME. The message
        // starts with the caller's class, method and line, separated by " | ".
        Logger.write("quiet", Logger.Warning);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(Logger.TAG_NAME);
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).msg, logs.get(0).msg.startsWith(getClass().getName() + " | loggerSettingsFunctions | line : "));
        assertTrue(logs.get(0).msg.contains(" | arrived | "));

        Context context = RuntimeEnvironment.getApplication();
        assertNull(Settings.get(context, "city"));
        Settings.set(context, "city", "Taipei");
        assertEquals("Taipei", Settings.get(context, "city"));

        assertEquals(android.R.anim.fade_in, Functions.string2ResId("fade_in", android.R.anim.class));
        // string2ResId looks up a field of the given R class by name and gives -1 when there is
        // none.
        assertEquals(-1, Functions.string2ResId("none", android.R.anim.class));
        assertTrue(Functions.classExists("com.galrevan.android.framework.Commander"));
        assertFalse(Functions.classExists("com.galrevan.android.framework.None"));
        assertArrayEquals(new byte[5000], Functions.inputStream2ByteArray(new ByteArrayInputStream(new byte[5000])));
    }
}

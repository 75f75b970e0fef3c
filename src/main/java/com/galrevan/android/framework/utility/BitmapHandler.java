/*
 * Decodes images from bytes or files, shrinking them so the decoded pixel count stays near the
 * screen's pixel count, and turns file images upright from their EXIF orientation. Each decode
 * reads only the bounds first. computeSampleSize then turns those bounds into an inSampleSize that
 * is a power of two or a multiple of eight, and the real decode runs after that. Running out of
 * memory during a decode yields null.
 */
package com.galrevan.android.framework.utility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.view.Display;

import java.io.File;

public class BitmapHandler {
	public static Bitmap decodeByteArray(Activity activity, byte[] data) {
		//Decode image size
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		// Limit the decoded pixel count to the screen's pixel count
		Display display = activity.getWindowManager().getDefaultDisplay();
		int size = display.getWidth()*display.getHeight();
		// Passing -1 as the minimum side means only the pixel limit decides the sample size.
		options.inSampleSize = computeSampleSize(options, -1, size);
		// Decode with inSampleSize
		options.inJustDecodeBounds = false;
		try{
			return BitmapFactory.decodeByteArray(data, 0, data.length,options);
		} catch (OutOfMemoryError e) {
			System.out.println("OutOfMemoryError length = " + data.length);
			return null;
		} catch (Exception e) {
			System.out.println("Exception = " + e.getMessage());
			return null;
		}
	}

	public static Bitmap decodeFile(Activity activity, String fp) {
		// Decode image size
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fp,options);
		// Limit the decoded pixel count to the screen's pixel count
		Display display = activity.getWindowManager().getDefaultDisplay();
		int size = display.getWidth()*display.getHeight();
		options.inSampleSize = computeSampleSize(options, -1, size);
		// Decode with inSampleSize
		options.inJustDecodeBounds = false;
		try{
			File f = new File(fp);
			int rotateSize = getRotateSize(f);
			// A non-zero angle sends the decoded bitmap through rotation(), which returns a
			// rotated copy; zero returns the decode directly.
			if(rotateSize == 0){
				return  BitmapFactory.decodeFile(fp,options);
			}else{
				return rotation(BitmapFactory.decodeFile(fp,options),rotateSize);
			}
		} catch (OutOfMemoryError e) {
			System.out.println("OutOfMemoryError = " + fp);
		}
		return null;
	}

	public static int getRotateSize(File f){
		int rotateSize = 0;
		try {
			ExifInterface exif = new ExifInterface(f.getAbsolutePath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Only the three pure rotations map to an angle; any other orientation value, a
			// missing tag or a failure to read the file leaves 0.
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotateSize = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotateSize = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotateSize = 270;
					break;
			}
		} catch (Exception ignored) {}
		return rotateSize;
	}

	public static Bitmap rotation(Bitmap original, int rotateSize){
		int width = original.getWidth();
		int height = original.getHeight();

		Matrix matrix = new Matrix();
		// createBitmap then applies this rotation to the whole source, with filtering turned on.
		matrix.postRotate(rotateSize);
		// recreate the new Bitmap
		return Bitmap.createBitmap(original, 0, 0, width, height, matrix, true);
	}

	public static int computeSampleSize(BitmapFactory.Options options,int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength,maxNumOfPixels);
		int roundedSize;
		// Example: a 4000x3000 source on a 1080x1920 screen gives an initial 3, which this loop
		// rounds up through 2 to 4; an initial 10 takes the else branch and becomes (10+7)/8*8 =
		// 16.
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	public static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		// lowerBound is the smallest factor that keeps w*h divided by its square at or below the
		// limit: sqrt(12,000,000 / 2,073,600) ≈ 2.41, which rounds up to 3.
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound;
		if (minSideLength == -1) {
			upperBound = 128;
		} else {
			upperBound = (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		}
		if (upperBound < lowerBound) {
			return lowerBound;
		}
		// When minSideLength is -1 the result is lowerBound in every case, since any lowerBound
		// above 128 was already returned above.
		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}


}

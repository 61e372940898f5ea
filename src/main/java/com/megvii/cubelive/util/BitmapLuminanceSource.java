/*
 * Converts an Android bitmap, given directly or decoded from a file path, into one grey byte per
 * pixel, computed once in the constructor and stored row by row. getRow copies a single row out of
 * that array, and getMatrix returns the whole array.
 */
package com.megvii.cubelive.util;

import com.google.zxing.LuminanceSource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;

public class BitmapLuminanceSource extends LuminanceSource {

  private final byte[] luminances;

  public BitmapLuminanceSource(Bitmap bitmap) {
    super(bitmap.getWidth(), bitmap.getHeight());

    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

    // Convert the entire image to a greyscale array up front
    luminances = new byte[width * height];
    for (int y = 0; y < height; y++) {
      int offset = y * width;
      for (int x = 0; x < width; x++) {
        int pixel = pixels[offset + x];
        int r = (pixel >> 16) & 0xff;
        int g = (pixel >> 8) & 0xff;
        int b = pixel & 0xff;
        // Example: r 200, g 100, b 0 gives (200 + 100 + 100 + 0) >> 2 = 100; the byte cast stores
        // results above 127 as negative values.
        if (r == g && g == b) {
          // Image is already greyscale, so pick any channel.
          luminances[offset + x] = (byte) r;
        } else {
          // Calculate luminance cheaply, favoring green.
          luminances[offset + x] = (byte) ((r + g + g + b) >> 2);
        }
      }
    }
  }

  public BitmapLuminanceSource(String filePath) throws FileNotFoundException {
    this(loadBitmap(filePath));
  }

  private static Bitmap loadBitmap(String filePath) throws FileNotFoundException {
    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
    if (bitmap != null) {
      return bitmap;
    }
    // decodeFile returns null both for a missing file and for one it cannot decode, and either
    // case becomes this exception.
    throw new FileNotFoundException("Couldn't open " + filePath);
  }

  @Override
  public byte[] getRow(int y, byte[] row) {
    if (y < 0 || y >= getHeight()) {
      throw new IllegalArgumentException("Requested row is outside the image: " + y);
    }
    int width = getWidth();
    // A caller's buffer is reused when it is long enough, and only its first width bytes are
    // overwritten.
    if (row == null || row.length < width) {
      row = new byte[width];
    }
    System.arraycopy(luminances, y * width, row, 0, width);
    return row;
  }

  // Since this class does not support cropping, the underlying byte array already contains
  // exactly what the caller is asking for, so give it to them without a copy.
  @Override
  public byte[] getMatrix() {
    // Returns the stored array itself, so a caller that writes into it changes what later getRow
    // calls return.
    return luminances;
  }

}

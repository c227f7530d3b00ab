/*
 * Small helpers: a colour resource as a hex string, and an image loaded from a content uri and
 * rotated to match its EXIF orientation.
 */
package pl.dordero.spedycja.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class ResourcesUtils {

    /**
     * The colour as "#rrggbb", for font tags.
     */
    public static String getColorString(Context context, int colorId) {
        // Masking with 0xFFFFFF drops the alpha byte, so opaque red 0xFFFF0000 becomes #ff0000.
        return String.format("#%06x", 0xFFFFFF & context.getResources().getColor(colorId));
    }

    /**
     * The picture behind the uri as a bitmap, turned upright as its EXIF orientation says.
     */
    public static Bitmap getCorrectlyOrientedImage(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            throw new IOException("Not an image: " + uri);
        }
        int rotation = 0;
        in = context.getContentResolver().openInputStream(uri);
        try {
            // A missing tag counts as normal, and mirrored or other orientations leave rotation at
            // 0, so the bitmap comes back unchanged.
            switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
            }
        } finally {
            in.close();
        }
        if (rotation == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // Filtering is on for a smoother rotation. A 90 or 270 degree turn swaps the sides, so
        // 4000x3000 becomes 3000x4000.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}

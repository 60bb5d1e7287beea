/*
 * Turns encoded image bytes into a PNG thumbnail whose longest side is at most 96 pixels, or null
 * if the input is too big or cannot be decoded. It reads only the size first, then decodes with a
 * power-of-two sample size, scales down, compresses and frees the bitmaps.
 */
package com.obrenix.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public final class PipAvatar {
    private PipAvatar() {}

    public static byte[] thumbnail(byte[] original) {
        // The input is capped at 262,144 bytes before any decoding.
        if (original == null || original.length > 262_144) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(original, 0, original.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1
                || bounds.outWidth > 512 || bounds.outHeight > 512) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        int source = Math.max(bounds.outWidth, bounds.outHeight);
        while (source / options.inSampleSize >= 192) options.inSampleSize *= 2;
        Bitmap decoded = BitmapFactory.decodeByteArray(original, 0, original.length, options);
        if (decoded == null) return null;
        Bitmap scaled = decoded;
        try {
            // Never upscales; for example, a 128×64 decode gets ratio 0.75 and becomes 96×48.
            float ratio = Math.min(1f, 96f / Math.max(decoded.getWidth(), decoded.getHeight()));
            if (ratio < 1f) {
                scaled = Bitmap.createScaledBitmap(decoded,
                        Math.max(1, Math.round(decoded.getWidth() * ratio)),
                        Math.max(1, Math.round(decoded.getHeight() * ratio)), true);
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            return scaled.compress(Bitmap.CompressFormat.PNG, 100, output) ? output.toByteArray() : null;
        } finally {
            // The scaled bitmap is recycled only if it is a separate object, so `decoded` is not
            // recycled twice.
            if (scaled != decoded) scaled.recycle();
            decoded.recycle();
        }
    }
}

/*
 * Checks PipAvatar.thumbnail against PNGs built at run time: a 480 by 300 image must come back as
 * a 96 by 60 PNG, while a 262,145-byte array, bytes that are no image and images 513 pixels wide
 * or tall must give null.
 */
package com.obrenix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Real PNG coding needs Android's native graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PipAvatarTest {
  /**
   * Fills the bitmap with one colour and encodes it losslessly; PNG ignores the quality argument.
   */
  private static byte[] png(int width, int height) {
    final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.rgb(40, 120, 200));
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
    return output.toByteArray();
  }

  @Test
  public void thumbnailIsAPngAtMost96PixelsOnTheLongerSide() {
    final byte[] thumbnail = PipAvatar.thumbnail(png(480, 300));
    final BitmapFactory.Options bounds = new BitmapFactory.Options();
    // Only the header is read, so the size and MIME type are set without decoding pixels.
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length, bounds);
    assertEquals("image/png", bounds.outMimeType);
    // 480 by 300 scaled by 96/480 = 0.2 gives 96 by 60.
    assertEquals(96, bounds.outWidth);
    assertEquals(60, bounds.outHeight);
  }

  @Test
  public void thumbnailRefusesLargeUndecodableOrOversizedInput() {
    assertNull(PipAvatar.thumbnail(new byte[262_145]));
    assertNull(PipAvatar.thumbnail(new byte[] {1, 2, 3, 4}));
    assertNull(PipAvatar.thumbnail(png(513, 40)));
    assertNull(PipAvatar.thumbnail(png(40, 513)));
  }
}

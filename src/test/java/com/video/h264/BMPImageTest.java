/*
 * Checks BMPImage with a 3×2 RGB565 picture: the bytes it produces must decode through
 * BitmapFactory to the same size and the same colours in the same places.
 */
package com.video.h264;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The phone view's recording: each decoded RGB565 picture becomes a 16-bit BMP (rows bottom up, padded to 4 bytes). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BMPImageTest {
	@Test
	public void rgb565PictureReadsBackAsBmp() {
		int w = 3, h = 2;
		byte[] px = new byte[w * h * 2];
		for (int i = 0; i < w * h; i++) {
			// In RGB565, 0xF800 is full red and 0x001F full blue; indexes 0 to 2 form the top row,
			// and each value is stored low byte first.
			int c = i < w ? 0xF800 : 0x001F; // top row red, bottom row blue
			px[2 * i] = (byte) c;
			px[2 * i + 1] = (byte) (c >> 8);
		}
		byte[] file = new BMPImage(px, px.length, w, h).getByte();
		Bitmap b = BitmapFactory.decodeByteArray(file, 0, file.length);
		assertEquals(w, b.getWidth());
		assertEquals(h, b.getHeight());
		// Top-right must read red and bottom-left blue; if rows were written in the wrong order
		// the colours would swap.
		assertEquals(Color.RED, b.getPixel(w - 1, 0));
		assertEquals(Color.BLUE, b.getPixel(0, h - 1));
	}
}

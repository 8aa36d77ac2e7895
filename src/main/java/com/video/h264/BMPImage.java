/*
 * Packs a top-down RGB565 pixel array into an in-memory 16-bit BMP that uses colour masks. It also
 * copies RGB565 pixels into an Android Bitmap, reusing the old Bitmap when its size matches.
 */
package com.video.h264;

import java.nio.ByteBuffer;

import android.graphics.Bitmap;

// RGB565 picture to Bitmap, and to a 16-bit BMP file
public class BMPImage
{
	private byte[] mBmp;

	public BMPImage(byte[] rgb565, int len, int width, int height)
	{
		// Each BMP row is padded to a multiple of 4 bytes. A width of 3 gives (6 + 3) & ~3 = 8.
		int stride = (width * 2 + 3) & ~3;
		// 66 is the 14-byte file header, plus the 40-byte info header, plus three 4-byte colour
		// masks.
		int size = 66 + stride * height;
		mBmp = new byte[size];
		mBmp[0] = 'B';
		mBmp[1] = 'M';
		putInt(2, size);
		putInt(10, 66);
		putInt(14, 40);
		putInt(18, width);
		putInt(22, height);
		putInt(26, 1 | (16 << 16));
		putInt(30, 3);
		putInt(34, stride * height);
		putInt(54, 0xF800);
		putInt(58, 0x07E0);
		putInt(62, 0x001F);
		// Source rows run top-down and BMP rows bottom-up, so row y lands at row height-1-y. Rows
		// that len does not cover stay zero, because n is then 0 or negative.
		for (int y = 0; y < height; y++) {
			int src = y * width * 2;
			int n = Math.min(width * 2, len - src);
			if (n > 0) {
				System.arraycopy(rgb565, src, mBmp, 66 + (height - 1 - y) * stride, n);
			}
		}
	}

	private void putInt(int pos, int v)
	{
		for (int i = 0; i < 4; i++) {
			mBmp[pos + i] = (byte) (v >> (8 * i));
		}
	}

	public byte[] getByte()
	{
		return mBmp;
	}

	public static Bitmap reuseBitmap565(Bitmap old, ByteBuffer rgb565, int width, int height)
	{
		Bitmap bitmap = old;
		if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		}
		// copyPixelsFromBuffer reads from the buffer's position. That is why
		// LysH264Decode.Yuv2Rgb2 rewinds its buffer to 0.
		bitmap.copyPixelsFromBuffer(rgb565);
		return bitmap;
	}
}

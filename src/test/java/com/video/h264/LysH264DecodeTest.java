package com.video.h264;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.nio.ByteBuffer;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LysH264DecodeTest {
	static final int W = 40, H = 20;

	// left half one colour, right half the other, as jcodec's encoder makes a frame of it
	static byte[] encode(H264Encoder enc, int left, int right) {
		Picture rgb = Picture.create(W, H, ColorSpace.RGB);
		byte[] d = rgb.getPlaneData(0);
		for (int i = 0; i < W * H; i++) {
			int c = (i % W) < W / 2 ? left : right;
			d[i * 3] = (byte) (Color.red(c) - 128);
			d[i * 3 + 1] = (byte) (Color.green(c) - 128);
			d[i * 3 + 2] = (byte) (Color.blue(c) - 128);
		}
		Picture yuv = Picture.create(W, H, ColorSpace.YUV420J);
		ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J).transform(rgb, yuv);
		ByteBuffer out = enc.encodeFrame(yuv, ByteBuffer.allocate(W * H * 4)).getData();
		byte[] f = new byte[out.remaining()];
		out.get(f);
		return f;
	}

	static void assertNear(int want, int got) {
		assertTrue(Integer.toHexString(got), Math.abs(Color.red(want) - Color.red(got)) < 24
				&& Math.abs(Color.green(want) - Color.green(got)) < 24 && Math.abs(Color.blue(want) - Color.blue(got)) < 24);
	}

	@Test
	public void decodesIAndPFramesToBitmap() {
		H264Encoder enc = H264Encoder.createH264Encoder();
		LysH264Decode dec = new LysH264Decode();
		dec.init();
		assertTrue(dec.DecodeOneFrameEx(new byte[] { 0, 0, 0, 1, 0x41, (byte) 0x9a }, 6) <= 0);
		byte[] i = encode(enc, Color.RED, Color.BLUE);
		assertTrue(dec.DecodeOneFrameEx(i, i.length) > 0);
		assertEquals(W, dec.GetPictureWidth());
		assertEquals(H, dec.GetPictureHeight());
		ByteBuffer rgb = ByteBuffer.allocate((W + 10) * H * 2);
		VideoFrameInfor info = dec.Yuv2Rgb2(rgb);
		assertEquals(W * H * 2, info.DecodeLength);
		Bitmap bmp = BMPImage.reuseBimtap565(null, rgb, info.VideoWidth, info.VideoHeight);
		assertNear(Color.RED, bmp.getPixel(2, 10));
		assertNear(Color.BLUE, bmp.getPixel(W - 3, 10));

		byte[] p = encode(enc, Color.GREEN, Color.BLUE);
		assertTrue(dec.DecodeOneFrameEx(p, p.length) > 0);
		rgb.position(0);
		info = dec.Yuv2Rgb2(rgb);
		assertSame(bmp, BMPImage.reuseBimtap565(bmp, rgb, info.VideoWidth, info.VideoHeight));
		assertNear(Color.GREEN, bmp.getPixel(2, 10));
		assertNear(Color.BLUE, bmp.getPixel(W - 3, 10));

		// the recorded BMP of that picture reads back as the same picture
		byte[] px = new byte[info.DecodeLength];
		rgb.position(0);
		rgb.get(px);
		byte[] file = new BMPImage(px, px.length, W, H).getByte();
		Bitmap back = BitmapFactory.decodeByteArray(file, 0, file.length);
		assertEquals(W, back.getWidth());
		assertNear(Color.GREEN, back.getPixel(2, 1));
		assertNear(Color.BLUE, back.getPixel(W - 3, H - 2));
		dec.destroy();
	}
}

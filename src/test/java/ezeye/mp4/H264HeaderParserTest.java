/*
 * Checks that H264HeaderParser reads frame_num from real H.264 slices. Frames come from jcodec's
 * encoder, and the test locates the first slice NAL unit in each one. It expects frame_num 0, 1, 2
 * for three consecutive frames. A parse starting at offset 4 of the first frame must not be a
 * slice, and Clear must reset frame_num to 0.
 */
package ezeye.mp4;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;

/** The frame_num EyeVideoView.saveVideoData uses to end an MP4 sample when a frame's slices change. */
public class H264HeaderParserTest {
	/**
	 * Uses one encoder instance for all n pictures, so frame_num counts up across them. Each
	 * picture gets its own flat level: -100, -80, -60 and so on.
	 */
	static byte[][] frames(int n) {
		H264Encoder enc = H264Encoder.createH264Encoder();
		byte[][] f = new byte[n][];
		for (int i = 0; i < n; i++) {
			Picture pic = Picture.create(32, 32, ColorSpace.YUV420J);
			pic.fill(i * 20 - 100);
			ByteBuffer b = enc.encodeFrame(pic, ByteBuffer.allocate(32 * 32 * 4)).getData();
			f[i] = new byte[b.remaining()];
			b.get(f[i]);
		}
		return f;
	}

	/**
	 * Finds the first 00 00 01 start code whose NAL type (the low five bits of the next byte) is 1
	 * or 5, a coded slice. If a zero byte comes before the code, the returned offset moves back
	 * one so the four-byte start code is included. Returns -1 when no slice exists.
	 */
	static int slice(byte[] f) {
		for (int i = 0; i + 4 < f.length; i++) {
			if (f[i] == 0 && f[i + 1] == 0 && f[i + 2] == 1 && ((f[i + 3] & 0x1f) == 1 || (f[i + 3] & 0x1f) == 5)) {
				return i - (i > 0 && f[i - 1] == 0 ? 1 : 0);
			}
		}
		return -1;
	}

	@Test
	public void parsesFrameNumOfConsecutiveSlices() {
		byte[][] f = frames(3);
		H264HeaderParser p = new H264HeaderParser();
		p.ParseHeader(f[0], 4, f[0].length - 4);
		assertFalse(p.fSliceHeader.is_slice);
		for (int i = 0; i < 3; i++) {
			int s = slice(f[i]);
			p.ParseHeader(f[i], s, f[i].length - s);
			assertTrue(p.fSliceHeader.is_slice);
			assertEquals(i, p.fSliceHeader.frame_num);
		}
		p.Clear();
		assertEquals(0, p.fSliceHeader.frame_num);
	}
}

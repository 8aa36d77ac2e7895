package ezeye.mp4;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;

public class Mp4WriterTest {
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

	// NAL pieces as EyeVideoView.saveVideoData writes them; the last piece or a null write ends a sample
	@Test
	public void writesFramesJcodecReadsBack() throws Exception {
		byte[][] f = frames(5);
		File file = File.createTempFile("rec", ".mp4");
		Mp4Writer w = new Mp4Writer();
		assertEquals(0, w.Create(file.getPath()));
		w.AddVideoTrack(1000, 40, (short) 32, (short) 32, (byte) 0);
		w.BeginWrite();
		assertTrue(w.IsOpen());
		for (int i = 0; i < f.length; i++) {
			int s = slice(f[i]);
			if (s > 0) {
				w.WriteVideoSample(f[i], 0, s, 0, i == 0, false, 1000);
			}
			w.WriteVideoSample(f[i], s, f[i].length - s, 0, i == 0, i < 4, 1000);
		}
		w.WriteVideoSample(null, 0, 0, 0, false, true, 40);
		w.FinishWrite();
		w.Close();
		assertFalse(w.IsOpen());
		MP4Demuxer d = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(file));
		DemuxerTrack t = d.getVideoTrack();
		assertEquals(5, t.getMeta().getTotalFrames());
		assertEquals(0.2, t.getMeta().getTotalDuration(), 0.001);
		assertTrue(t.nextFrame().isKeyFrame());
		assertFalse(t.nextFrame().isKeyFrame());
		d.close();
		file.delete();
	}
}

/*
 * Tracks log2_max_frame_num from each SPS and reads frame_num from slice NAL units into a reusable
 * SliceHeader. An SPS must pass through ParseHeader before slices, or frame_num is read 4 bits
 * wide, the smallest width the standard allows.
 */
package ezeye.mp4;

import java.nio.ByteBuffer;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.decode.CAVLCReader;
import org.jcodec.common.io.BitReader;

// reads an SPS for log2_max_frame_num and a slice header for frame_num
public class H264HeaderParser
{
	public static class SliceHeader
	{
		public int frame_num = 0;
		public boolean is_slice = false;
	}

	public SliceHeader fSliceHeader = new SliceHeader();
	private int mLog2MaxFrameNum = 4;

	public void Clear()
	{
		fSliceHeader = new SliceHeader();
	}

	// one NAL unit, with or without its start code
	public void ParseHeader(byte[] buf, int offset, int len)
	{
		int end = Math.min(offset + len, buf.length);
		// Skips leading zero bytes together with a 00 00 01 start code, so both three- and
		// four-byte start codes are stripped.
		while (offset + 1 < end && buf[offset] == 0 && buf[offset + 1] == 0) {
			offset += (offset + 2 < end && buf[offset + 2] == 1) ? 3 : 1;
		}
		if (offset >= end) {
			return;
		}
		int type = buf[offset] & 0x1f;
		fSliceHeader.is_slice = type == 1 || type == 5;
		try {
			ByteBuffer nal = ByteBuffer.wrap(buf, offset + 1, end - offset - 1);
			if (type == 7) {
				mLog2MaxFrameNum = H264Utils.readSPS(nal).log2MaxFrameNumMinus4 + 4;
			} else if (fSliceHeader.is_slice) {
				// Works on a copy because unescapeNAL removes emulation-prevention bytes in place,
				// which would change the caller's array.
				ByteBuffer b = ByteBuffer.allocate(nal.remaining());
				b.put(nal).flip();
				H264Utils.unescapeNAL(b);
				BitReader r = BitReader.createBitReader(b);
				// Skips first_mb_in_slice, slice_type and pic_parameter_set_id, the Exp-Golomb
				// fields before frame_num.
				CAVLCReader.readUE(r);
				CAVLCReader.readUE(r);
				CAVLCReader.readUE(r);
				fSliceHeader.frame_num = r.readNBit(mLog2MaxFrameNum);
			}
		} catch (Exception e) {
		}
	}
}

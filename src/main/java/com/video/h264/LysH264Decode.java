/*
 * Decodes Annex-B H.264 frames with jcodec and turns the last decoded picture into little-endian
 * RGB565. Call init before DecodeOneFrameEx. Decoding returns -1 until an SPS has been seen,
 * because the output planes are sized from it. Yuv2Rgb2 and the size getters read the picture of
 * the last successful decode. destroy drops every buffer, so init must run again before decoding.
 */
package com.video.h264;

import java.nio.ByteBuffer;
import java.util.List;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

// H.264 (Annex-B) decoder on jcodec; output as RGB565
public class LysH264Decode
{
	private H264Decoder mDecoder = null;
	private byte[][] mYuv = null;
	private Picture mPicture = null;
	private Picture mRgb = null;

	public void init()
	{
		mDecoder = new H264Decoder();
		mYuv = null;
		mPicture = null;
	}

	public void destroy()
	{
		mDecoder = null;
		mYuv = null;
		mPicture = null;
		mRgb = null;
	}

	public int DecodeOneFrameEx(byte[] frame, int len)
	{
		try {
			List<ByteBuffer> nals = H264Utils.splitFrame(ByteBuffer.wrap(frame, 0, len));
			for (ByteBuffer nal : nals) {
				// NAL type 7 is an SPS, and its one-byte NAL header is skipped before readSPS. The
				// luma plane holds the coded size in 16-pixel macroblocks: 22 x 18 macroblocks
				// give 352 * 288 = 101376 bytes. Each chroma plane is a quarter of that.
				if ((nal.get(nal.position()) & 0x1f) == 7) {
					ByteBuffer b = nal.duplicate();
					b.get();
					SeqParameterSet sps = H264Utils.readSPS(b);
					int size = ((sps.picWidthInMbsMinus1 + 1) << 4) * (SeqParameterSet.getPicHeightInMbs(sps) << 4);
					if (mYuv == null || mYuv[0].length != size) {
						mYuv = new byte[][] { new byte[size], new byte[size / 4], new byte[size / 4] };
					}
				}
			}
			if (mYuv == null) {
				return -1;
			}
			Picture pic = mDecoder.decodeFrameFromNals(nals, mYuv);
			if (pic == null) {
				return -1;
			}
			mPicture = pic;
			return len;
		} catch (Exception e) {
			return -1;
		}
	}

	public int GetPictureWidth()
	{
		return mPicture == null ? 0 : mPicture.getCroppedWidth();
	}

	public int GetPictureHeight()
	{
		return mPicture == null ? 0 : mPicture.getCroppedHeight();
	}

	public VideoFrameInfor Yuv2Rgb2(ByteBuffer out)
	{
		if (mPicture == null) {
			return null;
		}
		int w = GetPictureWidth();
		int h = GetPictureHeight();
		int pw = mPicture.getWidth();
		if (mRgb == null || mRgb.getWidth() != pw || mRgb.getHeight() != mPicture.getHeight()) {
			mRgb = Picture.create(pw, mPicture.getHeight(), ColorSpace.RGB);
		}
		ColorUtil.getTransform(mPicture.getColor(), ColorSpace.RGB).transform(mPicture, mRgb);
		byte[] rgb = mRgb.getPlaneData(0);
		int k = 0;
		for (int y = 0; y < h; y++) {
			// The converted picture keeps the coded width pw. Each cropped row therefore starts at
			// pixel (startY + y) * pw + startX, at 3 bytes per pixel.
			int p = ((y + mPicture.getStartY()) * pw + mPicture.getStartX()) * 3;
			for (int x = 0; x < w; x++, p += 3) {
				// Adding 128 moves each signed sample into 0..255 before its top 5, 6 and 5 bits
				// are packed; 127 becomes 255 and gives 31. The low byte is written first, and the
				// result is w * h * 2 bytes.
				int c = (((rgb[p] + 128) >> 3) << 11) | (((rgb[p + 1] + 128) >> 2) << 5) | ((rgb[p + 2] + 128) >> 3);
				out.put(k++, (byte) c);
				out.put(k++, (byte) (c >> 8));
			}
		}
		out.position(0);
		VideoFrameInfor info = new VideoFrameInfor();
		info.DecodeLength = k;
		info.VideoWidth = w;
		info.VideoHeight = h;
		return info;
	}
}

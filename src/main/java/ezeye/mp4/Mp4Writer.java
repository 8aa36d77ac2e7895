/*
 * Builds an MP4 file of H.264 video on jcodec's muxer. Create opens the file, AddVideoTrack adds
 * the track, BeginWrite resets the sample state, WriteVideoSample collects bytes, FinishWrite
 * writes the index, and Close releases the file. Calls must follow that order: AddVideoTrack
 * before Create fails on the null muxer. Bytes collect in mSample, with a key flag, until a call
 * ends the sample and they go to the track as one packet.
 */
package ezeye.mp4;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;

import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

// MP4 file of H.264 samples on jcodec's muxer; a sample is the Annex-B NAL units written until one ends it
public class Mp4Writer
{
	private SeekableByteChannel mChannel = null;
	private MP4Muxer mMuxer = null;
	private MuxerTrack mTrack = null;
	private ByteArrayOutputStream mSample = new ByteArrayOutputStream();
	private boolean mKey = false;
	private int mTimescale = 1000;
	private int mFrameDuration = 66;
	/**
	 * Counts written samples and gives each sample both its frame number and its presentation
	 * time.
	 */
	private int mFrameNo = 0;

	public int Create(String path)
	{
		// Releases any channel still open, so this writer holds only one file at a time.
		Close();
		try {
			mChannel = NIOUtils.writableChannel(new File(path));
			mMuxer = MP4Muxer.createMP4MuxerToChannel(mChannel);
			return 0;
		} catch (Exception e) {
			Close();
			return -1;
		}
	}

	public void AddVideoTrack(int timescale, int frameDuration, short width, short height, byte type)
	{
		mTimescale = timescale;
		mFrameDuration = frameDuration;
		mTrack = mMuxer.addVideoTrack(Codec.H264,
				VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420J));
	}

	public void BeginWrite()
	{
		mSample.reset();
		mKey = false;
		mFrameNo = 0;
	}

	// data == null only ends the pending sample; timestamps follow the track's frame duration
	public void WriteVideoSample(byte[] data, int offset, int len, long timestamp, boolean isKey, boolean endOfSample, int duration)
	{
		if (mTrack == null) {
			return;
		}
		if (data != null && len > 0) {
			mSample.write(data, offset, len);
			// A sample counts as key if any piece written into it was marked key.
			mKey |= isKey;
		}
		if (endOfSample) {
			writeSample();
		}
	}

	private void writeSample()
	{
		if (mSample.size() == 0) {
			return;
		}
		try {
			// Timestamps are evenly spaced. For example, frame 3 with duration 66 at timescale
			// 1000 gets 198.
			mTrack.addFrame(Packet.createPacket(ByteBuffer.wrap(mSample.toByteArray()), (long) mFrameNo * mFrameDuration,
					mTimescale, mFrameDuration, mFrameNo, mKey ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
			mFrameNo++;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The buffer is cleared even when the muxer throws, so a failed sample is dropped rather
		// than merged into the next one.
		mSample.reset();
		mKey = false;
	}

	public void FinishWrite()
	{
		if (mMuxer == null) {
			return;
		}
		// Flushes any sample still being collected, so its bytes are written before the index.
		writeSample();
		try {
			mMuxer.finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The channel stays open here, so Close must follow to release the file.
		mMuxer = null;
		mTrack = null;
	}

	public void Close()
	{
		mMuxer = null;
		mTrack = null;
		if (mChannel != null) {
			try {
				mChannel.close();
			} catch (Exception e) {
			}
			mChannel = null;
		}
	}

	public boolean IsOpen()
	{
		return mChannel != null;
	}
}

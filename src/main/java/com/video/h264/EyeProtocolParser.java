package com.video.h264;

import java.io.IOException;
import java.util.Arrays;

/**
 * Splits an OWSP byte stream into packets and TLVs (the bounds of Settings/MyVideoView.onReceive)
 * and decodes the TLV bodies the viewer needs. Requests and answers alike pass through.
 */
public class EyeProtocolParser
{
	public interface Listener
	{
		// buf is only valid during the call; the body is buf[offset .. offset+len)
		void onTlv(int type, byte[] buf, int offset, int len);
	}

	public static class StreamDataFormat
	{
		public byte videoChannel;
		public byte audioChannel;
		public byte dataType;
		public int codecId;
		public int videobitrate;
		public short width;
		public short height;
		public byte framerate;
		public int samplesPerSecond;
		public int audiobitrate;
		public short waveFormat;
		public short channelNumber;
		public short blockAlign;
		public short bitsPerSample;
		public short frameInterval;
	}

	public static final int BUF_SIZE = 1024 * 10 * 30;
	private static final int OWSPACKETSIZE = 8;
	private static final int TVLHEADERSIZE = 4;

	private byte[] mBuf = new byte[BUF_SIZE];
	private int mRead = 0;
	private int mWrite = 0;
	private Listener mListener;

	public EyeProtocolParser(Listener listener)
	{
		mListener = listener;
	}

	public void reset()
	{
		mRead = mWrite = 0;
	}

	// appends received bytes and hands every complete packet's TLVs to the listener
	public void feed(byte[] data, int offset, int len)
	{
		if (mWrite + len > BUF_SIZE) {
			System.arraycopy(mBuf, mRead, mBuf, 0, mWrite - mRead);
			mWrite -= mRead;
			mRead = 0;
			if (mWrite + len > BUF_SIZE) {
				mWrite = 0;
				if (len > BUF_SIZE)
					return;
			}
		}
		System.arraycopy(data, offset, mBuf, mWrite, len);
		mWrite += len;
		mRead += parse(mBuf, mRead, mWrite - mRead, mListener);
	}

	/**
	 * Handles the complete packets in buf[offset .. offset+len) and returns the bytes used; a
	 * packet_length below 4 or beyond BUF_SIZE uses up everything (the stream is out of step).
	 * A TLV longer than what is left of its packet drops the rest of that packet.
	 */
	public static int parse(byte[] buf, int offset, int len, Listener listener)
	{
		int pos = offset;
		int end = offset + len;
		while (end - pos >= OWSPACKETSIZE) {
			int packetLength = (buf[pos] & 0xff) << 24 | (buf[pos + 1] & 0xff) << 16 | (buf[pos + 2] & 0xff) << 8
					| (buf[pos + 3] & 0xff);
			if (packetLength < 4 || packetLength - 4 > BUF_SIZE - OWSPACKETSIZE)
				return len;
			if (end - pos < OWSPACKETSIZE + packetLength - 4)
				break;
			int tlv = pos + OWSPACKETSIZE;
			int iLeft = packetLength - 4;
			while (iLeft > TVLHEADERSIZE) {
				int type = u16(buf, tlv);
				int tlvLen = u16(buf, tlv + 2);
				if (TVLHEADERSIZE + tlvLen > iLeft)
					break;
				listener.onTlv(type, buf, tlv + TVLHEADERSIZE, tlvLen);
				tlv += TVLHEADERSIZE + tlvLen;
				iLeft -= TVLHEADERSIZE + tlvLen;
			}
			pos += OWSPACKETSIZE + packetLength - 4;
		}
		return pos - offset;
	}

	private static int u16(byte[] b, int i)
	{
		return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8;
	}

	private static byte[] body(byte[] buf, int offset, int size)
	{
		return Arrays.copyOfRange(buf, offset, offset + size);
	}

	public static boolean isIFrame(int type)
	{
		return type == 0x64 || type == 0x68 || type == 0x74;
	}

	public static boolean isPFrame(int type)
	{
		return type == 0x66 || type == 0x70 || type == 0x76;
	}

	public static boolean isStreamFormat(int type)
	{
		return type >= 0xC7 && type <= 0xC9;
	}

	// 1 is success; 2 refuses an encrypted password
	public static int getLoginResult(byte[] buf, int offset) throws IOException
	{
		return TLV_V_LoginResponse.deserialize(body(buf, offset, 4), 0).result;
	}

	public static int getChannelCount(byte[] buf, int offset) throws IOException
	{
		return TLV_V_DVSInfoRequest.deserialize(body(buf, offset, 72), 0).channleNumber;
	}

	public static int getChannelResult(byte[] buf, int offset) throws IOException
	{
		return TLV_V_ChannelResponse.deserialize(body(buf, offset, 4), 0).result;
	}

	// bit i set: channel i may be played
	public static int getAuthority(byte[] buf, int offset) throws IOException
	{
		return TLV_V_ChannelAuthority.deserialize(body(buf, offset, 4), 0).channelAuthority;
	}

	public static int getTalkResult(byte[] buf, int offset) throws IOException
	{
		return TLV_V_TalkResponse.deserialize(body(buf, offset, 26), 0).result;
	}

	public static StreamDataFormat getStreamFormat(byte[] buf, int offset) throws IOException
	{
		TLV_V_StreamDataFormat f = TLV_V_StreamDataFormat.deserialize(body(buf, offset, 40), 0);
		StreamDataFormat s = new StreamDataFormat();
		s.videoChannel = f.videoChannel;
		s.audioChannel = f.audioChannel;
		s.dataType = f.dataType;
		s.codecId = f.codecId;
		s.videobitrate = f.videobitrate;
		s.width = f.width;
		s.height = f.height;
		s.framerate = f.framerate;
		s.samplesPerSecond = f.samplesPerSecond;
		s.audiobitrate = f.audiobitrate;
		s.waveFormat = f.waveFormat;
		s.channelNumber = f.channelNumber;
		s.blockAlign = f.blockAlign;
		s.bitsPerSample = f.bitsPerSample;
		s.frameInterval = f.frameInterval;
		return s;
	}
}

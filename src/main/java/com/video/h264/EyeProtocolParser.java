/*
 * Splits received bytes into packets and TLVs and decodes the TLV bodies the viewer reads. parse
 * walks a buffer, hands each complete TLV body to the Listener without copying, and returns how
 * many bytes it consumed; an incomplete trailing packet stays unread. The get* helpers then decode
 * a body at an offset into the TLV_V_* structures. The frame and format tests only compare type
 * numbers and keep no state.
 */
package com.video.h264;

import java.io.IOException;
import java.util.Arrays;

// splits an OWSP byte stream into packets and TLVs and decodes the TLV bodies the viewer reads
public class EyeProtocolParser
{
	public interface Listener
	{
		// the body is buf[offset .. offset+len), valid during the call only
		void onTlv(int type, byte[] buf, int offset, int len);
	}

	public static class StreamDataFormat
	{
		public short width;
		public short height;
		public byte framerate;
		public int samplesPerSecond;
		public short channelNumber;
		public short bitsPerSample;
	}

	/**
	 * 307200 bytes: the largest packet, header included, that parse accepts.
	 */
	public static final int BUF_SIZE = 1024 * 10 * 30;
	private static final int OWSPACKETSIZE = OwspPacketHeader.GetStructSize();
	private static final int TLVHEADERSIZE = TLV_HEADER.GetStructSize();

	// the bytes of the complete packets in buf[offset .. offset+len); a packet_length out of range uses all
	public static int parse(byte[] buf, int offset, int len, Listener listener)
	{
		int pos = offset;
		int end = offset + len;
		while (end - pos >= OWSPACKETSIZE) {
			// packet_length is read big-endian, while u16 reads the TLV fields little-endian.
			int packetLength = (buf[pos] & 0xff) << 24 | (buf[pos + 1] & 0xff) << 16 | (buf[pos + 2] & 0xff) << 8
					| (buf[pos + 3] & 0xff);
			if (packetLength < 4 || packetLength - 4 > BUF_SIZE - OWSPACKETSIZE)
				return len;
			// A packet not wholly in the buffer ends the walk. pos stays at its start, so the
			// return value excludes it.
			if (end - pos < OWSPACKETSIZE + packetLength - 4)
				break;
			int tlv = pos + OWSPACKETSIZE;
			int iLeft = packetLength - 4;
			// A TLV whose stated length runs past the packet ends this loop, but pos still skips
			// the whole packet. Example: packet_length 12 leaves 8 bytes, one 4-byte TLV header
			// and a 4-byte body, and 16 bytes are consumed.
			while (iLeft > TLVHEADERSIZE) {
				int type = u16(buf, tlv);
				int tlvLen = u16(buf, tlv + 2);
				if (TLVHEADERSIZE + tlvLen > iLeft)
					break;
				listener.onTlv(type, buf, tlv + TLVHEADERSIZE, tlvLen);
				tlv += TLVHEADERSIZE + tlvLen;
				iLeft -= TLVHEADERSIZE + tlvLen;
			}
			pos += OWSPACKETSIZE + packetLength - 4;
		}
		return pos - offset;
	}

	private static int u16(byte[] b, int i)
	{
		return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8;
	}

	/**
	 * copyOfRange zero-pads when offset + size passes the array end, and throws when offset itself
	 * does.
	 */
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
		return TLV_V_LoginResponse.deserialize(body(buf, offset, TLV_V_LoginResponse.GetStructSize()), 0).result;
	}

	public static int getChannelResult(byte[] buf, int offset) throws IOException
	{
		return TLV_V_ChannelResponse.deserialize(body(buf, offset, TLV_V_ChannelResponse.GetStructSize()), 0).result;
	}

	// bit i set: channel i may be played
	public static int getAuthority(byte[] buf, int offset) throws IOException
	{
		return TLV_V_ChannelAuthority.deserialize(body(buf, offset, 4), 0).channelAuthority;
	}

	public static StreamDataFormat getStreamFormat(byte[] buf, int offset) throws IOException
	{
		TLV_V_StreamDataFormat f = TLV_V_StreamDataFormat.deserialize(body(buf, offset, TLV_V_StreamDataFormat.GetStructSize()), 0);
		StreamDataFormat s = new StreamDataFormat();
		s.width = f.width;
		s.height = f.height;
		s.framerate = f.framerate;
		s.samplesPerSecond = f.samplesPerSecond;
		s.channelNumber = f.channelNumber;
		s.bitsPerSample = f.bitsPerSample;
		return s;
	}
}

/*
 * Builds outgoing OWSP packets. Each body structure is serialized through ser and prefixed by a
 * TLV header from tlvHeader. The TLVs are then joined behind a header whose packet_length is the
 * TLV byte count plus 4, which matches EyeProtocolParser taking header size + packet_length - 4
 * bytes per packet. The login builders put a version TLV before the login TLV, and they encrypt
 * the password through Encrypt when asked. No state is kept: the caller passes seq in.
 */
package com.video.h264;

import jaldara.com.OWSP_StreamDataType;
import jaldara.com.OWSP_StreamType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

// builds OWSP packets: an 8-byte OwspPacketHeader, then TLVs (4-byte TLV_HEADER + body)
public class EyeProtocolPacker
{
	/**
	 * These are the type codes written into TLV headers. EyeProtocolParser.isIFrame and isPFrame
	 * also accept codes other than 0x64 and 0x66.
	 */
	public static final int TLV_T_VERSION_INFO = 0x28;
	public static final int TLV_T_LOGIN_REQUEST = 0x29;
	public static final int TLV_T_LOGIN_ANSWER = 0x2A;
	public static final int TLV_T_CONTROL_REQUEST = 0x33;
	public static final int TLV_T_CHANNEL_REQUEST = 0x40;
	public static final int TLV_T_CHANNEL_ANSWER = 0x41;
	public static final int TLV_T_DVS_INFO = 0x46;
	public static final int TLV_T_AUDIO_DATA = 0x61;
	public static final int TLV_T_VIDEO_IFRAME = 0x64;
	public static final int TLV_T_VIDEO_PFRAME = 0x66;
	public static final int TLV_T_CHANNEL_AUTHORITY = 0x8C;
	public static final int TLV_T_TALK_REQUEST = 0x9A;
	public static final int TLV_T_TALK_ANSWER = 0x9B;
	public static final int TLV_T_TALK_DATA = 0x9C;
	public static final int TLV_T_STREAM_FORMAT = 0xC7;

	// the key MyVideoView.SendUserPass encrypts the login password with
	public static final String LOGIN_KEY = "LOGIN_KEY_PLACEHOLDER";

	/**
	 * packet_length counts the TLV bytes plus 4. A channel request has a 4-byte TLV header and a
	 * 4-byte body, so 8 TLV bytes give packet_length 12, and with the 8-byte header 16 bytes go
	 * out.
	 */
	public static byte[] createHeader(int seq, int tlvBytes)
	{
		OwspPacketHeader head = new OwspPacketHeader();
		head.packet_length = tlvBytes + 4;
		head.packet_seq = seq;
		return ser(head);
	}

	private static byte[] createTlv(int type, byte[] body)
	{
		return concat(tlvHeader(type, body.length), body);
	}

	public static byte[] createPacket(int seq, int type, byte[] body)
	{
		return createPacket(seq, new int[] { type }, new byte[][] { body });
	}

	/**
	 * types and bodies are parallel arrays, and bodies needs at least types.length entries. The
	 * TLVs keep the order given.
	 */
	public static byte[] createPacket(int seq, int[] types, byte[][] bodies)
	{
		ByteArrayOutputStream tlvs = new ByteArrayOutputStream();
		for (int i = 0; i < types.length; i++)
			tlvs.write(createTlv(types[i], bodies[i]), 0, TLV_HEADER.GetStructSize() + bodies[i].length);
		return concat(createHeader(seq, tlvs.size()), tlvs.toByteArray());
	}

	// the 16 password bytes of the login: zero-terminated, encrypted with LOGIN_KEY when encrypt
	public static byte[] loginPassword(String password, boolean encrypt)
	{
		// copyZ fills at most 15 bytes plus a terminator, so the tail stays zero. length leaves
		// out the terminator, and EncrypKey zero-pads to 16 anyway.
		byte[] pwd = new byte[16];
		int length = copyZ(password, pwd);
		return encrypt ? Encrypt.EncrypKey(pwd, length, LOGIN_KEY.getBytes()) : pwd;
	}

	private static byte[] loginRequest(String user, String password, byte channel, boolean encrypt)
	{
		// copyZ truncates the user name to one byte less than the userName array. deviceId is
		// always 1 here, as in the PTZ and talk requests.
		TLV_V_LoginRequest login = new TLV_V_LoginRequest();
		copyZ(user, login.userName);
		login.password = loginPassword(password, encrypt);
		login.channel = channel;
		login.deviceId = 1;
		return ser(login);
	}

	private static byte[] versionInfo()
	{
		TLV_V_VersionInfo ver = new TLV_V_VersionInfo();
		ver.versionMajor = 3;
		ver.versionMinor = 7;
		return ser(ver);
	}

	// header, version TLV header, version body, login TLV header + body: what MyVideoView.SendUserPass writes
	public static byte[][] createUserPassPacketNewSend(Object unused, String ip, int port, String user,
			String password, byte channel, OWSP_StreamType streamType, OWSP_StreamDataType dataType, int seq,
			boolean encrypt)
	{
		byte[] login = loginRequest(user, password, channel, encrypt);
		// The header length is summed from GetStructSize rather than from the arrays. Each
		// GetStructSize must therefore equal what its serialize writes, or the receiver splits the
		// packet at the wrong place.
		return new byte[][] {
				createHeader(seq, TLV_HEADER.GetStructSize() + TLV_V_VersionInfo.GetStructSize() + TLV_HEADER.GetStructSize()
						+ TLV_V_LoginRequest.GetStructSize()),
				tlvHeader(TLV_T_VERSION_INFO, TLV_V_VersionInfo.GetStructSize()), versionInfo(),
				createTlv(TLV_T_LOGIN_REQUEST, login) };
	}

	public static byte[] createUserPassPacketOld(Object unused, String ip, int port, String user, String password,
			byte channel, int seq, boolean encrypt)
	{
		byte[] login = loginRequest(user, password, channel, encrypt);
		// In one array, this gives the same bytes as the four arrays of
		// createUserPassPacketNewSend joined in order, as long as the struct sizes match.
		// packet_length comes from the real TLV sizes.
		return createPacket(seq, new int[] { TLV_T_VERSION_INFO, TLV_T_LOGIN_REQUEST },
				new byte[][] { versionInfo(), login });
	}

	public static byte[] createChannelRequest(int seq, byte srcChannel, byte destChannel)
	{
		TLV_V_ChannelRequest req = new TLV_V_ChannelRequest();
		req.sourceChannel = srcChannel;
		req.destChannel = destChannel;
		return createPacket(seq, TLV_T_CHANNEL_REQUEST, ser(req));
	}

	// as MyVideoView.SendPtzCommand: deviceId 1, the channel, the command code
	public static byte[] createPTZControl(int seq, byte channel, byte cmdCode)
	{
		TLV_V_PTZControlRequest req = new TLV_V_PTZControlRequest();
		req.deviceId = 1;
		req.channel = channel;
		req.cmdCode = cmdCode;
		return createPacket(seq, TLV_T_CONTROL_REQUEST, ser(req));
	}

	// action 1 starts, 0 stops the talk; PCM in the given format
	public static byte[] createTalkRequest(int seq, byte action, int samplesPerSecond, int channels, int bitsPerSample)
	{
		TLV_V_TalkRequest req = new TLV_V_TalkRequest();
		req.deviceId = 1;
		req.action = action;
		req.samplesPerSecond = samplesPerSecond;
		req.waveFormat = 1;
		req.channelNumber = (short) channels;
		req.bitsPerSample = (short) bitsPerSample;
		// With waveFormat 1, blockAlign = channels * bits / 8 and audiobitrate = rate * blockAlign
		// * 8. For example, 8000 Hz, 1 channel and 16 bits give blockAlign 2 and audiobitrate
		// 128000.
		req.blockAlign = (short) (channels * bitsPerSample / 8);
		req.audiobitrate = samplesPerSecond * req.blockAlign * 8;
		return createPacket(seq, TLV_T_TALK_REQUEST, ser(req));
	}

	/**
	 * Copies pcm[offset, offset + len), so the caller's buffer may be reused after the call. A
	 * span outside pcm throws from arraycopy.
	 */
	public static byte[] createTalkData(int seq, byte[] pcm, int offset, int len)
	{
		byte[] body = new byte[len];
		System.arraycopy(pcm, offset, body, 0, len);
		return createPacket(seq, TLV_T_TALK_DATA, body);
	}

	private static byte[] tlvHeader(int type, int len)
	{
		TLV_HEADER h = new TLV_HEADER();
		// The type is narrowed to a short, so only its low 16 bits are kept.
		h.tlv_type = (short) type;
		h.tlv_len = len;
		return ser(h);
	}

	// copies the bytes of s and a 0 terminator (as far as dst holds them); returns the byte count
	private static int copyZ(String s, byte[] dst)
	{
		// Uses the platform default charset. The dst.length - 1 cap always leaves room for the
		// terminator: "admin" in 16 bytes copies 5 and sets dst[5] = 0, while a 20-byte string
		// copies 15. A zero-length dst throws.
		byte[] b = s.getBytes();
		int n = Math.min(b.length, dst.length - 1);
		System.arraycopy(b, 0, dst, 0, n);
		dst[n] = 0;
		return n;
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/**
	 * Dispatches on the concrete type because the structures share no interface. Any other object
	 * is cast to TLV_V_TalkRequest and fails there with ClassCastException.
	 */
	private static byte[] ser(Object o)
	{
		try {
			if (o instanceof OwspPacketHeader)
				return ((OwspPacketHeader) o).serialize();
			if (o instanceof TLV_HEADER)
				return ((TLV_HEADER) o).serialize();
			if (o instanceof TLV_V_VersionInfo)
				return ((TLV_V_VersionInfo) o).serialize();
			if (o instanceof TLV_V_LoginRequest)
				return ((TLV_V_LoginRequest) o).serialize();
			if (o instanceof TLV_V_ChannelRequest)
				return ((TLV_V_ChannelRequest) o).serialize();
			if (o instanceof TLV_V_PTZControlRequest)
				return ((TLV_V_PTZControlRequest) o).serialize();
			return ((TLV_V_TalkRequest) o).serialize();
		} catch (IOException e) {
			// The IOException is rethrown unchecked, so the builders need not declare it.
			throw new RuntimeException(e);
		}
	}
}

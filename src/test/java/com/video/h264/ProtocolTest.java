/*
 * Tests the stream protocol's packer and EyeProtocolParser against bytes built by hand. It covers
 * the byte order of the 8-byte packet header and the 4-byte TLV header, how parse splits a buffer
 * into packets and TLVs, and how many bytes it consumes on short or broken input. It also checks
 * the login packet layout with and without password encryption. The listener records each reported
 * TLV as a string, so the assertions compare lists of strings.
 */
package com.video.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jaldara.com.OWSP_StreamDataType;
import jaldara.com.OWSP_StreamType;

import org.junit.Test;

public class ProtocolTest
{
	/**
	 * One entry per TLV the parser reports, in order, as "type in hex:length:first body byte"; -1
	 * stands for an empty body.
	 */
	private final List<String> tlvs = new ArrayList<String>();
	private final EyeProtocolParser.Listener rec = new EyeProtocolParser.Listener() {
		public void onTlv(int type, byte[] buf, int offset, int len) {
			tlvs.add(Integer.toHexString(type) + ":" + len + ":" + (len > 0 ? buf[offset] : -1));
		}
	};

	/**
	 * Each int is cut to its low byte, so 0xFF becomes -1 and the literals can be written
	 * unsigned.
	 */
	private static byte[] bytes(int... v)
	{
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			b[i] = (byte) v[i];
		return b;
	}

	private static byte[] cat(byte[]... parts)
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts)
			o.write(p, 0, p.length);
		return o.toByteArray();
	}

	@Test
	public void headerAndTlvByteOrders() throws Exception
	{
		// packet_length big-endian, packet_seq little-endian
		byte[] h = EyeProtocolPacker.createHeader(0x01020304, 0x100);
		// The stored packet_length is the given length plus 4: 0x100 gives 0x104, written high
		// byte first as 0,0,1,4. The sequence is written low byte first as 4,3,2,1.
		assertArrayEquals(bytes(0, 0, 1, 4, 4, 3, 2, 1), h);
		OwspPacketHeader oh = OwspPacketHeader.deserialize(h, 0);
		assertEquals(0x104, oh.packet_length);
		assertEquals(0x01020304, oh.packet_seq);
		assertArrayEquals(h, oh.serialize());
		// type and length 16-bit little-endian; the length is unsigned
		byte[] t = bytes(9, 9, 0xC7, 0x00, 0xFF, 0xFF);
		// Reading from offset 2 skips the two filler bytes, which shows the offset is honoured;
		// 0xFFFF then reads as 65535, not -1.
		TLV_HEADER th = TLV_HEADER.deserialize(t, 2);
		assertEquals(0xC7, th.tlv_type);
		assertEquals(65535, th.tlv_len);
		assertArrayEquals(bytes(0xC7, 0, 0xFF, 0xFF), th.serialize());
		// a TLV body: stream format as the DVR writes it, read back by the parser's decoder
		byte[] body = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN).putShort(12, (short) 704)
				.putShort(14, (short) 576).put(16, (byte) 25).putInt(20, 8000).putShort(34, (short) 16).array();
		// Offset 1 skips the leading 7, so the body's little-endian fields at 12, 14, 16, 20 and
		// 34 give width, height, frame rate, sample rate and bits per sample.
		EyeProtocolParser.StreamDataFormat s = EyeProtocolParser.getStreamFormat(cat(bytes(7), body), 1);
		assertEquals(704, s.width);
		assertEquals(576, s.height);
		assertEquals(25, s.framerate);
		assertEquals(8000, s.samplesPerSecond);
		assertEquals(16, s.bitsPerSample);
	}

	@Test
	public void streamSplitsIntoPacketsAndTlvs()
	{
		byte[] big = new byte[40000];
		big[0] = 5;
		// p1 carries two TLVs (0x2A with 4 bytes, 0x46 with 72 zero bytes); p2's 40000-byte body
		// needs a length above 32767 in the unsigned 16-bit field.
		byte[] p1 = EyeProtocolPacker.createPacket(1, new int[] { 0x2A, 0x46 }, new byte[][] { bytes(1, 0, 0, 0), new byte[72] });
		byte[] p2 = EyeProtocolPacker.createPacket(2, EyeProtocolPacker.TLV_T_VIDEO_IFRAME, big);
		byte[] all = cat(p1, p2);
		// a header alone, or a packet not yet complete, uses nothing
		assertEquals(0, EyeProtocolParser.parse(all, 0, 7, rec));
		// With all of p1 and only 100 bytes of p2 available, exactly p1 is consumed and p2 waits
		// until it is complete.
		assertEquals(p1.length, EyeProtocolParser.parse(all, 0, p1.length + 100, rec));
		assertEquals(Arrays.asList("2a:4:1", "46:72:0"), tlvs);
	}

	@Test
	public void brokenStreamIsDropped()
	{
		byte[] good = EyeProtocolPacker.createPacket(3, 0x41, bytes(1, 0, 2, 0));
		// TLV length 9 > the 8 bytes left: the rest of that packet goes, the next packet is read
		byte[] bad = cat(EyeProtocolPacker.createHeader(2, 12), bytes(0x2A, 0, 4, 0, 1, 0, 0, 0, 0x46, 0, 9, 0));
		// The whole input is consumed: bad's first TLV is still reported, its broken TLV and
		// anything after it are dropped, and good's 0x41 TLV follows.
		assertEquals(bad.length + good.length, EyeProtocolParser.parse(cat(bad, good), 0, bad.length + good.length, rec));
		assertEquals(Arrays.asList("2a:4:1", "41:4:1"), tlvs);
		// packet_length below 4 or beyond the buffer: everything buffered goes
		tlvs.clear();
		// packet_length 3 is below the 4-byte minimum, so the good packet after it is discarded
		// too and nothing is reported.
		byte[] tiny = cat(bytes(0, 0, 0, 3, 0, 0, 0, 0), good);
		assertEquals(tiny.length, EyeProtocolParser.parse(tiny, 0, tiny.length, rec));
		// Here packet_length reads big-endian as 0x007F0000, far past the buffer, so the whole
		// buffer is dropped as well.
		byte[] huge = cat(bytes(0, 0x7F, 0, 0, 0, 0, 0, 0), good);
		assertEquals(huge.length, EyeProtocolParser.parse(huge, 0, huge.length, rec));
		assertEquals(0, tlvs.size());
	}

	@Test
	public void loginPacketLayout() throws Exception
	{
		byte[] plain = EyeProtocolPacker.createUserPassPacketOld(null, "h", 1, "admin", "12345", (byte) 2, 7, false);
		// 76 bytes: an 8-byte header, a version TLV (4-byte header and 4-byte body) and a login
		// TLV (4-byte header and 56-byte body); the header's length field is 72, the total minus
		// 4.
		assertEquals(8 + 4 + 4 + 4 + 56, plain.length);
		assertArrayEquals(bytes(0, 0, 0, 72, 7, 0, 0, 0, 0x28, 0, 4, 0, 3, 0, 7, 0, 0x29, 0, 56, 0),
				Arrays.copyOf(plain, 20));
		// The user name is zero-padded to 32 bytes at 20–51 and the password to 16 bytes at 52–67;
		// the last 8 bytes hold 1 and, at offset 73, the byte argument 2.
		assertArrayEquals(Arrays.copyOf("admin".getBytes(), 32), Arrays.copyOfRange(plain, 20, 52));
		byte[] pwd = Arrays.copyOfRange(plain, 52, 68);
		assertArrayEquals(Arrays.copyOf("12345".getBytes(), 16), pwd);
		assertArrayEquals(bytes(1, 0, 0, 0, 0, 2, 0, 0), Arrays.copyOfRange(plain, 68, 76));

		byte[] enc = EyeProtocolPacker.createUserPassPacketOld(null, "h", 1, "admin", "12345", (byte) 2, 7, true);
		byte[] encPwd = Arrays.copyOfRange(enc, 52, 68);
		// The encrypted form differs only at bytes 52–67, which hold Encrypt.EncrypKey of the
		// padded password with length 5; the checks below show bytes 0–51 and 68–75 match the
		// plain form.
		assertArrayEquals(Encrypt.EncrypKey(pwd, 5, "LOGIN_KEY_PLACEHOLDER".getBytes()), encPwd);
		assertFalse(Arrays.equals(pwd, encPwd));
		// Encrypt's RC4 is the standard one
		assertArrayEquals(bytes(0xBB, 0xF3, 0x16, 0xE8, 0xD9, 0x40, 0xAF, 0x0A, 0xD3), RC4Test.RC4("Plaintext".getBytes(), "Key"));
		assertArrayEquals(Arrays.copyOf(plain, 52), Arrays.copyOf(enc, 52));
		assertArrayEquals(Arrays.copyOfRange(plain, 68, 76), Arrays.copyOfRange(enc, 68, 76));

		// the four-part form carries the same bytes: header, version TLV header, version body, login TLV
		for (boolean e : new boolean[] { false, true }) {
			byte[][] parts = EyeProtocolPacker.createUserPassPacketNewSend(null, "h", 1, "admin", "12345", (byte) 2,
					OWSP_StreamType.OWSP_STREAM_MAIN, OWSP_StreamDataType.OWSP_VIDEO_DATA, 7, e);
			assertEquals(8, parts[0].length);
			assertEquals(4, parts[1].length);
			assertEquals(4, parts[2].length);
			assertArrayEquals(e ? enc : plain, cat(parts));
		}
	}
}

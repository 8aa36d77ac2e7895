/*
 * Converts between ints, shorts and byte arrays. The to-bytes methods give big-endian order and
 * the from-bytes methods read little-endian, so ChangeByteOrder(int2bytes(n), 4) yields the bytes
 * that bytes2int reads back as n.
 */
package com.video.h264;

public class MyUtil
{
	public byte[] int2bytes(int n)
	{
		return new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n };
	}

	public byte[] short2bytes(short n)
	{
		return new byte[] { (byte) (n >> 8), (byte) n };
	}

	public int bytes2int(byte[] b)
	{
		return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
	}

	public short bytes2short(byte[] b)
	{
		return (short) ((b[0] & 0xff) | (b[1] & 0xff) << 8);
	}

	public int bytes2shortUnsigned(byte[] b)
	{
		return (b[0] & 0xff) | (b[1] & 0xff) << 8;
	}

	public byte[] ChangeByteOrder(byte[] b, int n)
	{
		byte[] r = b.clone();
		for (int i = 0; i < n; i++)
			r[i] = b[n - 1 - i];
		return r;
	}
}

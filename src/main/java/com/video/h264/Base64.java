/*
 * Wraps java.util.Base64; decoding uses the MIME decoder, which skips line breaks.
 */
package com.video.h264;

public class Base64
{
	public static byte[] encode(byte[] data)
	{
		return java.util.Base64.getEncoder().encode(data);
	}

	public static byte[] decode(byte[] data)
	{
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}

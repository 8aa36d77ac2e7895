/*
 * Encrypts login password bytes with RC4Test.RC4; a len above 16 is cut to 16.
 */
package com.video.h264;

public class Encrypt
{
	// the login's 16 password bytes: the first len bytes of pwd, zero-padded, scrambled with key
	public static byte[] EncrypKey(byte[] pwd, int len, byte[] key)
	{
		byte[] b = new byte[16];
		System.arraycopy(pwd, 0, b, 0, Math.min(len, 16));
		return RC4Test.RC4(b, new String(key));
	}
}

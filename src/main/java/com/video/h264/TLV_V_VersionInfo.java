/*
 * Serializes the version body as two little-endian shorts. Major 3 and minor 7 from
 * EyeProtocolPacker.versionInfo become 03 00 07 00, matching GetStructSize 4.
 */
package com.video.h264;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TLV_V_VersionInfo
{
	public short versionMajor;
	public short versionMinor;

	public static int GetStructSize()
	{
		return 4;
	}

	public byte[] serialize() throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		MyUtil m_util = new MyUtil();
		dos.write(m_util.ChangeByteOrder(m_util.short2bytes(this.versionMajor),2),0,2);
		dos.write(m_util.ChangeByteOrder(m_util.short2bytes(this.versionMinor),2),0,2);
		dos.close();
		return baos.toByteArray();
	}
}

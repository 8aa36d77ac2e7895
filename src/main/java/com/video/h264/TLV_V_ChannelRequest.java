/*
 * Serializes the 4-byte channel request body: source channel, destination channel and two reserve
 * bytes that stay zero unless set. GetStructSize must keep matching this length.
 */
package com.video.h264;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TLV_V_ChannelRequest
{
	public byte sourceChannel;
	public byte destChannel;
	public byte[] reserve=new byte[2];

	public static int GetStructSize()
	{
		return 4;
	}

	public byte[] serialize() throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeByte(this.sourceChannel);
		dos.writeByte(this.destChannel);
		dos.write(this.reserve, 0, 2);
		dos.close();
		return baos.toByteArray();
	}
}

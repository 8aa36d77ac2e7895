package com.video.h264;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 4-byte body: bit i of channelAuthority set means channel i may be played.
 */
public class TLV_V_ChannelAuthority
{
	public int channelAuthority;

	public static int GetStructSize()
	{
		return 4;
	}

	public byte[] serialize() throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		MyUtil m_util = new MyUtil();
		dos.write(m_util.ChangeByteOrder(m_util.int2bytes(this.channelAuthority),4),0,4);
		dos.close();
		return baos.toByteArray();
	}

	public static TLV_V_ChannelAuthority deserialize(byte[] data,int iReadBefore) throws IOException
	{
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, iReadBefore, data.length - iReadBefore));
		TLV_V_ChannelAuthority daHead = new TLV_V_ChannelAuthority();
		byte []testbyte=new byte[4];
		dis.readFully(testbyte);
		daHead.channelAuthority = new MyUtil().bytes2int(testbyte);
		dis.close();
		return daHead;
	}
}

/*
 * Decodes the 4-byte channel authority body starting at iReadBefore, little-endian via
 * MyUtil.bytes2int. Bytes 05 00 00 00 give 5, which is channels 0 and 2. Fewer than 4 bytes left
 * throws EOFException from readFully.
 */
package com.video.h264;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

// 4-byte body: bit i of channelAuthority set means channel i may be played
public class TLV_V_ChannelAuthority
{
	public int channelAuthority;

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

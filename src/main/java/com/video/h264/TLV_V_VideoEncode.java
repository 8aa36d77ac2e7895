package com.video.h264;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TLV_V_VideoEncode {
	public int deviceId;
	public byte channel;
	public byte[]  reserve=new byte[3];
	public int codec;
	public int bitrate;
	public short width;
	public short height;
	public byte framerate;
	public byte colorDepth;
	public byte frameInterval;
	public byte videoreserve;
	
	public static int GetStructSize()
	{
		// 4 + 1 + 3 reserve + 4 + 4 + 2 + 2 + four single bytes = 24 bytes.
		return ( 24 );
	}	
	
	public byte[] serialize() throws IOException 
	{
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(baos);
	    MyUtil m_util=new MyUtil();

	    dos.write(m_util.ChangeByteOrder(m_util.int2bytes(deviceId),4),  0,  4);
	    dos.writeByte(channel);
	    // The 3 reserve bytes keep codec at offset 8.
	    dos.write(reserve, 0, 3);
	    dos.write(m_util.ChangeByteOrder(m_util.int2bytes(codec),4),  0,  4);
	    dos.write(m_util.ChangeByteOrder(m_util.int2bytes(bitrate),4),  0,  4);
	    dos.write(m_util.ChangeByteOrder(m_util.short2bytes(width),2),  0,  2);
	    dos.write(m_util.ChangeByteOrder(m_util.short2bytes(height),2),  0,  2);
	    // Single-byte fields are written without ChangeByteOrder.
	    dos.writeByte(framerate);
	    dos.writeByte(colorDepth);
	    dos.writeByte(frameInterval);
	    dos.writeByte(videoreserve);

	    baos.close();
	    dos.close();
	    return baos.toByteArray();
	}
}

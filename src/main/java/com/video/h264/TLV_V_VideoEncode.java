/*
 * Builds the 24-byte video-encoding settings record that TLV_V_VideoEncodeResponse reads back.
 * serialize writes the fields in a fixed wire order and passes each int and short through MyUtil's
 * ChangeByteOrder before writing. GetStructSize returns the length as a constant, so it has to be
 * updated by hand if a write is added or removed.
 */
package com.video.h264;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class TLV_V_VideoEncode {
	int deviceId;
	byte channel;
	/**
	 * serialize writes exactly 3 bytes from this array, so it must keep at least 3.
	 */
	byte[]  reserve=new byte[3];
	int codec;
	int bitrate;
	short width;
	short height;
	byte framerate;
	byte colorDepth;
	byte frameInterval;
	byte videoreserve;
	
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

	    // toByteArray still returns the written bytes after the ByteArrayOutputStream is closed.
	    baos.close();
	    dos.close();
	    return baos.toByteArray();
	}
}

/*
 * Encodes system settings into a 44-byte array, writing in this order: 4 bytes for deviceId, 32
 * for the name, five one-byte settings and 3 reserve bytes.
 */
package com.video.h264;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class TLV_V_System {
	int deviceId;
	byte[] deviceName=new byte[32];
	byte hdOverwrite;
	byte videoFormat;
	byte language;
	byte dateFormat;
	byte timeFormat;
	byte[] reserve=new byte[3];
	
	public static int GetStructSize()
	{
		return ( 44 );
	}	
	
	public byte[] serialize() throws IOException 
	{
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(baos);
	    MyUtil m_util=new MyUtil();
	    
	    dos.write(m_util.ChangeByteOrder(m_util.int2bytes(deviceId),4),  0,  4);
	    // Writes exactly 32 bytes, so if deviceName is replaced by a shorter array, write throws
	    // IndexOutOfBoundsException.
	    dos.write(deviceName, 0, 32);
	    dos.writeByte(hdOverwrite);
	    dos.writeByte(videoFormat);
	    dos.writeByte(language);
	    dos.writeByte(dateFormat);
	    dos.writeByte(timeFormat);
	    dos.write(reserve, 0, 3);

	    baos.close();
	    dos.close();
	    return baos.toByteArray();
	}
}

/*
 * Decodes the 24-byte video encode reply that starts iReadBefore bytes into data. It reads
 * deviceId, a channel byte and 3 reserve bytes, then the codec and bitrate ints, the width and
 * height shorts, and four single bytes at the end.
 */
package com.video.h264;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

class TLV_V_VideoEncodeResponse {
	int deviceId;
	byte channel;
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
		// The size is 4 + 1 + 3 + 4 + 4 + 2 + 2, plus 4 single bytes, which gives 24.
		return ( 24 );
	}	
	
	public static TLV_V_VideoEncodeResponse deserialize(byte[] data, int iReadBefore)
			throws IOException 
	{
	    ByteArrayInputStream bais = new ByteArrayInputStream(data);
	    DataInputStream dis = new DataInputStream(bais);
	    TLV_V_VideoEncodeResponse daHead= new TLV_V_VideoEncodeResponse();
	    MyUtil m_util=new MyUtil();    
	   		   		    
	    dis.read(data, 0, iReadBefore);
	    byte[] testbyte=new byte[4];
	    
	    dis.read(testbyte, 0, 4);
	    daHead.deviceId = m_util.bytes2int(testbyte);
	    
	    daHead.channel = dis.readByte();
	    
	    // Fills the instance's reserve array, so the ints that follow start at offset 8 of the
	    // struct.
	    dis.read(daHead.reserve, 0, 3);
	    
	    dis.read(testbyte, 0, 4);
	    daHead.codec = m_util.bytes2int(testbyte);
	    
	    dis.read(testbyte, 0, 4);
	    daHead.bitrate = m_util.bytes2int(testbyte);
	    
	    dis.read(testbyte, 0, 2);
	    daHead.width = m_util.bytes2short(testbyte);
	    
	    dis.read(testbyte, 0, 2);
	    daHead.height = m_util.bytes2short(testbyte);
	    
	    // readByte throws EOFException if data ends before these last four bytes.
	    daHead.framerate = dis.readByte();
	    
	    daHead.colorDepth = dis.readByte();
	    
	    daHead.frameInterval = dis.readByte();
	    
	    daHead.videoreserve = dis.readByte();
	    
	    bais.close();
	    dis.close();
	    return daHead;
	}
}

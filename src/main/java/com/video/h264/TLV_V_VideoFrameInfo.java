/*
 * Parses the 12-byte header of one received video frame, starting at offset iReadBefore in the
 * buffer. deserialize reads channelId and reserve as single bytes, then checksum, frameIndex and
 * time through MyUtil's bytes2short and bytes2int. All three reuse one 4-byte scratch buffer.
 */
package com.video.h264;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

class TLV_V_VideoFrameInfo {
	byte channelId;
	byte reserve;
	short checksum;
	int frameIndex;
	int time;
	
	public static int GetStructSize()
	{
		// 1 + 1 + 2 (checksum) + 4 (frameIndex) + 4 (time) = 12 bytes.
		return ( 12 );
	}	
	
	public static TLV_V_VideoFrameInfo deserialize(byte[] data, int iReadBefore)
			throws IOException 
	{
	    ByteArrayInputStream bais = new ByteArrayInputStream(data);
	    DataInputStream dis = new DataInputStream(bais);
	    TLV_V_VideoFrameInfo daHead= new TLV_V_VideoFrameInfo();
	    MyUtil m_util=new MyUtil();
	   		   		    
	    // Skips iReadBefore bytes so channelId starts at that offset.
	    dis.read(data, 0, iReadBefore);	    
	    byte[] testbyte=new byte[4];
	    
	    // readByte throws EOFException if data ends before this point.
	    daHead.channelId = dis.readByte();
	    daHead.reserve = dis.readByte();
	    
	    // This read refills only the first two bytes of testbyte; the other two are still zero
	    // from allocation.
	    dis.read(testbyte, 0, 2);
	    daHead.checksum = m_util.bytes2short(testbyte);
	    
	    // Relative to iReadBefore, frameIndex sits at offset 4 and time at offset 8.
	    dis.read(testbyte, 0, 4);
	    daHead.frameIndex = m_util.bytes2int(testbyte);
	    
	    dis.read(testbyte, 0, 4);
	    daHead.time = m_util.bytes2int(testbyte);
	    
	    bais.close();
	    dis.close();
	    return daHead;
	}
}

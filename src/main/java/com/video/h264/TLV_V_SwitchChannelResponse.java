/*
 * Decodes a 4-byte switch-channel reply that starts iReadBefore bytes into data: a 2-byte result
 * decoded by MyUtil, then one byte for the channel and one reserve byte.
 */
package com.video.h264;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

class TLV_V_SwitchChannelResponse {
	short result;
	byte currentChannel;
	byte reserve;
	
	public static int GetStructSize()
	{
		return ( 4 );
	}	
	
	public static TLV_V_SwitchChannelResponse deserialize(byte[] data, int iReadBefore)
			throws IOException 
	{
	    ByteArrayInputStream bais = new ByteArrayInputStream(data);
	    DataInputStream dis = new DataInputStream(bais);
	    TLV_V_SwitchChannelResponse daHead= new TLV_V_SwitchChannelResponse();
	    MyUtil m_util=new MyUtil();    
	   		   		    
	    dis.read(data, 0, iReadBefore);
	    byte[] testbyte=new byte[2];
	    
	    dis.read(testbyte, 0, 2);
	    daHead.result = m_util.bytes2short(testbyte);
	    
	    // Single bytes need no conversion. readByte throws EOFException if data ends here, while
	    // read just returns -1.
	    daHead.currentChannel = dis.readByte();
	    
	    daHead.reserve = dis.readByte();

	    bais.close();
	    dis.close();
	    return daHead;
	}
}

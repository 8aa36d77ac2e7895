/*
 * Decodes a 10-byte switch-channel-group reply that starts iReadBefore bytes into data. It reads a
 * 2-byte result and then two 4-byte ints, in that order, converting each through MyUtil.
 */
package com.video.h264;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

class TLV_V_SwitchChannelGroupResponse {
	short result;
	int currentChannelMask;
	int reserve;
	
	public static int GetStructSize()
	{
		// The size is 2 bytes of result plus 4 of currentChannelMask plus 4 of reserve.
		return ( 10 );
	}	
	
	public static TLV_V_SwitchChannelGroupResponse deserialize(byte[] data, int iReadBefore)
			throws IOException 
	{
	    ByteArrayInputStream bais = new ByteArrayInputStream(data);
	    DataInputStream dis = new DataInputStream(bais);
	    TLV_V_SwitchChannelGroupResponse daHead= new TLV_V_SwitchChannelGroupResponse();
	    MyUtil m_util=new MyUtil();    
	   		   		    
	    // Moves the stream past the prefix. The bytes are copied back onto the same positions of
	    // data, so the array's contents do not change.
	    dis.read(data, 0, iReadBefore);
	    byte[] testbyte=new byte[4];
	    
	    dis.read(testbyte, 0, 2);
	    daHead.result = m_util.bytes2short(testbyte);
	    
	    dis.read(testbyte, 0, 4);
	    daHead.currentChannelMask = m_util.bytes2int(testbyte);
	    
	    dis.read(testbyte, 0, 4);
	    daHead.reserve = m_util.bytes2int(testbyte);

	    bais.close();
	    dis.close();
	    return daHead;
	}
}

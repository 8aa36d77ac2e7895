/*
 * Decodes a 44-byte system settings reply that starts iReadBefore bytes into data. The layout
 * matches the settings encoder: deviceId, a 32-byte name, five one-byte settings and 3 reserve
 * bytes.
 */
package com.video.h264;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

class TLV_V_SystemResponse {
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
	
	public static TLV_V_SystemResponse deserialize(byte[] data, int iReadBefore)
			throws IOException 
	{
	    ByteArrayInputStream bais = new ByteArrayInputStream(data);
	    DataInputStream dis = new DataInputStream(bais);
	    TLV_V_SystemResponse daHead= new TLV_V_SystemResponse();
	    MyUtil m_util=new MyUtil();    
	   		   		    
	    // Moves the stream past the prefix. The bytes are copied back onto the same positions of
	    // data, so the array is left as it was.
	    dis.read(data, 0, iReadBefore);
	    byte[] testbyte=new byte[4];
	    
	    dis.read(testbyte, 0, 4);
	    daHead.deviceId = m_util.bytes2int(testbyte);
	    
	    // Fills the instance's own 32-byte name array in place.
	    dis.read(daHead.deviceName, 0, 32);
	    
	    daHead.hdOverwrite = dis.readByte();
	    daHead.videoFormat = dis.readByte();
	    daHead.language = dis.readByte();
	    daHead.dateFormat = dis.readByte();
	    daHead.timeFormat = dis.readByte();
	    
	    dis.read(daHead.reserve, 0, 3);

	    bais.close();
	    dis.close();
	    return daHead;
	}
}

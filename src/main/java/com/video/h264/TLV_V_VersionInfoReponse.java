/*
 * Reads a 4-byte version reply, made of a major short and a minor short, starting iReadBefore
 * bytes into data.
 */
package com.video.h264;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

class TLV_V_VersionInfoReponse {
	short versionMajor;
	short versionMinor;
	
	public static int GetStructSize()
	{
		return ( 4 );
	}	

	public static TLV_V_VersionInfoReponse deserialize(byte[] data, int iReadBefore)
			throws IOException 
	{
	    // The offset constructor starts the stream at iReadBefore, so no skipping read is needed.
	    // For example, with a 10-byte data and iReadBefore 6, bytes 6 to 9 become the two shorts.
	    ByteArrayInputStream bais = new ByteArrayInputStream(data, iReadBefore, data.length - iReadBefore);
	    DataInputStream dis = new DataInputStream(bais);
	    TLV_V_VersionInfoReponse daHead= new TLV_V_VersionInfoReponse();
	    MyUtil m_util=new MyUtil();    
	   		   		    
	    byte[] testbyte=new byte[2];
	    dis.read(testbyte, 0, 2);
	    daHead.versionMajor = m_util.bytes2short(testbyte);
	    
	    dis.read(testbyte, 0, 2);
	    daHead.versionMinor = m_util.bytes2short(testbyte);
	    
	    bais.close();
	    dis.close();
	    return daHead;
	}
}

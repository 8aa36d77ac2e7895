/*
 * Parses a 4-byte login reply from a buffer at a given offset into a 16-bit result and a 16-bit
 * reserved value, both converted by MyUtil.bytes2short.
 */
package com.video.h264;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class TLV_V_LoginResponse
{
	public short result;
	short reserve;
	
	public static int GetStructSize()
    {
        return 4;
    }
	
	public static TLV_V_LoginResponse deserialize(byte[] data,int iReadBefore) throws IOException 
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        TLV_V_LoginResponse daHead = new TLV_V_LoginResponse();
        MyUtil m_util = new MyUtil();
        dis.read(data,0,iReadBefore);

        // One 2-byte scratch buffer is reused. The result is converted before the second read
        // overwrites the buffer.
        byte []testbyte=new byte[2];
        
        dis.read(testbyte,0,2);
        daHead.result = m_util.bytes2short(testbyte);
        dis.read(testbyte,0,2);
        daHead.reserve = m_util.bytes2short(testbyte);
        
        bais.close();
        dis.close();

        return daHead;
    }
}

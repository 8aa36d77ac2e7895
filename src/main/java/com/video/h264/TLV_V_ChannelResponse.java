/*
 * Parses a 4-byte channel reply from a buffer at a given offset: a 16-bit result via
 * MyUtil.bytes2short, then the current channel and a reserved byte.
 */
package com.video.h264;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

class TLV_V_ChannelResponse
{
	short result;
	byte currentChannel;
	byte reserve;
	
	public static int GetStructSize()
    {
        return 4;
    }
	
	public static TLV_V_ChannelResponse deserialize(byte[] data,int iReadBefore) throws IOException 
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        TLV_V_ChannelResponse daHead = new TLV_V_ChannelResponse();
        MyUtil m_util = new MyUtil();
        dis.read(data,0,iReadBefore);

        byte []testbyte=new byte[2];
        
        dis.read(testbyte,0,2);
        daHead.result = m_util.bytes2short(testbyte);
        // readByte throws EOFException if the buffer ends before these bytes. The earlier read
        // calls do not throw on a short buffer; they just read fewer bytes.
        daHead.currentChannel=dis.readByte();
        daHead.reserve=dis.readByte();

        
        bais.close();
        dis.close();

        return daHead;
    }
}

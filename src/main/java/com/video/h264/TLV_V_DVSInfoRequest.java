/*
 * Parses a 72-byte device information record from a buffer at a given offset. The record holds
 * four 16-byte identity, name and version fields, a 16-bit year, month and day bytes, the channel
 * count, and three reserved bytes. Fields are read strictly in wire order, so changing one field's
 * size shifts every later one.
 */
package com.video.h264;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class TLV_V_DVSInfoRequest
{
	byte[] companyIdentity=new byte[16];
	byte[] equipmentIdentity=new byte[16];
	byte[] equipmentName=new byte[16];
	byte[] equipmentVersion=new byte[16];
	short m_year;
	byte m_month;
	byte m_day;
	public byte channelNumber;
	byte reserve1;
	byte reserve2;
	byte reserve3;
	
	public static int GetStructSize()
    {
        // 16 * 4 + 2 + 1 + 1 + 1 + 3 = 72 bytes.
        return 72;
    }
	
	public static TLV_V_DVSInfoRequest deserialize(byte[] data,int iReadBefore) throws IOException 
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        TLV_V_DVSInfoRequest daHead = new TLV_V_DVSInfoRequest();
        MyUtil m_util = new MyUtil();
        dis.read(data,0,iReadBefore);

        // Two-byte scratch buffer for the year, the only multi-byte number in the record.
        byte []testbyte=new byte[2];
        
        dis.read(daHead.companyIdentity,0,16);
        dis.read(daHead.equipmentIdentity,0,16);
        dis.read(daHead.equipmentName,0,16);
        dis.read(daHead.equipmentVersion,0,16);
        dis.read(testbyte,0,2);
        daHead.m_year = m_util.bytes2short(testbyte);
        daHead.m_month = dis.readByte();
        daHead.m_day = dis.readByte();
        daHead.channelNumber = dis.readByte();
        daHead.reserve1 = dis.readByte();
        daHead.reserve2 = dis.readByte();
        daHead.reserve3 = dis.readByte();

        
        bais.close();
        dis.close();

        return daHead;
    }

}

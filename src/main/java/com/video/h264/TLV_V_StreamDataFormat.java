package com.video.h264;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 40-byte body: four single bytes, a 16-byte video block at offsets 4-19, then a 20-byte audio
 * block at offsets 20-39.
 */
public class TLV_V_StreamDataFormat
{  
	public byte videoChannel;
	public byte audioChannel;            
	public byte dataType;
	public byte reserve;

	public int codecId;
	public int videobitrate;			
	public short width;	
	public short height;
	public byte framerate;	
	public byte colorDepth;	
	public short videoreserve;

	public int samplesPerSecond;
	public int audiobitrate;
	public short waveFormat;
	public short channelNumber;
	public short blockAlign;                
	public short bitsPerSample;             
	public short frameInterval;            
	public short audioreserve;
	
	public static int GetStructSize()
    {
        return 40;
    }

	public static TLV_V_StreamDataFormat deserialize(byte[] data,int iReadBefore) throws IOException 
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        TLV_V_StreamDataFormat daHead = new TLV_V_StreamDataFormat();
        MyUtil m_util = new MyUtil();
        dis.read(data,0,iReadBefore);

        byte []testbyte=new byte[4];
        
        // Offsets: codecId 4, videobitrate 8, width 12, height 14, framerate 16, colorDepth 17,
        // videoreserve 18.
        daHead.videoChannel = dis.readByte();
        daHead.audioChannel = dis.readByte();
        daHead.dataType = dis.readByte();
        daHead.reserve = dis.readByte();
        
        // Multi-byte values go through bytes2int and bytes2short without ChangeByteOrder; 2-byte
        // reads refill only the first two slots of testbyte.
        dis.read(testbyte,0,4);
        daHead.codecId = m_util.bytes2int(testbyte);
        dis.read(testbyte,0,4);
        daHead.videobitrate = m_util.bytes2int(testbyte);
        dis.read(testbyte,0,2);
        daHead.width = m_util.bytes2short(testbyte);
        dis.read(testbyte,0,2);
        daHead.height = m_util.bytes2short(testbyte);
        daHead.framerate = dis.readByte();
        daHead.colorDepth = dis.readByte();
        dis.read(testbyte,0,2);
        daHead.videoreserve = m_util.bytes2short(testbyte);
        
        // Offsets: samplesPerSecond 20, audiobitrate 24, then six 2-byte fields from 28 to 38.
        dis.read(testbyte,0,4);
        daHead.samplesPerSecond = m_util.bytes2int(testbyte);
        dis.read(testbyte,0,4);
        daHead.audiobitrate = m_util.bytes2int(testbyte);
        dis.read(testbyte,0,2);
        daHead.waveFormat = m_util.bytes2short(testbyte);
        dis.read(testbyte,0,2);
        daHead.channelNumber = m_util.bytes2short(testbyte);
        dis.read(testbyte,0,2);
        daHead.blockAlign = m_util.bytes2short(testbyte);
        dis.read(testbyte,0,2);
        daHead.bitsPerSample = m_util.bytes2short(testbyte);
        dis.read(testbyte,0,2);
        daHead.frameInterval = m_util.bytes2short(testbyte);
        dis.read(testbyte,0,2);
        daHead.audioreserve = m_util.bytes2short(testbyte);
        
        bais.close();
        dis.close();

        return daHead;
    }

	public byte[] serialize() throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		MyUtil m_util = new MyUtil();
		dos.writeByte(this.videoChannel);
		dos.writeByte(this.audioChannel);
		dos.writeByte(this.dataType);
		dos.writeByte(this.reserve);
		dos.write(m_util.ChangeByteOrder(m_util.int2bytes(this.codecId),4),0,4);
		dos.write(m_util.ChangeByteOrder(m_util.int2bytes(this.videobitrate),4),0,4);
		dos.write(m_util.ChangeByteOrder(m_util.short2bytes(this.width),2),0,2);
		dos.write(m_util.ChangeByteOrder(m_util.short2bytes(this.height),2),0,2);
		dos.writeByte(this.framerate);
		dos.writeByte(this.colorDepth);
		dos.write(m_util.ChangeByteOrder(m_util.short2bytes(this.videoreserve),2),0,2);
		dos.write(m_util.ChangeByteOrder(m_util.int2bytes(this.samplesPerSecond),4),0,4);
		dos.write(m_util.ChangeByteOrder(m_util.int2bytes(this.audiobitrate),4),0,4);
		dos.write(m_util.ChangeByteOrder(m_util.short2bytes(this.waveFormat),2),0,2);
		dos.write(m_util.ChangeByteOrder(m_util.short2bytes(this.channelNumber),2),0,2);
		dos.write(m_util.ChangeByteOrder(m_util.short2bytes(this.blockAlign),2),0,2);
		dos.write(m_util.ChangeByteOrder(m_util.short2bytes(this.bitsPerSample),2),0,2);
		dos.write(m_util.ChangeByteOrder(m_util.short2bytes(this.frameInterval),2),0,2);
		dos.write(m_util.ChangeByteOrder(m_util.short2bytes(this.audioreserve),2),0,2);
		dos.close();
		return baos.toByteArray();
	}
}

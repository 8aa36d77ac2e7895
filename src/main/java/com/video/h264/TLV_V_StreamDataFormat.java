/*
 * Decodes a stream-format reply body into one flat object of video and audio parameters, starting
 * at a caller-given offset in a byte array. deserialize skips iReadBefore bytes, then reads the
 * header bytes, the video block and the audio block strictly in field order, because each read
 * advances the same stream. GetStructSize gives the body length a caller can use to step past it.
 */
package com.video.h264;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 40-byte body: four single bytes, a 16-byte video block at offsets 4-19, then a 20-byte audio
 * block at offsets 20-39.
 */
class TLV_V_StreamDataFormat
{  
	/**
	 * These four bytes use readByte, which throws EOFException if data ends before offset
	 * iReadBefore + 4.
	 */
	byte videoChannel;
	byte audioChannel;            
	byte dataType;
	byte reserve;

	int codecId;
	int videobitrate;			
	short width;	
	short height;
	byte framerate;	
	byte colorDepth;	
	short videoreserve;

	int samplesPerSecond;
	int audiobitrate;
	short waveFormat;
	short channelNumber;
	short blockAlign;                
	short bitsPerSample;             
	short frameInterval;            
	short audioreserve;
	
	public static int GetStructSize()
    {
        // 40 is 4 header bytes plus the 16-byte video block plus the 20-byte audio block.
        return 40;
    }

	public static TLV_V_StreamDataFormat deserialize(byte[] data,int iReadBefore) throws IOException 
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        TLV_V_StreamDataFormat daHead = new TLV_V_StreamDataFormat();
        MyUtil m_util = new MyUtil();
        // Skipping is done by reading those bytes back into data itself, so its contents stay the
        // same.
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
        // width and height are signed shorts, so a stored value above 32767 comes out negative.
        daHead.width = m_util.bytes2short(testbyte);
        dis.read(testbyte,0,2);
        daHead.height = m_util.bytes2short(testbyte);
        daHead.framerate = dis.readByte();
        daHead.colorDepth = dis.readByte();
        dis.read(testbyte,0,2);
        daHead.videoreserve = m_util.bytes2short(testbyte);
        
        // Offsets: samplesPerSecond 20, audiobitrate 24, then six 2-byte fields from 28 to 38.
        dis.read(testbyte,0,4);
        // If data ends early, read copies fewer bytes or none, and the old contents of testbyte
        // from the previous field are decoded without any exception.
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
}

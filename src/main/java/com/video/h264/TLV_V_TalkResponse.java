/*
 * Decodes the 26-byte talk reply that starts iReadBefore bytes into data. It reads three 4-byte
 * ints (result, sample rate, bitrate), then seven 2-byte shorts. Each field is converted by MyUtil
 * from one reused scratch array.
 */
package com.video.h264;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

class TLV_V_TalkResponse {
	int result;
	int samplesPerSecond;
	int audiobitrate;
	short waveFormat;
	short channelNumber;
	short blockAlign;
	short bitsPerSample;
	short frameInterval;
	short audioreserve;
	short reserve;
	
	public static int GetStructSize()
	{
		// The three ints take 12 bytes and the seven shorts take 14, which gives 26.
		return ( 26 );
	}	
	
	public static TLV_V_TalkResponse deserialize(byte[] data, int iReadBefore)
			throws IOException 
	{
	    ByteArrayInputStream bais = new ByteArrayInputStream(data);
	    DataInputStream dis = new DataInputStream(bais);
	    TLV_V_TalkResponse daHead= new TLV_V_TalkResponse();
	    MyUtil m_util=new MyUtil();    
	   		   		    
	    dis.read(data, 0, iReadBefore);
	    // A shared scratch buffer sized for the widest field. Every read overwrites it starting at
	    // slot 0.
	    byte[] testbyte=new byte[4];
	    
	    dis.read(testbyte, 0, 4);
	    daHead.result = m_util.bytes2int(testbyte);
	    
	    dis.read(testbyte, 0, 4);
	    daHead.samplesPerSecond = m_util.bytes2int(testbyte);
	    
	    dis.read(testbyte, 0, 4);
	    daHead.audiobitrate = m_util.bytes2int(testbyte);
	    
	    // From here on, only the first two slots are refilled. Slots 2 and 3 keep the last two
	    // bytes of audiobitrate, and bytes2short is handed the whole array.
	    dis.read(testbyte, 0, 2);
	    daHead.waveFormat = m_util.bytes2short(testbyte);
	    
	    dis.read(testbyte, 0, 2);
	    daHead.channelNumber = m_util.bytes2short(testbyte);
	    
	    dis.read(testbyte, 0, 2);
	    daHead.blockAlign = m_util.bytes2short(testbyte);
	    
	    dis.read(testbyte, 0, 2);
	    daHead.bitsPerSample = m_util.bytes2short(testbyte);
	    
	    dis.read(testbyte, 0, 2);
	    daHead.frameInterval = m_util.bytes2short(testbyte);
	    
	    dis.read(testbyte, 0, 2);
	    daHead.audioreserve = m_util.bytes2short(testbyte);
	    
	    dis.read(testbyte, 0, 2);
	    daHead.reserve = m_util.bytes2short(testbyte);

	    bais.close();
	    dis.close();
	    return daHead;
	}
}

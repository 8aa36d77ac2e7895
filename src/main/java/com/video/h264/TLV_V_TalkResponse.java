package com.video.h264;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TLV_V_TalkResponse {
	public int result;
	public int samplesPerSecond;
	public int audiobitrate;
	public short waveFormat;
	public short channelNumber;
	public short blockAlign;
	public short bitsPerSample;
	public short frameInterval;
	public short audioreserve;
	public short reserve;
	
	public static int GetStructSize()
	{
		// 4 (result) + 4 + 4 + seven 2-byte fields (14) = 26 bytes.
		return ( 26 );
	}	
	
	public static TLV_V_TalkResponse deserialize(byte[] data, int iReadBefore)
			throws IOException 
	{
	    ByteArrayInputStream bais = new ByteArrayInputStream(data);
	    DataInputStream dis = new DataInputStream(bais);
	    TLV_V_TalkResponse daHead= new TLV_V_TalkResponse();
	    MyUtil m_util=new MyUtil();    
	   		   		    
	    // Skips iReadBefore bytes so result starts at that offset.
	    dis.read(data, 0, iReadBefore);
	    // One 4-byte scratch buffer is reused for every field; each 2-byte read fills only its
	    // first two bytes.
	    byte[] testbyte=new byte[4];
	    
	    dis.read(testbyte, 0, 4);
	    // result is an int here, while the switch responses read a 2-byte short.
	    daHead.result = m_util.bytes2int(testbyte);
	    
	    dis.read(testbyte, 0, 4);
	    daHead.samplesPerSecond = m_util.bytes2int(testbyte);
	    
	    dis.read(testbyte, 0, 4);
	    daHead.audiobitrate = m_util.bytes2int(testbyte);
	    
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

	public byte[] serialize() throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		MyUtil m_util = new MyUtil();
		dos.write(m_util.ChangeByteOrder(m_util.int2bytes(this.result),4),0,4);
		dos.write(m_util.ChangeByteOrder(m_util.int2bytes(this.samplesPerSecond),4),0,4);
		dos.write(m_util.ChangeByteOrder(m_util.int2bytes(this.audiobitrate),4),0,4);
		dos.write(m_util.ChangeByteOrder(m_util.short2bytes(this.waveFormat),2),0,2);
		dos.write(m_util.ChangeByteOrder(m_util.short2bytes(this.channelNumber),2),0,2);
		dos.write(m_util.ChangeByteOrder(m_util.short2bytes(this.blockAlign),2),0,2);
		dos.write(m_util.ChangeByteOrder(m_util.short2bytes(this.bitsPerSample),2),0,2);
		dos.write(m_util.ChangeByteOrder(m_util.short2bytes(this.frameInterval),2),0,2);
		dos.write(m_util.ChangeByteOrder(m_util.short2bytes(this.audioreserve),2),0,2);
		dos.write(m_util.ChangeByteOrder(m_util.short2bytes(this.reserve),2),0,2);
		dos.close();
		return baos.toByteArray();
	}
}

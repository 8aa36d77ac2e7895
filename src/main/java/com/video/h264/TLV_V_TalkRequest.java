package com.video.h264;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TLV_V_TalkRequest {
	public int deviceId;
	public byte action;
	public byte[] reserve=new byte[3];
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
		// 4 (deviceId) + 1 (action) + 3 (reserve) + 4 + 4 + six 2-byte fields (12) = 28 bytes.
		return ( 28 );
	}	
	
	public byte[] serialize() throws IOException 
	{
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(baos);
	    MyUtil m_util=new MyUtil();
	    
	    dos.write(m_util.ChangeByteOrder(m_util.int2bytes(deviceId),4),  0,  4);
	    dos.writeByte(action);
	    // The 3 reserve bytes put samplesPerSecond at offset 8, a multiple of 4.
	    dos.write(reserve, 0, 3);
	    // Every multi-byte field goes through ChangeByteOrder. The order of these writes is the
	    // wire layout, so fields must not be reordered.
	    dos.write(m_util.ChangeByteOrder(m_util.int2bytes(samplesPerSecond),4),  0,  4);
	    dos.write(m_util.ChangeByteOrder(m_util.int2bytes(audiobitrate),4),  0,  4);
	    dos.write(m_util.ChangeByteOrder(m_util.short2bytes(waveFormat),2),  0,  2);
	    dos.write(m_util.ChangeByteOrder(m_util.short2bytes(channelNumber),2),  0,  2);
	    dos.write(m_util.ChangeByteOrder(m_util.short2bytes(blockAlign),2),  0,  2);
	    dos.write(m_util.ChangeByteOrder(m_util.short2bytes(bitsPerSample),2),  0,  2);
	    dos.write(m_util.ChangeByteOrder(m_util.short2bytes(frameInterval),2),  0,  2);
	    dos.write(m_util.ChangeByteOrder(m_util.short2bytes(audioreserve),2),  0,  2);
	   
	    baos.close();
	    dos.close();
	    return baos.toByteArray();
	}

	public static TLV_V_TalkRequest deserialize(byte[] data,int iReadBefore) throws IOException
	{
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, iReadBefore, data.length - iReadBefore));
		TLV_V_TalkRequest daHead = new TLV_V_TalkRequest();
		MyUtil m_util = new MyUtil();
		byte []testbyte=new byte[4];
		dis.read(testbyte,0,4);
		daHead.deviceId = m_util.bytes2int(testbyte);
		daHead.action = dis.readByte();
		dis.read(daHead.reserve,0,3);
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
		dis.close();
		return daHead;
	}
}

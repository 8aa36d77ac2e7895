/*
 * Builds the 28-byte talk request: deviceId, an action byte and 3 reserve bytes, then the audio
 * parameters as two ints and six shorts. Each multi-byte value passes through
 * MyUtil.ChangeByteOrder before it is written.
 */
package com.video.h264;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class TLV_V_TalkRequest {
	int deviceId;
	byte action;
	byte[] reserve=new byte[3];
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
		// The size is 4 + 1 + 3 + 4 + 4, plus six 2-byte shorts (12), which gives 28.
		return ( 28 );
	}	
	
	public byte[] serialize() throws IOException 
	{
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(baos);
	    MyUtil m_util=new MyUtil();
	    
	    dos.write(m_util.ChangeByteOrder(m_util.int2bytes(deviceId),4),  0,  4);
	    // One-byte fields are written directly, because byte order cannot affect a single byte.
	    dos.writeByte(action);
	    dos.write(reserve, 0, 3);
	    dos.write(m_util.ChangeByteOrder(m_util.int2bytes(samplesPerSecond),4),  0,  4);
	    dos.write(m_util.ChangeByteOrder(m_util.int2bytes(audiobitrate),4),  0,  4);
	    dos.write(m_util.ChangeByteOrder(m_util.short2bytes(waveFormat),2),  0,  2);
	    dos.write(m_util.ChangeByteOrder(m_util.short2bytes(channelNumber),2),  0,  2);
	    dos.write(m_util.ChangeByteOrder(m_util.short2bytes(blockAlign),2),  0,  2);
	    dos.write(m_util.ChangeByteOrder(m_util.short2bytes(bitsPerSample),2),  0,  2);
	    dos.write(m_util.ChangeByteOrder(m_util.short2bytes(frameInterval),2),  0,  2);
	    dos.write(m_util.ChangeByteOrder(m_util.short2bytes(audioreserve),2),  0,  2);
	   
	    // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns everything
	    // that was written.
	    baos.close();
	    dos.close();
	    return baos.toByteArray();
	}

}

/*
 * Serializes the PTZ control body in the layout the class comment gives; deviceId 1 becomes 01 00
 * 00 00. createPTZControl never sets size, so it goes out as 00 00. GetStructSize must match the 8
 * bytes written.
 */
package com.video.h264;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 8-byte body: deviceId (4), channel, cmdCode, size (2); only the multi-byte fields go through
 * ChangeByteOrder.
 */
class TLV_V_PTZControlRequest
{
	int deviceId;
	byte channel;
	byte cmdCode;
	short size;
	
	public static int GetStructSize()
    {
        return 8;
    }
	
	 public byte[] serialize() throws IOException  
	 {
  	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
  	    MyUtil m_util = new MyUtil();
  	    
  	    dos.write(m_util.ChangeByteOrder(m_util.int2bytes(this.deviceId),4),0,4);
        dos.writeByte(this.channel);
        dos.writeByte(this.cmdCode);
        dos.write(m_util.ChangeByteOrder(m_util.short2bytes(this.size),2),0,2);

      
        baos.close();
        dos.close();
        return baos.toByteArray();
        
  }
}

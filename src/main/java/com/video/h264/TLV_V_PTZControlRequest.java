package com.video.h264;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 8-byte body: deviceId (4), channel, cmdCode, size (2); only the multi-byte fields go through
 * ChangeByteOrder.
 */
public class TLV_V_PTZControlRequest
{
	public int deviceId;
	public byte channel;
	public byte cmdCode;
	public short size;
	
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

	public static TLV_V_PTZControlRequest deserialize(byte[] data,int iReadBefore) throws IOException
	{
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, iReadBefore, data.length - iReadBefore));
		TLV_V_PTZControlRequest daHead = new TLV_V_PTZControlRequest();
		MyUtil m_util = new MyUtil();
		byte []testbyte=new byte[4];
		dis.read(testbyte,0,4);
		daHead.deviceId = m_util.bytes2int(testbyte);
		daHead.channel = dis.readByte();
		daHead.cmdCode = dis.readByte();
		dis.read(testbyte,0,2);
		daHead.size = m_util.bytes2short(testbyte);
		dis.close();
		return daHead;
	}
}

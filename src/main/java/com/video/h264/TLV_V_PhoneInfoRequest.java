/*
 * Builds the 36-byte phone information body: 16-byte equipment identity and operating system
 * fields, then four reserved bytes, written in that order with no byte-order conversion.
 */
package com.video.h264;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class TLV_V_PhoneInfoRequest
{
	byte[] equipmentIdentity=new byte[16];
	byte[] equipmentOS=new byte[16];
	byte reserve1;
	byte reserve2;
	byte reserve3;
	byte reserve4;
	
	public static int GetStructSize()
    {
        return 36;
    }
	
	public byte[] serialize() throws IOException  
    {
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        // Both arrays must hold at least 16 bytes or write throws IndexOutOfBoundsException; any
        // extra bytes are dropped.
        dos.write(equipmentIdentity,0,16);
        dos.write(equipmentOS,0,16);
        dos.writeByte(this.reserve1);
        dos.writeByte(this.reserve2);
        dos.writeByte(this.reserve3);
        dos.writeByte(this.reserve4);

      
        baos.close();
        dos.close();
        return baos.toByteArray();
        
    }
}

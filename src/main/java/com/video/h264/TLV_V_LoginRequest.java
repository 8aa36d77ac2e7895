/*
 * Builds the 56-byte login request body: the user name and password in fixed 32- and 16-byte
 * fields, a device id converted through MyUtil, flag and channel bytes, and 2 reserved bytes.
 */
package com.video.h264;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class TLV_V_LoginRequest
{
	byte[] userName=new byte[32];
	byte[] password=new byte[16];
	int deviceId;
	byte flag;
	byte channel;
	byte[] reserve=new byte[2];
	
	public static int GetStructSize()
    {
        return 56;
    }
	
	public byte[] serialize() throws IOException  
    {
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
    	MyUtil m_util = new MyUtil();
    	
    	// Writes exactly 32 bytes from userName: a longer array is cut off, and a shorter one
    	// makes write throw IndexOutOfBoundsException. The same holds for password and reserve.
    	dos.write(this.userName, 0, 32);
        dos.write(this.password, 0, 16);
        dos.write(m_util.ChangeByteOrder(m_util.int2bytes(this.deviceId),4),0,4);
        dos.writeByte(this.flag);
        dos.writeByte(this.channel);
        dos.write(this.reserve, 0, 2);

      
        baos.close();
        dos.close();
        return baos.toByteArray();
        
    }
}

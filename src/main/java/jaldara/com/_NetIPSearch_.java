/*
 * Decodes one device record from an IP search reply, starting iReadBefore bytes into data. It
 * reads the id and length shorts, a 13-byte device id, a 4-byte IP, two int ports, a 6-byte MAC,
 * two 2-byte ports and 9 reserve bytes. The raw bytes of the two int ports are also logged.
 */
package jaldara.com;

import android.util.Log;

import com.video.h264.MyUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

class _NetIPSearch_ {
	short nID;
	short nLength;
	byte[] DeviceID=new byte[13];
	byte[] IPAddr=new byte[4];
	int HttpPort;
	int MobilePort;
	byte[] sMac=new byte[6];
	int nMediaPort;
	int nSetupPort;
	byte[] reserve1=new byte[9];
	
	public static int GetStructSize()
	{
		return ( 52 );
	}
	
	public static _NetIPSearch_ deserialize(byte[] data, int iReadBefore)
			throws IOException
	{
	    ByteArrayInputStream bais = new ByteArrayInputStream(data);
	    DataInputStream dis = new DataInputStream(bais);
	    _NetIPSearch_ daHead= new _NetIPSearch_();
	    MyUtil m_util=new MyUtil();
	    
	    dis.read(data, 0, iReadBefore);
	    byte[] testbyte=new byte[4];
	    
	    dis.read(testbyte, 0, 2);
	    daHead.nID = m_util.bytes2short(testbyte);
	    
	    dis.read(testbyte, 0, 2);
	    daHead.nLength = m_util.bytes2short(testbyte);
	    
	    dis.read(daHead.DeviceID, 0, 13);
	    
	    dis.read(daHead.IPAddr, 0, 4);
	    
	    // Discards three bytes so that HttpPort starts at offset 24 of the record: 2 + 2 + 13 + 4
	    // = 21, plus 3.
	    dis.read(testbyte, 0, 3);
	    
	    dis.read(testbyte, 0, 4);
	    daHead.HttpPort = m_util.bytes2int(testbyte);
	    Log.e("", "httpPort data:"+Arrays.toString(testbyte));
	    
	    dis.read(testbyte, 0, 4);
	    daHead.MobilePort = m_util.bytes2int(testbyte);
	    Log.e("", "MobilePort data:"+Arrays.toString(testbyte));
	    
	    dis.read(daHead.sMac, 0, 6);	
	    
	    dis.read(testbyte, 0, 2);
	    // These ports are decoded with bytes2shortUnsigned and kept in int fields, unlike the
	    // short fields read above.
	    daHead.nMediaPort = m_util.bytes2shortUnsigned(testbyte);
	    
	    dis.read(testbyte, 0, 2);
	    daHead.nSetupPort = m_util.bytes2shortUnsigned(testbyte);
	    
	    dis.read(daHead.reserve1, 0, 9);
	    
	    bais.close();
	    dis.close();
	    return daHead;
	}
}

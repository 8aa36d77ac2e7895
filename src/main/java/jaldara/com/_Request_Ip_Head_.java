package jaldara.com;

import com.video.h264.MyUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The LAN search request: nID (1030) and nLength, 2 bytes each, little-endian.
 */
public class _Request_Ip_Head_ {
	public short nID;
	public short nLength;

	public static int GetStructSize()
	{
		return ( 4 );
	}

	public byte[] serialize() throws IOException
	{
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(baos);
	    MyUtil m_util=new MyUtil();
	    dos.write(m_util.ChangeByteOrder(m_util.short2bytes(nID),2),  0,  2);
	    dos.write(m_util.ChangeByteOrder(m_util.short2bytes(nLength),2),  0,  2);
	    dos.close();
	    return baos.toByteArray();
	}

	public static _Request_Ip_Head_ deserialize(byte[] data, int iReadBefore) throws IOException
	{
	    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, iReadBefore, data.length - iReadBefore));
	    _Request_Ip_Head_ daHead= new _Request_Ip_Head_();
	    MyUtil m_util=new MyUtil();
	    byte[] testbyte=new byte[2];
	    dis.read(testbyte, 0, 2);
	    daHead.nID = m_util.bytes2short(testbyte);
	    dis.read(testbyte, 0, 2);
	    daHead.nLength = m_util.bytes2short(testbyte);
	    dis.close();
	    return daHead;
	}
}

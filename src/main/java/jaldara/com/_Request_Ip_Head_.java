/*
 * Builds the 4-byte LAN search request header. serialize writes nID and then nLength as two bytes
 * each, passing each through MyUtil's byte-order change, and GetStructSize returns the same fixed
 * size of 4.
 */
package jaldara.com;

import com.video.h264.MyUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// the LAN search request: nID (1030) and nLength, 2 bytes each, little-endian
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
	    // Closing flushes the stream, so the array read next holds all four bytes.
	    dos.close();
	    return baos.toByteArray();
	}
}

/*
 * Parses a LAN camera search reply from a buffer at a given offset, in fixed wire order. The
 * fields are the device id, IP address, ports, MAC address and reserved bytes. Explicit padding
 * and the MyUtil converters decide the layout, so each field's offset depends on every read before
 * it.
 */
package dortaLor.com;

import com.video.h264.MyUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

//用于局域网内查询摄像头(内部)
class _NetIPSearch_
{
	short nID;
	short nLength;
	byte[] DeviceID=new byte[13];					// mobile devices	编号
	byte[] IPAddr=new byte[4];					// IP地址
	int HttpPort;				// HTTP服务端口号
	int MobilePort;			// 手机客户端端口号
	byte[] sMac=new byte[6];						// Mac地址
	int nMediaPort;			// 媒体(视频)数据端口
	int nSetupPort;			// 媒体(视频)信令端口
	byte[] reserve1=new byte[9];					// 保留，以后扩展用
	
	
	public static int GetStructSize()
    {
        return 52;
    }

	public static _NetIPSearch_ deserialize(byte[] data,int iReadBefore) throws IOException 
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        _NetIPSearch_ daHead = new _NetIPSearch_();
        MyUtil m_util = new MyUtil();
        dis.read(data,0,iReadBefore);

        // Four-byte scratch buffer. The 2-byte reads refresh only its first two bytes and leave
        // the last two from the previous read.
        byte []testbyte=new byte[4];
        
        dis.read(testbyte,0,2);
        daHead.nID = m_util.bytes2short(testbyte);
        dis.read(testbyte,0,2);
        daHead.nLength = m_util.bytes2short(testbyte);
        
        // DeviceID takes offsets 4–16, right after the two 16-bit fields.
        dis.read(daHead.DeviceID,0,13);
        
        // IPAddr keeps the four raw address bytes at offsets 17–20, in the order they arrive.
        dis.read(daHead.IPAddr,0,4);

        // skip 3 padding bytes
        dis.read(testbyte,0,3);

        // HttpPort and MobilePort are 4-byte ints at offsets 24 and 28, after the padding; the MAC
        // address follows at offsets 32–37.
        dis.read(testbyte,0,4);
        daHead.HttpPort = m_util.bytes2int(testbyte);
        dis.read(testbyte,0,4);
        daHead.MobilePort = m_util.bytes2int(testbyte);
        dis.read(daHead.sMac,0,6);
        
        dis.read(testbyte,0,2);
        // nMediaPort and nSetupPort take 2 bytes each (offsets 38 and 40), unsigned.
        daHead.nMediaPort = m_util.bytes2shortUnsigned(testbyte);
        dis.read(testbyte,0,2);
        daHead.nSetupPort = m_util.bytes2shortUnsigned(testbyte);
        dis.read(daHead.reserve1,0,9);
        
        bais.close();
        dis.close();

        return daHead;
    }
}

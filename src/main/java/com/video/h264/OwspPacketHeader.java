/*
 * Encodes and decodes an 8-byte packet header that holds a length and a sequence number. Each
 * field is a 4-byte int converted through MyUtil helpers. serialize writes both fields into a new
 * byte array. deserialize reads them back from a buffer, starting at a given offset.
 */
package com.video.h264;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class OwspPacketHeader
{
    public int packet_length;
    int packet_seq;
    
    public static int GetStructSize()
    {
        // Fixed wire size: two 4-byte ints.
        return 8;
    }

    public byte[] serialize() throws IOException  
    {
    	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
          DataOutputStream dos = new DataOutputStream(baos);
          
    	    MyUtil m_util = new MyUtil();
    	    dos.write(m_util.int2bytes(this.packet_length),0,4);
          // packet_length goes big-endian, packet_seq little-endian (ChangeByteOrder); deserialize
          // reads each in the same order.
          dos.write(m_util.ChangeByteOrder(m_util.int2bytes(this.packet_seq),4),0,4);
        
          // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns every byte
          // written.
          baos.close();
          dos.close();
          return baos.toByteArray();
          
    }
    public static OwspPacketHeader deserialize(byte[] data,int iReadBefore) throws IOException 
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        OwspPacketHeader daHead = new OwspPacketHeader();
        MyUtil m_util = new MyUtil();
        // Skips the first iReadBefore bytes so the header is parsed from that offset; the skipped
        // bytes are read into data's own leading positions.
        dis.read(data,0,iReadBefore);

        byte []testbyte=new byte[4];
        
        dis.read(testbyte,0,4);
        daHead.packet_length = m_util.bytes2int(m_util.ChangeByteOrder(testbyte,4));
        
        dis.read(testbyte,0,4);
        daHead.packet_seq = m_util.bytes2int(testbyte);
        
        bais.close();
        dis.close();

        return daHead;
    }
}

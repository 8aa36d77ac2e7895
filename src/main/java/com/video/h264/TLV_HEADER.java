/*
 * Encodes and decodes a 4-byte type-length header: a 16-bit type followed by a 16-bit length, each
 * passed through MyUtil conversions. deserialize reads the length twice. It first uses
 * bytes2short, then rebuilds the value bit by bit from the two raw bytes, so tlv_len ends up in
 * 0..65535.
 */
package com.video.h264;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TLV_HEADER
{
    public short tlv_type;
    public int tlv_len;
    
    public static int GetStructSize()
    {
        return 4;
    }

    public byte[] serialize() throws IOException  
    {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
          
	    MyUtil m_util = new MyUtil();
        dos.write(m_util.ChangeByteOrder(m_util.short2bytes(this.tlv_type),2),0,2);
        // The cast keeps only the low 16 bits of tlv_len, so a length of 70000 would be written as
        // 4464.
        dos.write(m_util.ChangeByteOrder(m_util.short2bytes((short)this.tlv_len),2),0,2);

        
          baos.close();
          dos.close();
          return baos.toByteArray();
          
    }

    // returns 1 if bit 'which' (0..7) of num is set, otherwise 0
    public static int get(byte num, int which)
    
    {
        // Any which outside 0..7 selects mask 0, so the result is 0. For example, get((byte)0x05,
        // 2) masks with 0x4 and returns 1.
        return ((num & (which == 0 ? 0x1 :which == 1 ? 0x2 : which == 2 ? 0x4 : which == 3 ? 0x8 :
	         which == 4 ? 0x10 : which == 5 ? 0x20 : which == 6 ? 0x40 : which == 7 ? 0x80 : 0x0)) == 0) ? 0 : 1;
    }

    public static TLV_HEADER deserialize(byte[] data,int iReadBefore) throws IOException 
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        TLV_HEADER daHead = new TLV_HEADER();
        MyUtil m_util = new MyUtil();
        dis.read(data,0,iReadBefore);

        byte []testbyte=new byte[2];
        
        dis.read(testbyte,0,2);
        daHead.tlv_type = m_util.bytes2short(testbyte);
        dis.read(testbyte,0,2);
        daHead.tlv_len = m_util.bytes2short(testbyte);
        
        // rebuild the length as an unsigned little-endian 16-bit value
        int byte1=0,byte2=0;
        byte []byte_1=new byte[8];
        byte []byte_2=new byte[8];
        
        
        // byte_2 holds the bits of testbyte[0], most significant first. The next loop weights
        // byte_2[7 - i] by 2^i, which gives the byte as 0..255 even when it is negative as a Java
        // byte.
        for (int i = 0; i < byte_2.length; i++) {
            byte_2[i] = (byte)get(testbyte[0], 7 - i);
        }
        for (int i = 0; i < byte_2.length; i++) {
            byte2+= byte_2[7 - i]*Math.pow(2, i);
        }
        
        // The same steps apply to testbyte[1], but weighted by 2^(i+8) so it forms the high byte;
        // the bytes 0x10, 0x02 give 16 + 512 = 528.
        for (int i = 0; i < byte_1.length; i++) {
            byte_1[i] = (byte)get(testbyte[1], 7 - i);
        }
        for (int i = 0; i < byte_1.length; i++) {    
            byte1+= byte_1[7 - i]*Math.pow(2, i+8);
        }
        daHead.tlv_len=byte1+byte2;


        bais.close();
        dis.close();

        return daHead;
    }
}

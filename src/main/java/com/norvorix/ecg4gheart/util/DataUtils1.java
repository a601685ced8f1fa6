/*
 * Packs and unpacks integers to and from byte arrays and char arrays for binary packet data. The
 * isBig flag chooses big-endian or little-endian order. The array readers that check the offset
 * return 0 when the array is null or too short, while byteArray2short and byteArray2int index
 * directly and throw ArrayIndexOutOfBoundsException instead. Every reader goes through getU8Value,
 * which turns a signed byte into 0..255 before shifting. Little-endian reads just pass the bytes
 * in reverse order to the big-endian helpers.
 */
package com.norvorix.ecg4gheart.util;

public class DataUtils1 {

    private static final String TAG = "DataUtil";

    /**
     * 16bit值
     * @param data
     * @param offset
     * @param isBig 是否为大端
     * @return
     */
    public static final int getU16Value(byte[] data,int offset,boolean isBig){
        // Needs two bytes starting at offset; a null array or an out-of-range offset gives 0,
        // which looks the same as a real zero. For {0x01,0x02} at offset 0, big-endian gives
        // 0x0102 = 258 and little-endian gives 0x0201 = 513.
        if(data==null || offset< 0 || offset> (data.length-2)){
            return 0;
        }
        if (isBig){
            return getU16Value(data[offset+0],data[offset+1]);
        } else {
            return getU16Value(data[offset+1],data[offset+0]);
        }
    }

    /**
     * 16bit值
     * @param data
     * @param offset
     * @param isBig 是否为大端
     * @return
     */
    public static final int getU16Value(char data[],int offset,boolean isBig){
        // Each char is cut to its low 8 bits by the pair helper, so the array must hold one byte
        // value per char.
        if(data==null || offset< 0 || offset> (data.length-2)){
            return 0;
        }
        if (isBig){
            return getU16Value(data[offset+0],data[offset+1]);
        } else {
            return getU16Value(data[offset+1],data[offset+0]);
        }
    }

    /**
     * 32bit值
     * @param data
     * @param offset
     * @param isBig 是否为大端
     * @return
     */
    public static final int getU32Value(char data[],int offset,boolean isBig){
        // Needs four chars starting at offset. A top byte of 0x80 or more makes the result
        // negative: 0x80,0,0,0 gives Integer.MIN_VALUE.
        if(data==null || offset< 0 || offset> (data.length-4)){
            return 0;
        }
        if (isBig){
            return getU32Value(data[offset+0],data[offset+1],data[offset+2],data[offset+3]);
        } else {
            return getU32Value(data[offset+3],data[offset+2],data[offset+1],data[offset+0]);
        }
    }

    /**
     * byte[] to String
     * @param data
     * @return
     */
    public static final String bytes2Str(byte data[]){
        if(data==null){
            return null;
        }else{
            // Reads up to the first zero byte, like a C string, and uses the whole array when
            // there is none. Each byte is widened to a char directly, so only values 0x01 to 0x7F
            // map one-to-one to ASCII characters.
            StringBuffer sbStr=new StringBuffer();
            for(int i=0;i< data.length;i++){
                if (data[i]!= 0){
                    sbStr.append((char)data[i]);
                }else{
                    break;
                }
            }
            return sbStr.toString();
        }
    }

    /**
     * short[] 转 byte[]
     * @param data
     * @return
     */
    public static final byte[] shortArray2ByteArray(short[] data,boolean isBig){
        // The output is twice the input length, and an empty input gives an empty array. For
        // 0x1234, big-endian writes 0x12,0x34 and little-endian writes 0x34,0x12.
        byte[] temp=new byte[data.length*2];
        for (int i=0,index=0;i<data.length;i++,index+=2){
            if (isBig){
                temp[index+0] = (byte) (data[i]>>8&0xff);
                temp[index+1] = (byte) (data[i]>>0&0xff);
            } else {
                temp[index+0] = (byte) (data[i]>>0&0xff);
                temp[index+1] = (byte) (data[i]>>8&0xff);
            }
        }
        return temp;
    }

    /**
     * byteArr转short
     * @param data
     * @param offset 起始位
     * @param isBig 是否为大端
     * @return
     */
    public static short byteArray2short(byte[] data,int offset,boolean isBig){
        int value=0;
        if (isBig){
            // The unsigned 16-bit sum is cast back to short, so 0xFF,0xFE gives 65534, which
            // becomes -2.
            value=(getU8Value(data[offset+0])*256)+getU8Value(data[offset+1]);
        } else {
            value=(getU8Value(data[offset+1])*256)+getU8Value(data[offset+0]);
        }
        return (short) value;
    }

    /**
     * byte[] to int
     * @param data
     * @param offset
     * @param isBig
     * @return
     */
    public static int byteArray2int(byte[] data,int offset,boolean isBig){
        int value=0;
        if (isBig){
            // The bytes are joined with OR, which matches addition because each byte occupies its
            // own 8 bits. For 0x01,0x02,0x03,0x04, big-endian gives 0x01020304.
            value= (getU8Value(data[offset+0])<<24) |
                    (getU8Value(data[offset+1])<<16) |
                    (getU8Value(data[offset+2])<<8)  |
                    (getU8Value(data[offset+3])<<0);
        } else {
            value=  (getU8Value(data[offset+3])<<24) |
                    (getU8Value(data[offset+2])<<16) |
                    (getU8Value(data[offset+1])<<8)  |
                    (getU8Value(data[offset+0])<<0);
        }
        return value;
    }

    /**
     * 将一个8位二进制byte转化为一个16bit的short
     * @param value
     * @return
     */
    public static final short getU8Value(byte value){
        // Adding 256 to a negative byte gives its unsigned value, so -1 (0xFF) becomes 255; a
        // short holds the result because 255 doesn't fit in a byte.
        return (short) (value<0?value+256:value);
    }

    public static final byte getBcdValue(byte value){
        // Packs a value from 0 to 99 into two BCD digits: 42 gives (4<<4)+2 = 0x42. Division binds
        // before the shift, so the whole of value/10 is shifted. Values outside 0 to 99 don't give
        // valid BCD.
        return (byte) ((value/10<<4)+value%10);
    }

    /**
     * 16bit值
     * @param byte0
     * @param byte1
     * @return
     */
    public static final int getU16Value(char byte0, char byte1){
        // Each char is cast to byte first, which keeps only its low 8 bits, so (char)0x141 reads
        // as 0x41.
        return (getU8Value((byte)byte0)*256)+getU8Value((byte) byte1);
    }

    /**
     * 16bit值
     * @param byte0
     * @param byte1
     * @return
     */
    public static final int getU16Value(byte byte0, byte byte1){
        return (getU8Value(byte0)*256)+getU8Value(byte1);
    }

    /**
     * byte0，byte3为大端地址
     *          (，，，) byte0.byte1.byte2.byte3
     * @param byte0
     * @param byte1
     * @param byte2
     * @param byte3
     * @return
     */
    public static final int getU32Value(char byte0, char byte1, char byte2, char byte3){
        // Uses + with shifts, which equals OR because the bytes don't overlap; a byte0 of 0x80 or
        // more makes the int negative.
        return  (getU8Value((byte)byte0)<<24) +
                (getU8Value((byte) byte1)<<16) +
                (getU8Value((byte) byte2)<<8)  +
                (getU8Value((byte) byte3)<<0);
    }

    /**
     * byte0，byte3为大端地址
     *          (，，，) byte0.byte1.byte2.byte3
     * @param byte0
     * @param byte1
     * @param byte2
     * @param byte3
     * @return
     */
    public static final int getU32Value(byte byte0, byte byte1, byte byte2, byte byte3){
        return  (getU8Value(byte0)<<24) +
                (getU8Value(byte1)<<16) +
                (getU8Value(byte2)<<8)  +
                (getU8Value(byte3)<<0);
    }

    /**
     * byte0，byte2为大端地址
     *          (，""，) byte0."byte1"byte2
     * @param byte0
     * @param byte1
     * @param byte2
     * @return
     */
    public static final int getU24Value(byte byte0, byte byte1, byte byte2){
        // Sign-extends a 24-bit value: when byte0 is negative the top byte becomes 0xFF. So
        // 0xFF,0xFF,0xFE gives 0xFFFFFFFE = -2, while 0x7F,0xFF,0xFF gives 8388607. The result is
        // therefore signed.
        return  (getU8Value(byte0<0?(byte)(0xff):(byte)(0x00))<<24) + (getU8Value(byte0)<<16) +
                (getU8Value(byte1)<<8)  +
                (getU8Value(byte2)<<0);
    }
    public static final int getU24Value(byte[] data,int offset,boolean isBig){
        // Needs three bytes starting at offset. In little-endian order the byte at offset+2
        // becomes the high byte that carries the sign.
        if(data==null || offset< 0 || offset> (data.length-3)){
            return 0;
        }
        if (isBig){
            return  getU24Value(data[offset+0],data[offset+1],data[offset+2]);
        } else {
            return  getU24Value(data[offset+2],data[offset+1],data[offset+0]);
        }
    }
    // 满足包协议要求，将int转化成byte[]
    public static final byte[] int2ByteArray(int srcint,boolean isBig){
        // Always produces four bytes. Little-endian writes the low byte first, so 0x01020304
        // becomes 0x04,0x03,0x02,0x01.
        byte[] temp=new byte[4];
        if (isBig){
            temp[0]= (byte) ((srcint>>24)&0xff);
            temp[1]= (byte) ((srcint>>16)&0xff);
            temp[2]= (byte) ((srcint>>8)&0xff);
            temp[3]= (byte) ((srcint>>0)&0xff);
        } else {
            temp[0]= (byte) ((srcint>>0)&0xff);
            temp[1]= (byte) ((srcint>>8)&0xff);
            temp[2]= (byte) ((srcint>>16)&0xff);
            temp[3]= (byte) ((srcint>>24)&0xff);
        }
        return temp;
    }

    // 满足包协议要求，将short转化成byte[]
    public static final byte[] short2ByteArray(short shortVlue, boolean isBig){
        // The mask keeps the right byte after the sign-extending shift, so (short)-2 becomes
        // 0xFF,0xFE in big-endian order.
        byte[] temp=new byte[2];
        if (isBig){
            temp[0] = (byte)(shortVlue>>8&0xff);
            temp[1] = (byte)(shortVlue>>0&0xff);
        } else {
            temp[0] = (byte)(shortVlue>>0&0xff);
            temp[1] = (byte)(shortVlue>>8&0xff);
        }
        return temp;
    }
}

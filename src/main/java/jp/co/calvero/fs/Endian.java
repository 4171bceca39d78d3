/*
 * Packs integers into, and unpacks them from, a byte array at a given offset, in 8, 16, 32 and 64
 * bit widths and in little- or big-endian order. The setters keep only the low bits of the value
 * through their (byte) casts. The getters mask each byte with 0xff so that Java's signed bytes do
 * not sign-extend into the result, then shift the bytes and OR them back together. Each call
 * touches bytes ofs through ofs+width-1 and throws ArrayIndexOutOfBoundsException if any of them
 * falls outside the array.
 */
package jp.co.calvero.fs;

public class Endian {
    public static void setByte(byte[] p, int ofs, int v) {
        // Only the low 8 bits of v are kept, so 0x1ff stores 0xff.
        p[ofs] = (byte)v;
    }
    ////////////////////////////////////////////////////////////
    // Little Endian
    ////////////////////////////////////////////////////////////
    public static void setByteAsLE(byte[] p, int ofs, int v) {
        setByte(p, ofs, v);
    }
    public static void setWordAsLE(byte[] p, int ofs, int v) {
        // The least significant byte goes first: 0x1234 at ofs 0 gives p[0]=0x34 and p[1]=0x12.
        // Bits above 16 are dropped.
        p[ofs + 0] = (byte)(v >> 0);
        p[ofs + 1] = (byte)(v >> 8);
    }
    public static void setDwordAsLE(byte[] p, int ofs, int v) {
        p[ofs + 0] = (byte)(v >> 0);
        p[ofs + 1] = (byte)(v >> 8);
        p[ofs + 2] = (byte)(v >> 16);
        p[ofs + 3] = (byte)(v >> 24);
    }
    public static void setQwordAsLE(byte[] p, int ofs, long v) {
        p[ofs + 0] = (byte)(v >> 0);
        p[ofs + 1] = (byte)(v >> 8);
        p[ofs + 2] = (byte)(v >> 16);
        p[ofs + 3] = (byte)(v >> 24);
        p[ofs + 4] = (byte)(v >> 32);
        p[ofs + 5] = (byte)(v >> 40);
        p[ofs + 6] = (byte)(v >> 48);
        p[ofs + 7] = (byte)(v >> 56);
    }
    ////////////////////////////////////////////////////////////
    // Big Endian
    ////////////////////////////////////////////////////////////
    public static void setByteAsBE(byte[] p, int ofs, int v) {
        setByte(p, ofs, v);
    }
    public static void setWordAsBE(byte[] p, int ofs, int v) {

        // Writes the same bytes as the little-endian form with their positions swapped: 0x1234
        // gives p[ofs]=0x12 and p[ofs+1]=0x34.
        p[ofs + 1] = (byte)(v >> 0);
        p[ofs + 0] = (byte)(v >> 8);
    }
    public static void setDwordAsBE(byte[] p, int ofs, int v) {

        p[ofs + 3] = (byte)(v >> 0);
        p[ofs + 2] = (byte)(v >> 8);
        p[ofs + 1] = (byte)(v >> 16);
        p[ofs + 0] = (byte)(v >> 24);
    }
    public static void setQwordAsBE(byte[] p, int ofs, long v) {
        p[ofs + 7] = (byte)(v >> 0);
        p[ofs + 6] = (byte)(v >> 8);
        p[ofs + 5] = (byte)(v >> 16);
        p[ofs + 4] = (byte)(v >> 24);

        p[ofs + 3] = (byte)(v >> 32);
        p[ofs + 2] = (byte)(v >> 40);
        p[ofs + 1] = (byte)(v >> 48);
        p[ofs + 0] = (byte)(v >> 56);
    }
    ////////////////////////////////////////////////////////////
    // getByte 
    ////////////////////////////////////////////////////////////
    public static int getByte(byte[] p, int ofs) {
        // The mask turns a stored 0xff (byte -1) into 255 instead of -1, so results run from 0 to
        // 255.
        return (int)p[ofs] & 0xff;
    }
    ////////////////////////////////////////////////////////////
    // Little Endian
    ////////////////////////////////////////////////////////////
    public static int getByteAsLE(byte[] p, int ofs) {
        return getByte(p, ofs);
    }
    public static int getWordAsLE(byte[] p, int ofs) {
        // The result runs from 0 to 65535: bytes 0x34, 0x12 read back as 0x1234.
        return (((int)p[ofs + 0] & 0xff) << 0
          |  (((int)p[ofs + 1] & 0xff) << 8)) & 0xffff;
    }
    public static int getDwordAsLE(byte[] p, int ofs) {
        // The result is a signed int, so a stored value with its top bit set comes back negative;
        // bytes 00 00 00 80 give 0x80000000.
        return   (((int)p[ofs + 0] & 0xff) << 0
                | ((int)p[ofs + 1] & 0xff) << 8
                | ((int)p[ofs + 2] & 0xff) << 16
                | ((int)p[ofs + 3] & 0xff) << 24) & 0xffffffff;
    }
    public static long  getQwordAsLE(byte[] p, int ofs) {

        // Widening each byte to long before shifting is what lets the shifts of 32 to 56 reach the
        // upper bytes; with int operands those shift counts would wrap modulo 32. A value with its
        // top bit set reads back negative.
        return   ((long)p[ofs + 0] & 0xffl) << 0
               | ((long)p[ofs + 1] & 0xffl) << 8
               | ((long)p[ofs + 2] & 0xffl) << 16
               | ((long)p[ofs + 3] & 0xffl) << 24
               | ((long)p[ofs + 4] & 0xffl) << 32
               | ((long)p[ofs + 5] & 0xffl) << 40
               | ((long)p[ofs + 6] & 0xffl) << 48
               | ((long)p[ofs + 7] & 0xffl) << 56;
    }
    ////////////////////////////////////////////////////////////
    // Big Endian
    ////////////////////////////////////////////////////////////
    public static int getByteAsBE(byte[] p, int ofs) {
        return getByte(p, ofs);
    }
    public static int getWordAsBE(byte[] p, int ofs) {
        // Mirror of getWordAsLE: p[ofs] is the high byte, so bytes 0x12, 0x34 read back as 0x1234.
        return (((int)p[ofs + 1] & 0xff) << 0
             | ((int)p[ofs + 0] & 0xff) << 8) & 0xffff;
    }
    public static int getDwordAsBE(byte[] p, int ofs) {
        return   (((int)p[ofs + 3] & 0xff) << 0
                | ((int)p[ofs + 2] & 0xff) << 8
                | ((int)p[ofs + 1] & 0xff) << 16
                | ((int)p[ofs + 0] & 0xff) << 24) & 0xffffffff;
    }
    public static long  getQwordAsBE(byte[] p, int ofs) {

        // p[ofs] supplies bits 56 to 63 and p[ofs+7] supplies bits 0 to 7, the reverse of
        // getQwordAsLE.
        return   ((long)p[ofs + 7] & 0xffl) << 0
               | ((long)p[ofs + 6] & 0xffl) << 8
               | ((long)p[ofs + 5] & 0xffl) << 16
               | ((long)p[ofs + 4] & 0xffl) << 24
               | ((long)p[ofs + 3] & 0xffl) << 32
               | ((long)p[ofs + 2] & 0xffl) << 40
               | ((long)p[ofs + 1] & 0xffl) << 48
               | ((long)p[ofs + 0] & 0xffl) << 56;
    }
}

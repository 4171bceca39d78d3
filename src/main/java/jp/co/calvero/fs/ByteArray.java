/*
 * Provides C-style helpers over Java byte arrays: hex dumps, filling, copying and comparing raw
 * bytes, and copying and comparing zero-terminated strings. Most overloads only adapt their
 * arguments and forward them to one general (array, offset, array, offset, length) method for each
 * operation. A BytePtr is unpacked into its m_base array and m_ofs offset, a String becomes
 * getBytes() in the platform default charset, and an omitted offset becomes 0. When both arrays
 * are the same, the compare and string-copy methods pass the work to a variant that takes one
 * buffer and two offsets. Comparisons return only -1, 0 or 1, and they compare bytes as signed
 * Java values.
 */
package jp.co.calvero.fs;

import java.util.Arrays;

/**
 * There are no fields, so calls share no state; they share only the arrays passed in.
 */
public class ByteArray {

	public static void dump(byte[] buf) {
		dump(buf, 0, buf.length);
	}
	public static void dump(byte[] buf, int len) {
		dump(buf, 0, len);
	}
	public static void dump(BytePtr data, int len) {

		dump(data.m_base, data.m_ofs, len);
	}
	/**
	 * Prints len bytes starting at buf[ofs] in rows of 16. Each row shows a four-digit hex count
	 * measured from ofs (not the array index), then two hex digits per byte, then a text column.
	 * For example, len 20 gives rows labelled 0000 and 0010, and the second row shows 4 bytes and
	 * 12 blank slots. Nothing is printed when len is 0 or negative.
	 */
	public static void dump(byte[] buf, int ofs, int len) {

		// This buffer is reused for every row. Slots past len are overwritten with spaces, so
		// bytes from an earlier row never show in a short last row.
		byte[] ascii = new byte[16];
		byte ch;

		for (int i = 0; i < len; i += 16) {
			System.out.print(String.format("%04X: ", i));
			for (int j = 0; j < 16; j++) {
				if (i + j >= len) {
					ascii[j] = ' ';
					System.out.print("   ");
				} else {
					ch = buf[ofs + i + j];
					// Bytes from 32 to 'z' (0x7A) print as themselves. Control bytes, '{' through
					// DEL, and every byte 0x80 and up (negative as a Java byte) print as '.'.
					ascii[j] = (byte)((ch >= 32 && ch <= 'z') ? ch : '.');
					// Masking with 0xFF passes the byte as an int from 0 to 255, so byte -1 prints
					// as FF.
					System.out.print(String.format("%02X ", ch & 0xFF));
				}
			}
			// Each text entry is 0x20 to 0x7A or '.', so decoding with the default charset gives
			// one character per byte and keeps the column 16 wide.
			System.out.println("    " + new String(ascii));
		}
	}

	public static String dumps(byte[] buf) {
		return dumps(buf, 0, buf.length);
	}
	public static String dumps(byte[] buf, int len) {
		return dumps(buf, 0, len);
	}
	public static String dumps(BytePtr data, int len) {

		return dumps(data.m_base, data.m_ofs, len);
	}
	/**
	 * Builds the same text as dump with the same row layout, but ends each row with '\n' rather
	 * than the system line separator. It returns an empty string when len is 0 or negative.
	 */
	public static String dumps(byte[] buf, int ofs, int len) {

		byte[] ascii = new byte[16];
		byte ch;
		String str = "";

		for (int i = 0; i < len; i += 16) {
			str += String.format("%04X: ", i);
			for (int j = 0; j < 16; j++) {
				if (i + j >= len) {
					ascii[j] = ' ';
					str += "   ";
				} else {
					ch = buf[ofs + i + j];
					ascii[j] = (byte)((ch >= 32 && ch <= 'z') ? ch : '.');
					str += String.format("%02X ", ch & 0xFF);
				}
			}
			str += "    " + new String(ascii);
			str += "\n";
		}
		return str;
	}

	public static void memset(BytePtr data, byte val, int len) {
		memset(data.m_base, data.m_ofs, val, len);
	}
	/**
	 * Fills the half-open range [base, base + len). Arrays.fill throws IllegalArgumentException
	 * for a negative len and ArrayIndexOutOfBoundsException when the range leaves the array.
	 */
	public static void memset(byte[] data, int base, byte val, int len) {
		Arrays.fill(data, base, len + base, val);
	}
	public static void memset(byte[] buffer, byte val) {
		Arrays.fill(buffer, val);
	}
	public static void memclr(BytePtr data, int len) {
		memclr(data.m_base, data.m_ofs, len);
	}
	/**
	 * Follows the same range rules as memset and writes zero bytes.
	 */
	public static void memclr(byte[] data, int base, int len) {
		Arrays.fill(data, base, len + base, (byte)0);
	}
	public static void memclr(byte[] buffer) {
		Arrays.fill(buffer, (byte)0);
	}
	/**
	 * A String source is encoded with getBytes(), so len counts encoded bytes, not characters; a
	 * multi-byte character uses several. A len longer than the encoded length makes arraycopy
	 * throw.
	 */
	public static void memcpy(BytePtr dst, String src, int len) {
		memcpy(dst.m_base, dst.m_ofs, src.getBytes(), len);
	}
	public static void memcpy(BytePtr dst, byte[] src, int len) {
		memcpy(dst.m_base, dst.m_ofs, src, 0, len);
	}
	public static void memcpy(BytePtr dst, byte[] src, int src_ofs, int len) {
		memcpy(dst.m_base, dst.m_ofs, src, src_ofs, len);
	}
	public static void memcpy(BytePtr dst, BytePtr src, int len) {
		memcpy(dst.m_base, dst.m_ofs, src.m_base, src.m_ofs, len);
	}
	public static void memcpy(byte[] dst, int dst_ofs, BytePtr src, int len) {
		memcpy(dst, dst_ofs, src.m_base, src.m_ofs, len);
	}
	public static void memcpy(byte[] dst, BytePtr src, int len) {
		memcpy(dst, 0, src.m_base, src.m_ofs, len);
	}
	public static void memcpy(byte[] dst, String src, int len) {
		memcpy(dst, 0, src.getBytes(), len);
	}
	public static void memcpy(byte[] dst, int dst_ofs, String src, int len) {
		memcpy(dst, dst_ofs, src.getBytes(), len);
	}
	public static void memcpy(byte[] dst, byte[] src, int len) {
		memcpy(dst, 0, src, 0, len);
	}
	public static void memcpy(byte[] dst, int dst_ofs, byte[] src, int len) {
		memcpy(dst, dst_ofs, src, 0, len);
	}
	/**
	 * Every copy overload ends here. System.arraycopy copies exactly len bytes, does not stop at
	 * zero bytes, and throws IndexOutOfBoundsException if either range leaves its array.
	 */
	public static void memcpy(byte[] dst, int dst_ofs, byte[] src, int src_ofs, int len) {
		System.arraycopy(src, src_ofs, dst, dst_ofs, len);
	}
	/**
	 * Moves bytes within one array. arraycopy acts as if it copied through a temporary buffer, so
	 * overlapping ranges come out intact in either direction. The destination offset comes before
	 * the source offset.
	 */
	public static void memcpy(byte[] buffer, int dst_ofs, int src_ofs, int len) {
		System.arraycopy(buffer, src_ofs, buffer, dst_ofs, len);
	}
	public static int memcmp(BytePtr dst, String src, int len) {
		return memcmp(dst.m_base, dst.m_ofs, src.getBytes(), len);
	}
	public static int memcmp(BytePtr dst, byte[] src, int len) {
		return memcmp(dst.m_base, dst.m_ofs, src, 0, len);
	}
	public static int memcmp(BytePtr dst, byte[] src, int src_ofs, int len) {
		return memcmp(dst.m_base, dst.m_ofs, src, src_ofs, len);
	}
	public static int memcmp(BytePtr dst, BytePtr src, int len) {
		return memcmp(dst.m_base, dst.m_ofs, src.m_base, src.m_ofs, len);
	}
	public static int memcmp(byte[] dst, int dst_ofs, BytePtr src, int len) {
		return memcmp(dst, dst_ofs, src.m_base, src.m_ofs, len);

	}
	public static int memcmp(byte[] dst, BytePtr src, int len) {
		return memcmp(dst, 0, src.m_base, src.m_ofs, len);
	}
	public static int memcmp(byte[] dst, String src, int len) {
		return memcmp(dst, 0, src.getBytes(), len);
	}
	public static int memcmp(byte[] dst, int dst_ofs, String src, int len) {
		return memcmp(dst, dst_ofs, src.getBytes(), len);
	}
	public static int memcmp(byte[] dst, byte[] src, int len) {
		return memcmp(dst, 0, src, 0, len);
	}
	public static int memcmp(byte[] dst, int dst_ofs, byte[] src, int len) {
		return memcmp(dst, dst_ofs, src, 0, len);
	}
	/**
	 * Compares exactly len bytes without stopping at zero bytes, and returns at the first
	 * difference: -1 when the dst byte is smaller, 1 when it is larger. It returns 0 when all len
	 * bytes match or len is 0. Bytes are signed, so 0x90 (-112) sorts below 0x10. For example, dst
	 * {0x41, 0x90} against src {0x41, 0x10} returns -1 at the second byte.
	 */
	public static int memcmp(byte[] dst, int dst_ofs, byte[] src, int src_ofs, int len) {

		if (src == dst) return memcmp(dst, dst_ofs, src_ofs, len);

		byte ss, ds;
		int i;

		for (i = 0; i < len; i++) {
			ss = src[src_ofs++];
			ds = dst[dst_ofs++];
			if (ss > ds) return -1;
			else if (ss < ds) return 1;
		}
		return 0;
	}
	/**
	 * Single-buffer form: the second argument is the dst side and the third is the src side, so
	 * the sign of the result means the same as in the two-array form. Only Java's own index checks
	 * guard the reads.
	 */
	public static int memcmp(byte[] buffer, int dst, int src, int len) {

		byte ss, ds;
		int i;

		for (i = 0; i < len; i++) {
			ss = buffer[src++];
			ds = buffer[dst++];
			if (ss > ds) return -1;
			else if (ss < ds) return 1;
		}
		return 0;
	}

	/**
	 * The boolean overloads mirror the plain ones above; the flag only decides whether the general
	 * method folds letter case.
	 */
	public static int memcmp(BytePtr dst, String src, int len, boolean ignoreCase) {
		return memcmp(dst.m_base, dst.m_ofs, src.getBytes(), len, ignoreCase);
	}
	public static int memcmp(BytePtr dst, byte[] src, int len, boolean ignoreCase) {
		return memcmp(dst.m_base, dst.m_ofs, src, 0, len, ignoreCase);
	}
	public static int memcmp(BytePtr dst, byte[] src, int src_ofs, int len, boolean ignoreCase) {
		return memcmp(dst.m_base, dst.m_ofs, src, src_ofs, len, ignoreCase);
	}
	public static int memcmp(BytePtr dst, BytePtr src, int len, boolean ignoreCase) {
		return memcmp(dst.m_base, dst.m_ofs, src.m_base, src.m_ofs, len, ignoreCase);
	}
	public static int memcmp(byte[] dst, int dst_ofs, BytePtr src, int len, boolean ignoreCase) {
		return memcmp(dst, dst_ofs, src.m_base, src.m_ofs, len, ignoreCase);

	}
	public static int memcmp(byte[] dst, BytePtr src, int len, boolean ignoreCase) {
		return memcmp(dst, 0, src.m_base, src.m_ofs, len, ignoreCase);
	}
	public static int memcmp(byte[] dst, String src, int len, boolean ignoreCase) {
		return memcmp(dst, 0, src.getBytes(), len, ignoreCase);
	}
	public static int memcmp(byte[] dst, int dst_ofs, String src, int len, boolean ignoreCase) {
		return memcmp(dst, dst_ofs, src.getBytes(), len, ignoreCase);
	}
	public static int memcmp(byte[] dst, byte[] src, int len, boolean ignoreCase) {
		return memcmp(dst, 0, src, 0, len, ignoreCase);
	}
	public static int memcmp(byte[] dst, int dst_ofs, byte[] src, int len, boolean ignoreCase) {
		return memcmp(dst, dst_ofs, src, 0, len, ignoreCase);
	}
	/**
	 * With ignoreCase set, only ASCII 'A' to 'Z' are folded to lower case, by adding 0x20, before
	 * the signed comparison. So 'Q' (0x51) and 'q' (0x71) compare equal, while bytes outside that
	 * range, including multi-byte characters, stay as they are. With the flag clear, the plain
	 * comparison runs.
	 */
	public static int memcmp(byte[] dst, int dst_ofs, byte[] src, int src_ofs, int len, boolean ignoreCase) {

		if (ignoreCase) {

			if (src == dst) return memcmp(dst, dst_ofs, src_ofs, len, true);

			int ss, ds;
			int i;

			for (i = 0; i < len; i++) {
				ss = src[src_ofs++];
				ds = dst[dst_ofs++];
				// Folding changes the order against the punctuation that lies between 'Z' and 'a'.
				// For example, 'A' becomes 0x61 and now sorts above '[' (0x5B), though it sorts
				// below it when case counts.
				if (ss >= 'A' && ss <= 'Z') ss += 0x20;
				if (ds >= 'A' && ds <= 'Z') ds += 0x20;
				if (ss > ds) return -1;
				else if (ss < ds) return 1;
			}
		} else {
			return memcmp(dst, dst_ofs, src, src_ofs, len);
		}
		return 0;
	}
	/**
	 * Performs the same folding within one buffer, with dst at the second argument and src at the
	 * third.
	 */
	public static int memcmp(byte[] buffer, int dst, int src, int len, boolean ignoreCase) {

		if (ignoreCase) {

			int ss, ds;
			int i;

			for (i = 0; i < len; i++) {
				ss = buffer[src++];
				ds = buffer[dst++];
				if (ss >= 'A' && ss <= 'Z') ss += 0x20;
				if (ds >= 'A' && ds <= 'Z') ds += 0x20;
				if (ss > ds) return -1;
				else if (ss < ds) return 1;
			}
		} else {
			return memcmp(buffer, dst, src, len);
		}
		return 0;
	}

	/**
	 * String and BytePtr sources reach the general strncpy. Its src.length check lets a String's
	 * bytes, which have no terminator, end the copy.
	 */
	public static void strncpy(BytePtr dst, String src, int len) {
		strncpy(dst.m_base, dst.m_ofs, src.getBytes(), len);
	}
	public static void strncpy(BytePtr dst, byte[] src, int len) {
		strncpy(dst.m_base, dst.m_ofs, src, 0, len);
	}
	public static void strncpy(BytePtr dst, byte[] src, int src_ofs, int len) {
		strncpy(dst.m_base, dst.m_ofs, src, src_ofs, len);
	}
	public static void strncpy(BytePtr dst, BytePtr src, int len) {
		strncpy(dst.m_base, dst.m_ofs, src.m_base, src.m_ofs, len);
	}
	public static void strncpy(byte[] dst, int dst_ofs, BytePtr src, int len) {
		strncpy(dst, dst_ofs, src.m_base, src.m_ofs, len);

	}
	public static void strncpy(byte[] dst, BytePtr src, int len) {
		strncpy(dst, 0, src.m_base, src.m_ofs, len);
	}
	public static void strncpy(byte[] dst, String src, int len) {
		strncpy(dst, 0, src.getBytes(), len);
	}
	public static void strncpy(byte[] dst, int dst_ofs, String src, int len) {
		strncpy(dst, dst_ofs, src.getBytes(), len);
	}
	public static void strncpy(byte[] dst, byte[] src, int len) {
		strncpy(dst, 0, src, 0, len);
	}
	public static void strncpy(byte[] dst, int dst_ofs, byte[] src, int len) {
		strncpy(dst, dst_ofs, src, 0, len);
	}
	/**
	 * Copies at most len bytes from src, stopping early at a zero byte or at the end of src, and
	 * then always writes a zero after the copied bytes. So dst needs room for len + 1 bytes from
	 * dst_ofs; for example, len 8 with src "ABC" writes A, B, C, 0. Unlike C strncpy, the rest of
	 * dst is not zero-filled.
	 */
	public static void strncpy(byte[] dst, int dst_ofs, byte[] src, int src_ofs, int len) {

		if (src == dst) {
			strncpy(dst, dst_ofs, src_ofs, len);
		} else {
			int i = 0;
			// Checking src.length lets getBytes() output end the copy at its last byte even though
			// it carries no terminator.
			while ((i < len) && (src_ofs < src.length) && (src[src_ofs] != 0)) {
				dst[dst_ofs++] = src[src_ofs++];
				i++;
			}
			dst[dst_ofs] = 0;
		}
	}
	/**
	 * Copies a zero-terminated string to another offset in the same array, up to len bytes plus a
	 * terminator. When the offsets are equal nothing is written, not even a terminator.
	 */
	public static void strncpy(byte[] str, int dst, int src, int len) {

		// When moving to a lower offset, a forward byte loop reads each source byte before any
		// write can reach it, so overlap does no harm.
		if (src > dst) {

			int i = 0;

			// Reads stop only at len or at a zero byte; nothing checks the array end here.
			while ((i < len) && (str[src] != 0)) {
				str[dst++] = str[src++];
				i++;
			}
			str[dst] = 0;
		} else if (src < dst) {
			// 後ろへ重なる複写
			int copyLen = 0;
			while ((copyLen < len) && (str[src + copyLen] != 0)) copyLen++;
			// The length is measured first and the block moved with arraycopy. When the target
			// overlaps at a higher offset, a forward byte loop would overwrite source bytes before
			// reading them; for example, "AB" moved from 0 to 1 would copy A into slot 1 and then
			// read that A back instead of B.
			System.arraycopy(str, src, str, dst, copyLen);
			str[dst + copyLen] = 0;
		}
	}

	public static void strcpy(BytePtr dst, String src) {
		strcpy(dst.m_base, dst.m_ofs, src.getBytes());
	}
	public static void strcpy(BytePtr dst, byte[] src) {
		strcpy(dst.m_base, dst.m_ofs, src, 0);
	}
	public static void strcpy(BytePtr dst, byte[] src, int src_ofs) {
		strcpy(dst.m_base, dst.m_ofs, src, src_ofs);
	}
	public static void strcpy(BytePtr dst, BytePtr src) {
		strcpy(dst.m_base, dst.m_ofs, src.m_base, src.m_ofs);
	}
	public static void strcpy(byte[] dst, int dst_ofs, BytePtr src) {
		strcpy(dst, dst_ofs, src.m_base, src.m_ofs);
	}
	public static void strcpy(byte[] dst, BytePtr src) {
		strcpy(dst, 0, src.m_base, src.m_ofs);
	}
	public static void strcpy(byte[] dst, String src) {
		strcpy(dst, 0, src.getBytes());
	}
	public static void strcpy(byte[] dst, int dst_ofs, String src) {
		strcpy(dst, dst_ofs, src.getBytes());
	}
	public static void strcpy(byte[] dst, byte[] src) {
		strcpy(dst, 0, src, 0);
	}
	public static void strcpy(byte[] dst, int dst_ofs, byte[] src) {
		strcpy(dst, dst_ofs, src, 0);
	}
	/**
	 * Unbounded form of strncpy: it copies until a zero byte or the end of src and always
	 * terminates dst. So dst needs room for the string length plus one.
	 */
	public static void strcpy(byte[] dst, int dst_ofs, byte[] src, int src_ofs) {

		if (src != dst) {
			while (src_ofs < src.length && src[src_ofs] != 0) {
				dst[dst_ofs++] = src[src_ofs++];
			}
			dst[dst_ofs] = 0;
		} else {
			strcpy(src, dst_ofs, src_ofs);
		}
	}
	/**
	 * Handles overlap the same way as the single-buffer strncpy, but with no length limit. The
	 * source must hold a zero byte before the array ends, and equal offsets leave the array
	 * unchanged.
	 */
	public static void strcpy(byte[] str, int dst, int src) {

		if (src > dst) {
			while (str[src] != 0) {
				str[dst++] = str[src++];
			}
			str[dst] = 0;
		} else if (src < dst) {
			// 後ろへ重なる複写
			int len = 0;
			while (str[src + len] != 0) len++;
			System.arraycopy(str, src, str, dst, len);
			str[dst + len] = 0;
		}
	}

	/**
	 * A String operand is always the src side. The src side drives the comparison loop, so the
	 * src.length check covers its missing terminator.
	 */
	public static int strncmp(BytePtr dst, String src, int len) {
		return strncmp(dst.m_base, dst.m_ofs, src.getBytes(), len);
	}
	public static int strncmp(BytePtr dst, byte[] src, int len) {
		return strncmp(dst.m_base, dst.m_ofs, src, 0, len);
	}
	public static int strncmp(BytePtr dst, byte[] src, int src_ofs, int len) {
		return strncmp(dst.m_base, dst.m_ofs, src, src_ofs, len);
	}
	public static int strncmp(BytePtr dst, BytePtr src, int len) {
		return strncmp(dst.m_base, dst.m_ofs, src.m_base, src.m_ofs, len);
	}
	public static int strncmp(byte[] dst, int dst_ofs, BytePtr src, int len) {
		return strncmp(dst, dst_ofs, src.m_base, src.m_ofs, len);

	}
	public static int strncmp(byte[] dst, BytePtr src, int len) {
		return strncmp(dst, 0, src.m_base, src.m_ofs, len);
	}
	public static int strncmp(byte[] dst, String src, int len) {
		return strncmp(dst, 0, src.getBytes(), len);
	}
	public static int strncmp(byte[] dst, int dst_ofs, String src, int len) {
		return strncmp(dst, dst_ofs, src.getBytes(), len);
	}
	public static int strncmp(byte[] dst, byte[] src, int len) {
		return strncmp(dst, 0, src, 0, len);
	}
	public static int strncmp(byte[] dst, int dst_ofs, byte[] src, int len) {
		return strncmp(dst, dst_ofs, src, 0, len);
	}
	/**
	 * Compares zero-terminated strings over at most len bytes. The loop runs while src still has a
	 * nonzero byte and returns at the first signed difference. If dst ends first, its zero is
	 * below an ASCII src byte, which gives -1. For example, dst "ABC" against src "ABD" returns -1
	 * at the third byte, and dst "AB" against src "ABC" with len 3 also returns -1.
	 */
	public static int strncmp(byte[] dst, int dst_ofs, byte[] src, int src_ofs, int len) {

		if (src == dst) return strncmp(dst, dst_ofs, src_ofs, len);

		byte ss, ds;
		int i = 0;

		while ((i < len) && (src_ofs < src.length) && (src[src_ofs] != 0)) {
			ss = src[src_ofs++];
			ds = dst[dst_ofs++];
			if (ss > ds) return -1;
			else if (ss < ds) return 1;
			i++;
		}
		// Src has ended inside the limit, but dst still has a nonzero byte, so dst is the longer
		// string and compares greater; for example, dst "ABC" against src "AB" returns 1. If the
		// limit was reached first, the strings count as equal.
		if ((i < len) && (dst_ofs < dst.length) && (dst[dst_ofs] != 0)) return 1;
		return 0;
	}
	/**
	 * Applies the same rules within one array, with dst at the second argument and src at the
	 * third. The src side has no array-end check, so it needs a zero byte within len bytes or
	 * before the end.
	 */
	public static int strncmp(byte[] str, int dst, int src, int len) {

		byte ss, ds;
		int i = 0;

		while ((i < len) && (str[src] != 0)) {
			ss = str[src++];
			ds = str[dst++];
			if (ss > ds) return -1;
			else if (ss < ds) return 1;
			i++;
		}
		if ((i < len) && (dst < str.length) && (str[dst] != 0)) return 1;
		return 0;
	}

	/**
	 * In these overloads, ptr or buf is the dst side and the String or other array is the src
	 * side.
	 */
	public static int strncmp(BytePtr ptr, String str, int len, boolean ignoreCase) {
		return strncmp(ptr.m_base, ptr.m_ofs, str.getBytes(), len, ignoreCase);
	}
	public static int strncmp(BytePtr ptr, byte[] other, int len, boolean ignoreCase) {
		return strncmp(ptr.m_base, ptr.m_ofs, other, 0, len, ignoreCase);
	}
	public static int strncmp(BytePtr ptr, byte[] other, int otherOfs, int len, boolean ignoreCase) {
		return strncmp(ptr.m_base, ptr.m_ofs, other, otherOfs, len, ignoreCase);
	}
	public static int strncmp(BytePtr ptr, BytePtr other, int len, boolean ignoreCase) {
		return strncmp(ptr.m_base, ptr.m_ofs, other.m_base, other.m_ofs, len, ignoreCase);
	}
	public static int strncmp(byte[] buf, int ofs, BytePtr other, int len, boolean ignoreCase) {
		return strncmp(buf, ofs, other.m_base, other.m_ofs, len, ignoreCase);

	}
	public static int strncmp(byte[] buf, BytePtr other, int len, boolean ignoreCase) {
		return strncmp(buf, 0, other.m_base, other.m_ofs, len, ignoreCase);
	}
	public static int strncmp(byte[] buf, String other, int len, boolean ignoreCase) {
		return strncmp(buf, 0, other.getBytes(), len, ignoreCase);
	}
	public static int strncmp(byte[] buf, int ofs, String other, int len, boolean ignoreCase) {
		return strncmp(buf, ofs, other.getBytes(), len, ignoreCase);
	}
	public static int strncmp(byte[] buf, byte[] other, int len, boolean ignoreCase) {
		return strncmp(buf, 0, other, 0, len, ignoreCase);
	}
	public static int strncmp(byte[] buf, int ofs, byte[] other, int len, boolean ignoreCase) {
		return strncmp(buf, ofs, other, 0, len, ignoreCase);
	}
	/**
	 * Case-insensitive form of the bounded comparison. It uses the same loop and end rules and
	 * folds 'A' to 'Z' on both sides, so dst "readme" against src "README" with len 6 returns 0.
	 */
	public static int strncmp(byte[] buf, int ofs, byte[] other, int otherOfs, int len, boolean ignoreCase) {

		if (ignoreCase) {

			if (other == buf) return strncmp(other, ofs, otherOfs, len, true);

			int ss, ds;
			int i = 0;

			while ((i < len) && (otherOfs < other.length) && (other[otherOfs] != 0)) {
				ss = other[otherOfs++];
				ds = buf[ofs++];
				if (ss >= 'A' && ss <= 'Z') ss += 0x20;
				if (ds >= 'A' && ds <= 'Z') ds += 0x20;
				if (ss > ds) return -1;
				else if (ss < ds) return 1;
				i++;
			}
			if ((i < len) && (ofs < buf.length) && (buf[ofs] != 0)) return 1;
		} else {
			return strncmp(buf, ofs, other, otherOfs, len);
		}
		return 0;
	}
	public static int strncmp(byte[] str, int ofs1, int ofs2, int len, boolean ignoreCase) {

		if (ignoreCase) {

			int ss, ds;
			int i = 0;

			while ((i < len) && (str[ofs2] != 0)) {
				ss = str[ofs2++];
				ds = str[ofs1++];
				if (ss >= 'A' && ss <= 'Z') ss += 0x20;
				if (ds >= 'A' && ds <= 'Z') ds += 0x20;
				if (ss > ds) return -1;
				else if (ss < ds) return 1;
				i++;
			}
			if ((i < len) && (ofs1 < str.length) && (str[ofs1] != 0)) return 1;
		} else {
			return strncmp(str, ofs1, ofs2, len);
		}
		return 0;
	}
	/**
	 * Shorthands for strncmp with ignoreCase set to true. Each one reaches the same general method
	 * as the matching strncmp overload.
	 */
	public static int strncmpi(BytePtr ptr, String str, int len) {
		return strncmp(ptr.m_base, ptr.m_ofs, str.getBytes(), len, true);
	}
	public static int strncmpi(BytePtr ptr, byte[] other, int len) {
		return strncmp(ptr.m_base, ptr.m_ofs, other, 0, len, true);
	}
	public static int strncmpi(BytePtr ptr, byte[] other, int otherOfs, int len) {
		return strncmp(ptr.m_base, ptr.m_ofs, other, otherOfs, len, true);
	}
	public static int strncmpi(BytePtr ptr, BytePtr other, int len) {
		return strncmp(ptr.m_base, ptr.m_ofs, other.m_base, other.m_ofs, len, true);
	}
	public static int strncmpi(byte[] buf, int ofs, BytePtr other, int len) {
		return strncmp(buf, ofs, other.m_base, other.m_ofs, len, true);

	}
	public static int strncmpi(byte[] buf, BytePtr other, int len) {
		return strncmp(buf, 0, other.m_base, other.m_ofs, len, true);
	}
	public static int strncmpi(byte[] buf, String other, int len) {
		return strncmp(buf, other.getBytes(), len, true);
	}
	public static int strncmpi(byte[] buf, int ofs, String other, int len) {
		return strncmp(buf, ofs, other.getBytes(), len, true);
	}
	public static int strncmpi(byte[] buf, byte[] other, int len) {
		return strncmp(buf, other, len, true);
	}
	public static int strncmpi(byte[] buf, int ofs, byte[] other, int len) {
		return strncmp(buf, ofs, other, len, true);
	}
	public static int strncmpi(byte[] buf, int ofs, byte[] other, int otherOfs, int len) {
		return strncmp(buf, ofs, other, otherOfs, len, true);
	}
	public static int strncmpi(byte[] buf, int ofs1, int ofs2, int len) {
		return strncmp(buf, ofs1, ofs2, len, true);
	}

	public static int strcmp(BytePtr ptr, String str) {
		return strcmp(ptr.m_base, ptr.m_ofs, str.getBytes());
	}
	public static int strcmp(BytePtr ptr, byte[] other) {
		return strcmp(ptr.m_base, ptr.m_ofs, other, 0);
	}
	public static int strcmp(BytePtr ptr, byte[] other, int otherOfs) {
		return strcmp(ptr.m_base, ptr.m_ofs, other, otherOfs);
	}
	public static int strcmp(BytePtr ptr, BytePtr other) {
		return strcmp(ptr.m_base, ptr.m_ofs, other.m_base, other.m_ofs);
	}
	public static int strcmp(byte[] buf, int ofs, BytePtr other) {
		return strcmp(buf, ofs, other.m_base, other.m_ofs);

	}
	public static int strcmp(byte[] buf, BytePtr other) {
		return strcmp(buf, 0, other.m_base, other.m_ofs);
	}
	public static int strcmp(byte[] buf, String other) {
		return strcmp(buf, 0, other.getBytes());
	}
	public static int strcmp(byte[] buf, int ofs, String other) {
		return strcmp(buf, ofs, other.getBytes());
	}
	public static int strcmp(byte[] buf, byte[] other) {
		return strcmp(buf, 0, other, 0);
	}
	public static int strcmp(byte[] buf, int ofs, byte[] other) {
		return strcmp(buf, ofs, other, 0);
	}
	/**
	 * Unbounded comparison that runs until src's zero byte or array end. It returns -1 or 1 at the
	 * first difference, then 1 if dst has more bytes past that point, else 0. A dst that ends
	 * exactly at its array end counts as terminated; for example, dst "AB".getBytes() against src
	 * "AB" plus a zero returns 0.
	 */
	public static int strcmp(byte[] buf, int ofs, byte[] other, int otherOfs) {

		if (other == buf) return strcmp(other, ofs, otherOfs);

		byte ss, ds;

		while (otherOfs < other.length && other[otherOfs] != 0) {
			ss = other[otherOfs++];
			ds = buf[ofs++];
			if (ss > ds) return -1;
			else if (ss < ds) return 1;
		}
		if (ofs < buf.length && buf[ofs] != 0) return 1;
		return 0;
	}
	/**
	 * Single-buffer form with ofs1 as the dst side. The src side is read with no end check, so it
	 * must hold a zero byte.
	 */
	public static int strcmp(byte[] buf, int ofs1, int ofs2) {

		byte ss, ds;

		while (buf[ofs2] != 0) {
			ss = buf[ofs2++];
			ds = buf[ofs1++];
			if (ss > ds) return -1;
			else if (ss < ds) return 1;
		}
		if (ofs1 < buf.length && buf[ofs1] != 0) return 1;
		return 0;
	}

	public static int strcmp(BytePtr ptr, String str, boolean ignoreCase) {
		return strcmp(ptr.m_base, ptr.m_ofs, str.getBytes(), ignoreCase);
	}
	public static int strcmp(BytePtr ptr, byte[] other, boolean ignoreCase) {
		return strcmp(ptr.m_base, ptr.m_ofs, other, 0, ignoreCase);
	}
	public static int strcmp(BytePtr ptr, byte[] other, int otherOfs, boolean ignoreCase) {
		return strcmp(ptr.m_base, ptr.m_ofs, other, otherOfs, ignoreCase);
	}
	public static int strcmp(BytePtr ptr, BytePtr other, boolean ignoreCase) {
		return strcmp(ptr.m_base, ptr.m_ofs, other.m_base, other.m_ofs, ignoreCase);
	}
	public static int strcmp(byte[] buf, int ofs, BytePtr other, boolean ignoreCase) {
		return strcmp(buf, ofs, other.m_base, other.m_ofs, ignoreCase);

	}
	public static int strcmp(byte[] buf, BytePtr other, boolean ignoreCase) {
		return strcmp(buf, 0, other.m_base, other.m_ofs, ignoreCase);
	}
	public static int strcmp(byte[] buf, String other, boolean ignoreCase) {
		return strcmp(buf, 0, other.getBytes(), ignoreCase);
	}
	public static int strcmp(byte[] buf, int ofs, String other, boolean ignoreCase) {
		return strcmp(buf, ofs, other.getBytes(), ignoreCase);
	}
	public static int strcmp(byte[] buf, byte[] other, boolean ignoreCase) {
		return strcmp(buf, 0, other, 0, ignoreCase);
	}
	public static int strcmp(byte[] buf, int ofs, byte[] other, boolean ignoreCase) {
		return strcmp(buf, ofs, other, 0, ignoreCase);
	}
	/**
	 * Works like the case-sensitive strcmp but folds ASCII letters to lower case on both sides
	 * first; for example, dst "Abc" against src "aBC" returns 0.
	 */
	public static int strcmp(byte[] buf, int ofs, byte[] other, int otherOfs, boolean ignoreCase) {

		if (ignoreCase) {

			if (other == buf) return strcmp(other, ofs, otherOfs, true);

			int ss, ds;

			while (otherOfs < other.length && other[otherOfs] != 0) {
				ss = other[otherOfs++];
				ds = buf[ofs++];
				if (ss >= 'A' && ss <= 'Z') ss += 0x20;
				if (ds >= 'A' && ds <= 'Z') ds += 0x20;
				if (ss > ds) return -1;
				else if (ss < ds) return 1;
			}
			if (ofs < buf.length && buf[ofs] != 0) return 1;
		} else {
			return strcmp(buf, ofs, other, otherOfs);
		}
		return 0;
	}
	/**
	 * Single-buffer case-insensitive form, with ofs1 as the dst side and ofs2 as the src side.
	 */
	public static int strcmp(byte[] buf, int ofs1, int ofs2, boolean ignoreCase) {

		if (ignoreCase) {

			int ss, ds;

			while (buf[ofs2] != 0) {
				ss = buf[ofs2++];
				ds = buf[ofs1++];
				if (ss >= 'A' && ss <= 'Z') ss += 0x20;
				if (ds >= 'A' && ds <= 'Z') ds += 0x20;
				if (ss > ds) return -1;
				else if (ss < ds) return 1;
			}
			if (ofs1 < buf.length && buf[ofs1] != 0) return 1;
		} else {
			return strcmp(buf, ofs1, ofs2);
		}
		return 0;
	}
	/**
	 * Shorthands for strcmp with ignoreCase set to true.
	 */
	public static int strcmpi(BytePtr ptr, String str) {
		return strcmp(ptr.m_base, ptr.m_ofs, str.getBytes(), true);
	}
	public static int strcmpi(BytePtr ptr, byte[] other) {
		return strcmp(ptr.m_base, ptr.m_ofs, other, 0, true);
	}
	public static int strcmpi(BytePtr ptr, byte[] other, int otherOfs) {
		return strcmp(ptr.m_base, ptr.m_ofs, other, otherOfs, true);
	}
	public static int strcmpi(BytePtr ptr, BytePtr other) {
		return strcmp(ptr.m_base, ptr.m_ofs, other.m_base, other.m_ofs, true);
	}
	public static int strcmpi(byte[] buf, int ofs, BytePtr other) {
		return strcmp(buf, ofs, other.m_base, other.m_ofs, true);

	}
	public static int strcmpi(byte[] buf, BytePtr other) {
		return strcmp(buf, 0, other.m_base, other.m_ofs, true);
	}
	public static int strcmpi(byte[] buf, String other) {
		return strcmp(buf, other.getBytes(), true);
	}
	public static int strcmpi(byte[] buf, int ofs, String other) {
		return strcmp(buf, ofs, other.getBytes(), true);
	}
	public static int strcmpi(byte[] buf, byte[] other) {
		return strcmp(buf, other, true);
	}
	public static int strcmpi(byte[] buf, int ofs, byte[] other) {
		return strcmp(buf, ofs, other, true);
	}
	public static int strcmpi(byte[] buf, int ofs, byte[] other, int otherOfs) {
		return strcmp(buf, ofs, other, otherOfs, true);
	}
	public static int strcmpi(byte[] buf, int ofs1, int ofs2) {
		return strcmp(buf, ofs1, ofs2, true);
	}
}

/*
 * Every multi-byte field puts its lowest byte first. The reading methods look only at the leading
 * bytes they need, so longer arrays are accepted and their extra bytes are ignored.
 */
package weltarex.ServiceProtocal;

import java.io.UnsupportedEncodingException;

/**
 * Conversions between numbers or strings and the little-endian byte fields of the service
 * protocol.
 */
public class ByteConvert {

	/**
	 * The low 32 bits of the value as 4 bytes, lowest byte first.
	 */
	public static byte[] uintToBytes(long n) {
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++) {
			// Each cast keeps only bits 8*i to 8*i+7 of the shifted long, so bits above 32 are
			// dropped.
			b[i] = (byte) (n >> (8 * i));
		}
		return b;
	}

	/**
	 * The first 4 bytes as an unsigned 32-bit value.
	 */
	public static long bytesToUint(byte[] b) {
		return bytesToInt(b) & 0xFFFFFFFFL;
	}

	public static byte[] ushortToBytes(int n) {
		return new byte[] { (byte) n, (byte) (n >> 8) };
	}

	public static int bytesToUshort(byte[] b) {
		// Masking with 0xFF stops sign extension, so {0xCD, 0xAB} gives 0xABCD rather than a
		// negative number.
		return (b[0] & 0xFF) | ((b[1] & 0xFF) << 8);
	}

	/**
	 * Up to the first 4 bytes as an int: 4 bytes give a signed value, shorter arrays (a 1-byte
	 * length field, say) an unsigned one.
	 */
	public static int bytesToInt(byte[] b) {
		int n = 0;
		for (int i = 0; i < b.length && i < 4; i++) {
			n |= (b[i] & 0xFF) << (8 * i);
		}
		return n;
	}

	public static short bytesToShort(byte[] b) {
		// Reads the unsigned value and then narrows it: {-2, -1, 7} gives 0xFFFE, which becomes
		// -2, and the third byte is ignored.
		return (short) bytesToUshort(b);
	}

	/**
	 * The bytes decoded with the given charset; null gives "".
	 */
	public static String byteToString(byte[] b, String charset) {
		if (b == null) {
			return "";
		}
		try {
			return new String(b, charset);
		} catch (UnsupportedEncodingException e) {
			return new String(b);
		}
	}

	/**
	 * Copies the string's bytes into dest from offset on, at most len bytes.
	 */
	public static void StringTOByte(String s, byte[] dest, int offset, int len) {
		byte[] b = s.getBytes();
		System.arraycopy(b, 0, dest, offset, Math.min(len, b.length));
	}
}

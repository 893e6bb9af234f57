/*
 * Byte helpers for the panel protocol: splitting and joining 16-bit values, and converting between
 * bytes and upper-case hex.
 */
package torlelor.viawebstudio.util;

public final class ByteUtil {

	private static final char[] HEXA = "0123456789ABCDEF".toCharArray();

	private ByteUtil() {
	}

	// big-endian, sem sinal
	public static int getInt(byte msb, byte lsb) {
		return ((msb & 0xFF) << 8) | (lsb & 0xFF);
	}

	/**
	 * Keeps bits 8 to 15 only; e.g. 0x1234 gives 0x12 and getLSB gives 0x34, and getInt(0x12,
	 * 0x34) gives 0x1234 again, while values above 0xFFFF lose their high bits.
	 */
	public static byte getMSB(int valor) {
		return (byte) (valor >> 8);
	}

	public static byte getLSB(int valor) {
		return (byte) valor;
	}

	public static String toHexString(byte b) {
		// The 0x0F masks undo sign extension, so (byte) 0xAB gives "AB" rather than a negative
		// index.
		return new String(new char[] { HEXA[(b >> 4) & 0x0F], HEXA[b & 0x0F] });
	}

	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(HEXA[(b >> 4) & 0x0F]).append(HEXA[b & 0x0F]);
		}
		return sb.toString();
	}

	// null quando vazio ou invalido
	public static byte[] fromHexString(String hexa) {
		// An odd length is refused whole rather than dropping the last digit; e.g. "ABC" gives
		// null and "0a" gives {0x0A}.
		if (hexa == null || hexa.isEmpty() || (hexa.length() % 2) != 0) {
			return null;
		}
		byte[] bytes = new byte[hexa.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int hi = Character.digit(hexa.charAt(2 * i), 16);
			int lo = Character.digit(hexa.charAt(2 * i + 1), 16);
			// Character.digit returns -1 for any character that is not a hex digit.
			if (hi < 0 || lo < 0) {
				return null;
			}
			bytes[i] = (byte) ((hi << 4) | lo);
		}
		return bytes;
	}
}

/*
 * Static helpers for a byte-level protocol: converting integers to and from big- and little-endian
 * byte arrays, rendering bytes as uppercase hex text and parsing it back, computing an 8-bit and a
 * two-byte checksum, turning clock time into a capped seconds count from a fixed base, and writing
 * logs or binary data to disk. The class keeps no mutable state, since both fields are final
 * constants. Several fixed-width readers route through LEBytesToLong or BEBytesToInt, which return
 * 0 on a wrong array length. That 0 cannot be told apart from a real zero value.
 */
package torletro;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class Util {
	/**
	 * Base subtracted from Unix epoch seconds by getVidexTime and secondsUTCFromUTCGC, so their
	 * results count seconds from this point rather than from the epoch.
	 */
	public static final int beginTimeSecs = 820454400;
	static final int VIDEX_MAX_DATE_UTC = 2147385600;

	/**
	 * Appends one line to a file in the working directory, opening and closing it on every call;
	 * an IOException is printed to stderr and never reaches the caller.
	 */
	public static void Log(String stringRet) {
		String fileName = "USBKEYEVENTDEBUG.txt";
		try (FileWriter fw = new FileWriter(fileName, true)) {
			fw.write(stringRet + "\n");
		} catch (IOException ioe) {
			System.err.println("IOException: " + ioe.getMessage());
		}
	}

	/**
	 * Each byte is masked to 0..255 and zero-padded to two uppercase digits, so {0x0A, 0xFF} gives
	 * "0AFF"; an empty array gives "".
	 */
	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			String temp = Integer.toHexString(b & 0xFF).toUpperCase(Locale.US);
			if (temp.length() == 1) {
				temp = "0" + temp;
			}
			sb.append(temp);
		}
		return sb.toString();
	}

	/**
	 * Prints sixteen bytes per line, each followed by a space.
	 */
	public static void printHexBytes(byte[] b) { // extra debug method
		int l = b.length;
		if (l == 0) {
			System.out.println("no bytes to print!");
			return;
		}
		for (int k = 0; k < l; k++) {
			if (k % 16 == 0 && k != 0) {
				System.out.print("\n");
			}
			printHexByte(b[k]);
			System.out.print(" ");
		}
		System.out.print("\n");
	}

	public static void printHexByte(byte b) { // debug method
		String s = Integer.toHexString(b & 0xFF).toUpperCase();
		if (s.length() == 1) {
			s = "0" + s;
		}
		System.out.print(s);
	}

	/**
	 * Only the low 32 bits of the long are kept, so 0x12345678 gives "K12345678".
	 */
	public static String makeKeyIDFromLong(long keyIDLong) {
		// just the last four bytes of the keyID long
		byte[] temp = Util.longToFourBEBytes(keyIDLong);
		return makeStringID("K", temp);
	}

	/**
	 * Uses exactly kid[0..3], each as two uppercase hex digits after the prefix; a shorter array
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static String makeStringID(String productID, byte[] kid) {
		String ID = productID;
		String first = Integer.toHexString(kid[0] & 0xff).toUpperCase();
		if (first.length() == 1) {
			first = "0" + first;
		}
		String second = Integer.toHexString(kid[1] & 0xff).toUpperCase();
		if (second.length() == 1) {
			second = "0" + second;
		}
		String third = Integer.toHexString(kid[2] & 0xff).toUpperCase();
		if (third.length() == 1) {
			third = "0" + third;
		}
		String fourth = Integer.toHexString(kid[3] & 0xff).toUpperCase();
		if (fourth.length() == 1) {
			fourth = "0" + fourth;
		}
		ID += first + second + third + fourth;
		return ID;
	}

	/**
	 * Keeps only the low 16 bits, so 0x12345 gives {0x23, 0x45}.
	 */
	public static byte[] intToTwoBEBytes(int i) {
		byte b1 = (byte) ((i >> 8) & 0xff);
		byte b2 = (byte) (i & 0xff);
		return new byte[] { b1, b2 };
	}

	public static byte[] longToEightBEBytes(long i) {
		byte[] byteArray = { 0, 0, 0, 0, 0, 0, 0, 0 };
		ByteBuffer bbuf = ByteBuffer.allocate(8);
		bbuf.order(ByteOrder.BIG_ENDIAN);
		bbuf.putLong(i);

		int j = 0;

		for (int k = 0; k < 8; k++) {
			byteArray[j++] = bbuf.get(k);
		}

		return byteArray;
	}

	/**
	 * Writes the long big-endian into eight bytes and copies bytes 4 to 7, which are the low 32
	 * bits; 0x100000002 gives {0, 0, 0, 2}.
	 */
	public static byte[] longToFourBEBytes(long i) {
		byte[] byteArray = { 0, 0, 0, 0 };
		ByteBuffer bbuf = ByteBuffer.allocate(8);
		bbuf.order(ByteOrder.BIG_ENDIAN);
		bbuf.putLong(i);

		int j = 0;

		for (int k = 4; k < 8; k++) {
			byteArray[j++] = bbuf.get(k);
		}

		return byteArray;
	}

	/**
	 * Reverses the four bytes into the low half of a little-endian long with a zero upper half, so
	 * the result is the unsigned big-endian value: {0x00, 0x00, 0x01, 0x02} gives 258.
	 */
	public static long fourBEBytesToLong(byte[] b) { // assume 4 byte arrays
		byte[] bb = new byte[8];
		bb[0] = b[3];
		bb[1] = b[2];
		bb[2] = b[1];
		bb[3] = b[0];
		bb[4] = 0;
		bb[5] = 0;
		bb[6] = 0;
		bb[7] = 0;
		return Util.LEBytesToLong(bb);
	}

	public static long LEBytesToLong(byte[] b) {
		if (b.length != 8) {
			return 0;
		}
		ByteBuffer bbuf = ByteBuffer.wrap(b);
		bbuf.order(ByteOrder.LITTLE_ENDIAN);
		return bbuf.getLong();
	}

	public static short BEBytesToShort(byte[] b) {
		if (b.length != 2) {
			return 0;
		}
		ByteBuffer bbuf = ByteBuffer.wrap(b);
		bbuf.order(ByteOrder.BIG_ENDIAN);
		return bbuf.getShort();
	}

	/**
	 * The bytes fill the low two slots of a little-endian int with zeros above, so the result is
	 * b1 + 256 * (b2 & 0xFF), always non-negative.
	 */
	public static int LEBytesToInt(byte b1, byte b2) {
		// should only be [0, x]
		byte[] leBytes = new byte[4];
		leBytes[0] = b1;
		leBytes[1] = b2;
		ByteBuffer bbuf = ByteBuffer.wrap(leBytes);
		bbuf.order(ByteOrder.LITTLE_ENDIAN);
		return bbuf.getInt();
	}

	public static int twoBEBytesToInt(byte[] b) { // assume 2 byte arrays
		byte[] bb = new byte[4];
		bb[0] = 0;
		bb[1] = 0;
		bb[2] = b[0];
		bb[3] = b[1];
		return Util.BEBytesToInt(bb);
	}

	/**
	 * Swaps the pair into the low half of a big-endian int, so {0x34, 0x12} gives 0x1234 = 4660.
	 */
	public static int twoLEBytesToInt(byte[] b) { // assume 2 byte arrays
		byte[] bb = new byte[4];
		bb[0] = 0;
		bb[1] = 0;
		bb[2] = b[1];
		bb[3] = b[0];
		return Util.BEBytesToInt(bb);
	}

	public static int BEBytesToInt(byte[] b) {
		if (b.length != 4) {
			return 0;
		}
		ByteBuffer bbuf = ByteBuffer.wrap(b);
		bbuf.order(ByteOrder.BIG_ENDIAN);
		return bbuf.getInt();
	}

	/**
	 * Concatenates the user.name system property with a fixed suffix, so the result differs per OS
	 * account.
	 */
	public static String getKey() {
		String temp = System.getProperty("user.name");
		temp += "Z4NeedlePoint";
		return temp;
	}

	public static long fourLEBytesToLong(byte[] b) {
		byte[] bb = new byte[8];
		bb[0] = b[0];
		bb[1] = b[1];
		bb[2] = b[2];
		bb[3] = b[3];
		bb[4] = 0;
		bb[5] = 0;
		bb[6] = 0;
		bb[7] = 0;
		return Util.LEBytesToLong(bb);
	}

	/**
	 * Epoch seconds minus beginTimeSecs, clamped above at VIDEX_MAX_DATE_UTC so the cast to int
	 * cannot overflow; times before the base come out negative.
	 */
	public static int getVidexTime() {
		GregorianCalendar now = new GregorianCalendar();

		long tempSecs = now.getTimeInMillis() / 1000;
		long videxSecs = tempSecs - beginTimeSecs;

		if (videxSecs > VIDEX_MAX_DATE_UTC) {
			return VIDEX_MAX_DATE_UTC;
		}
		return (int) videxSecs;
	}

	/**
	 * Switches the time zone on the caller's own calendar object, so the caller sees that change
	 * after the call.
	 */
	public static int secondsUTCFromUTCGC(GregorianCalendar calendar) {
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		long tempsecs = calendar.getTimeInMillis() / 1000;
		long videxsecs = tempsecs - beginTimeSecs;
		if (videxsecs > VIDEX_MAX_DATE_UTC) {
			return VIDEX_MAX_DATE_UTC;
		}
		return (int) videxsecs;
	}

	/**
	 * 0 maps to 0, codes 1 to 48 to negative multiples of 15, and codes from 49 upward count down
	 * from 96: for example, 4 gives -60 and 92 gives 60.
	 */
	public static int decodeOffset(int undecodedSecs) {
		if (undecodedSecs == 0) {
			return 0;
		}

		int decodedSecs;
		if (undecodedSecs < 49) {
			decodedSecs = (short) -(15 * undecodedSecs);
		} else {
			decodedSecs = (short) (15 * (96 - undecodedSecs));
		}

		return decodedSecs;
	}

	/**
	 * Returns the SHA-1 digest of the ASCII-encoded buffer, or null when the runtime has no SHA-1
	 * provider.
	 */
	public static byte[] stringPinToBytes(String p) {
		Charset c = Charset.forName("ASCII");
		ByteBuffer buff = c.encode(p);
		try {
			MessageDigest m = MessageDigest.getInstance("SHA-1");
			return m.digest(buff.array());
		} catch (NoSuchAlgorithmException ex) {
			return null;
		}
	}

	/**
	 * Maps one hex digit in either case to 0..15; any other character comes back as its own char
	 * code.
	 */
	private static int mkBin(char ch) {
		if (ch == '0') {
			ch = 0;
		}
		if (ch == '1') {
			ch = 1;
		}
		if (ch == '2') {
			ch = 2;
		}
		if (ch == '3') {
			ch = 3;
		}
		if (ch == '4') {
			ch = 4;
		}
		if (ch == '5') {
			ch = 5;
		}
		if (ch == '6') {
			ch = 6;
		}
		if (ch == '7') {
			ch = 7;
		}
		if (ch == '8') {
			ch = 8;
		}
		if (ch == '9') {
			ch = 9;
		}
		if (ch == 'A' || ch == 'a') {
			ch = 10;
		}
		if (ch == 'B' || ch == 'b') {
			ch = 11;
		}
		if (ch == 'C' || ch == 'c') {
			ch = 12;
		}
		if (ch == 'D' || ch == 'd') {
			ch = 13;
		}
		if (ch == 'E' || ch == 'e') {
			ch = 14;
		}
		if (ch == 'F' || ch == 'f') {
			ch = 15;
		}
		return ch;
	}

	/**
	 * Output is twice the input length, two uppercase ASCII digits per byte, so {0xA5} gives the
	 * bytes 'A', '5'.
	 */
	public static byte[] binaryToHexAscii(byte[] b) {
		int i = 0; //target location
		int count = b.length;
		int targetLength = count * 2;
		byte[] retVal = new byte[targetLength];
		for (int k = 0; k < count; k++) {
			String s = Integer.toHexString(b[k] & 0xff).toUpperCase();
			if (s.length() == 1) {
				s = "0" + s;
			}
			retVal[i++] = (byte) s.charAt(0);
			retVal[i++] = (byte) s.charAt(1);
		}
		return retVal;
	}

	/**
	 * Pairs characters as high nibble then low nibble, so "1F" gives 0x1F; input must have even
	 * length, because an odd length makes b[k + 1] run past the end.
	 */
	public static byte[] hexAsciiToBinary(byte[] b) {
		int i = 0; //target location
		int count = b.length;
		int targetLength = count / 2;
		byte[] retVal = new byte[targetLength];
		for (int k = 0; k < count; k += 2) {
			char first = (char) b[k];
			char second = (char) b[k + 1];
			retVal[i++] = (byte) ((Util.mkBin(first) << 4) + Util.mkBin(second));
		}
		return retVal;
	}

	/**
	 * Returns the byte as unsigned, so (byte) 0xFF gives 255.
	 */
	public static short ByteToShort(byte b) {
		return Util.getUnsignedByte(b);
	}

	public static short getUnsignedByte(byte b) {
		return (short) (b & 0xFF);
	}

	/**
	 * Widens without sign extension, so (short) -1 gives 65535.
	 */
	public static int getUnsignedShort(short s) {
		return s & 0xFFFF;
	}

	/**
	 * Returns a new array of length + 2 holding the first length bytes of b followed by the one's
	 * complement of the two register bytes item0 and item1, which both start at 0xFF.
	 */
	public static byte[] makeCRC16(byte[] b, int length) {
		byte[] newFileBytes = new byte[length + 2];
		byte item0 = (byte) 0xff, item1 = (byte) 0xff, temp;
		int k;
		for (k = 0; k < length; k++) {
			temp = newFileBytes[k] = b[k];
			// Per-byte register update: the input byte is XORed into the old item0, the pair
			// shifts, then item1 and item0 are mixed with shifts of 4, 4, 3 and 5 bits; the two
			// branches in each step yield the same low eight bits.
			temp = (byte) (temp ^ item0);
			item0 = item1;
			item1 = temp;
			if (item1 < 0) {
				temp = (byte) (item1 + 256);
				temp = (byte) (temp << 4);
				item1 = (byte) (item1 ^ temp);
			} else {
				temp = (byte) (item1 << 4);
				item1 = (byte) (item1 ^ temp);
			}
			if (item1 < 0) {
				temp = (byte) (item1 + 256);
				temp = (byte) ((temp & 0xff) >>> 4);
				item0 = (byte) (item0 ^ temp);
			} else {
				temp = (byte) (item1 >>> 4);
				item0 = (byte) (item0 ^ temp);
			}
			if (item1 < 0) {
				temp = (byte) (item1 + 256);
				temp = (byte) (temp << 3);
				item0 = (byte) (item0 ^ temp);
			} else {
				temp = (byte) (item1 << 3);
				item0 = (byte) (item0 ^ temp);
			}
			if (item1 < 0) {
				temp = (byte) (item1 + 256);
				temp = (byte) ((temp & 0xff) >>> 5);
				item1 = (byte) (item1 ^ temp);
			} else {
				temp = (byte) (item1 >>> 5);
				item1 = (byte) (item1 ^ temp);
			}
		}
		// k equals length after the loop, so the two check bytes go into the last two slots.
		newFileBytes[k++] = (byte) ~(item0);
		newFileBytes[k++] = (byte) ~(item1);
		return newFileBytes;
	}

	/**
	 * Shifts right one bit at a time for each of the eight low bits, XORing in 0x8c whenever the
	 * low bit of data XOR crc is 1; crc never leaves 0..0xFF, and count larger than the array
	 * gives 0.
	 */
	public static byte CRC8(byte[] b, int count) {
		short crc = 0;
		if (count > b.length) {
			return (byte) 0;
		}
		for (int i = 0; i < count; i++) {
			short byte2 = b[i];
			for (int j = 0; j < 8; j++) {
				short f = (short) (1 & (byte2 ^ crc));
				crc = (short) (crc >> 1);
				byte2 = (short) (byte2 >> 1);
				if (f != 0) {
					crc = (short) (crc ^ 0x8c);	// POLY = 0x8c
				}
			}
		}
		return (byte) crc;
	}

	/**
	 * Runs the same register update as makeCRC16 over the first length bytes and accepts only when
	 * the final pair equals 0xB8, 0xF0.
	 */
	public static boolean checkIrDaCRC16(byte[] b, int length) { // iri check
		byte item0 = (byte) 0xff, item1 = (byte) 0xff, temp;
		for (int k = 0; k < length; k++) {
			temp = b[k];
			temp = (byte) (temp ^ item0);
			item0 = item1;
			item1 = temp;
			if (item1 < 0) {
				temp = (byte) (item1 + 256);
				temp = (byte) (temp << 4);
				item1 = (byte) (item1 ^ temp);
			} else {
				temp = (byte) (item1 << 4);
				item1 = (byte) (item1 ^ temp);
			}
			if (item1 < 0) {
				temp = (byte) (item1 + 256);
				temp = (byte) ((temp & 0xff) >>> 4);
				item0 = (byte) (item0 ^ temp);
			} else {
				temp = (byte) (item1 >>> 4);
				item0 = (byte) (item0 ^ temp);
			}
			if (item1 < 0) {
				temp = (byte) (item1 + 256);
				temp = (byte) (temp << 3);
				item0 = (byte) (item0 ^ temp);
			} else {
				temp = (byte) (item1 << 3);
				item0 = (byte) (item0 ^ temp);
			}
			if (item1 < 0) {
				temp = (byte) (item1 + 256);
				temp = (byte) ((temp & 0xff) >>> 5);
				item1 = (byte) (item1 ^ temp);
			} else {
				temp = (byte) (item1 >>> 5);
				item1 = (byte) (item1 ^ temp);
			}
		}
		if ((item0 == (byte) 0xb8) && (item1 == (byte) 0xf0)) {
			return true;
		}
		return false;
	}

	/**
	 * Creates or overwrites the file; any failure while writing is printed to stdout rather than
	 * thrown, and the stream is closed in finally when it was opened.
	 */
	public static void writeBinaryFileToDisk(File fileName, byte[] b) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName);
			fos.write(b);
		} catch (Exception e) {
			System.out.println("error while writing file to disk: " + e.toString());
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException ioe) {
				System.out.println("error while closing config file: " + ioe.toString());
			}
		}
	}
}

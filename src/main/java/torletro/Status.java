/*
 * Maps numeric key status codes to readable messages and marks some of them as bad. isStatusBad
 * does a linear scan of a fixed code table, while getStatus switches over the named constants at
 * the end of the class. The two methods are independent and share only the numbering.
 */
package torletro;

class Status {

	/**
	 * Holds exactly the values of KFWRONGKEYID through KFWRONGKEYCMD (0x43 to 0x4E).
	 * KFDISCONNECTED, KFENCODERRESET and KFFILENOTREADY (64 to 66) fall outside the table, so they
	 * do not count as bad.
	 */
	private static int[] badStatusTypes = { 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78 };

	public static boolean isStatusBad(int status) {

		// Scans all twelve entries in order. For example, 70 matches at index 3 and returns true,
		// while 66 matches no entry and reaches false.
		for (int k = 0; k < badStatusTypes.length; k++)
			if (badStatusTypes[k] == status)
				return true;
		return false;
	}

	public static String getStatus(int status) {
		// Stays null for any code without a case, such as 3 or 0x79, so callers must handle a null
		// result.
		String output = null;
		switch (status) {
			// KEYSTATUSDATA has the same value 0 as NOERROR, so it cannot have its own case; a
			// status of 0 always reads as a status file.
			case NOERROR:
				output = "Status file.";
				break;
			case KEYEVENTDOWNLOAD:
				output = "Event download file.";
				break;
			case KEYMEMORYDUMP:
				output = "Memory dump.file.";
				break;
			case KEYLOCKLIST:
				output = "Lock list file.";
				break;
			case KEYDIRECTACCESS:
				output = "Direct access file.";
				break;
			case KFDISCONNECTED:
				output = "Disconnected - no key present.";
				break;
			case KFENCODERRESET:
				output = "Encoder reset";
				break;
			case KFFILENOTREADY:
				output = "File not ready - still downloading.";
				break;
			case KFWRONGKEYID:
				output = "Config sent the wrong key id.";
				break;
			case KFWRONGKEYPW:
				output = "Config file sent the wrong key password.";
				break;
			case KFILEDISABLED:
				output = "File is disabled.";
				break;
			case KFBADFILEID:
				output = "Config file has bad file id.";
				break;
			case KFOLDERFILE:
				output = "Config file sent is older file.";
				break;
			case KFFILETOOLARGE:
				output = "Config file sent is too large";
				break;
			case KFBADFILE:
				output = "Config sent bad file.";
				break;
			case KFTOOMANYFILES:
				output = "Key already has too many files";
				break;
			case KFWRITEFAILED:
				output = "Config file failed to write to key.";
				break;
			case KFNOENCRYPTDACC:
				output = "No encrypted download access.";
				break;
			case KFNODIRACCCMD:
				output = "There is no direct access command.";
				break;
			case KFWRONGKEYCMD:
				output = "Config file contains wrong key command.";
				break;
			case KEYCLOCKSTOP:
				output = "Clock stopped.";
				break;
		}

		return output;
	}
	/**
	 * These are compile-time constants, which is why the switch above can use them as case labels
	 * even though they are declared later. Codes 0 to 7 name file kinds, 0x40 to 0x4E share the KF
	 * prefix, and 0x80 is clock stop.
	 */
	public static final int NOERROR = 0x00; // 0
	public static final int KEYSTATUSDATA = 0x00; // 0
	public static final int KEYEVENTDOWNLOAD = 0x01; // 1
	public static final int KEYMEMORYDUMP = 0x02; // 2
	public static final int KEYLOCKLIST = 0x04; // 4
	public static final int KEYCLOCKSTOP = 0x80; // 128
	public static final int KEYDIRECTACCESS = 0x07; // 7
	public static final int KFDISCONNECTED = 0x40; // 64
	public static final int KFENCODERRESET = 0x41; // 65
	public static final int KFFILENOTREADY = 0x42; // 66
	public static final int KFWRONGKEYID = 0x43; // 67
	public static final int KFWRONGKEYPW = 0x44; // 68
	public static final int KFILEDISABLED = 0x45; // 69
	public static final int KFBADFILEID = 0x46; // 70
	public static final int KFOLDERFILE = 0x47; // 71
	public static final int KFFILETOOLARGE = 0x48; // 72
	public static final int KFBADFILE = 0x49; // 73
	public static final int KFTOOMANYFILES = 0x4A; // 74
	public static final int KFWRITEFAILED = 0x4B; // 75
	public static final int KFNOENCRYPTDACC = 0x4C; // 76
	public static final int KFNODIRACCCMD = 0x4D; // 77
	public static final int KFWRONGKEYCMD = 0x4E; // 78
}

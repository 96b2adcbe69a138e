/*
 * Builds key configuration blocks the way the server lays them out and checks how ConfigInfo
 * splits them into header fields, an optional PIN and the trailing configuration bytes. The same
 * builder produces cut-off blocks to check that a header which runs past the data is refused with
 * IllegalArgumentException.
 */
package torletro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

/** How a key configuration from the server is taken apart, with and without a PIN. */
public class ConfigInfoTest {

    /**
     * The trailing configuration bytes; extractConfiguration must return exactly these, with or
     * without a PIN before them.
     */
    static final byte[] COMMAND = { 51, 0x12, 0, 0, 0, 8, 1, 2 };

    /**
     * The fixed part is 24 bytes (four 4-byte fields, one zero byte, the disabled flag, five zero
     * bytes and the name length), so the first field, 24 plus the name length, is the offset just
     * past the name: 34 for "Front door". A PIN, when given, follows as a 0xFF byte and its PIN
     * bytes, and the command comes last.
     */
    static byte[] block(String name, String pin, boolean disabled) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] n = name.getBytes("UTF-8");
        out.write(Util.longToFourBEBytes(24 + n.length));
        out.write(Util.longToFourBEBytes(1000)); // expiry
        out.write(Util.longToFourBEBytes(0x01020304)); // config ID
        out.write(Util.longToFourBEBytes(7)); // locks
        out.write(0);
        out.write(disabled ? 1 : 0);
        out.write(new byte[5]);
        out.write(n.length);
        out.write(n);
        if (pin != null) {
            out.write(0xFF);
            out.write(Util.stringPinToBytes(pin));
        }
        out.write(COMMAND);
        return out.toByteArray();
    }

    @Test
    public void withoutAPin() throws Exception {
        byte[] b = block("Front door", null, false);
        ConfigInfo info = new ConfigInfo();
        info.extractExtraInfo(b);
        assertEquals("Front door", info.getKeyName());
        assertEquals(0x01020304, info.configID());
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, info.getConfigIDBytes());
        assertEquals(7, info.getNumLocks());
        assertEquals(1000, info.getFileExpireTime());
        assertFalse(info.getDeletedFlag());
        assertFalse(info.pinRequired());
        assertNull(info.getPINBytes());
        assertArrayEquals(COMMAND, info.extractConfiguration(b));
    }

    @Test
    public void withAPin() throws Exception {
        // "Büro" is 5 bytes in UTF-8, so the name length byte is 5 and the first field is 29,
        // which checks that lengths are counted in bytes, not characters.
        byte[] b = block("Büro", "4321", true);
        ConfigInfo info = new ConfigInfo();
        info.extractExtraInfo(b);
        assertEquals("Büro", info.getKeyName());
        assertTrue(info.pinRequired());
        assertTrue(info.getDeletedFlag());
        assertArrayEquals(Util.stringPinToBytes("4321"), info.getPINBytes());
        assertArrayEquals(COMMAND, info.extractConfiguration(b));
    }

    @Test
    public void aBrokenHeaderIsRefused() throws Exception {
        byte[] good = block("Front door", "4321", false);
        // With "Front door" and a PIN, the name runs from 24 to 33 and the 0xFF byte sits at 34,
        // so 20 bytes cut the fixed part, 30 cut the name and 40 keep the marker but cut the PIN.
        byte[][] broken = { Arrays.copyOf(good, 20), // too short
            Arrays.copyOf(good, 30), // the name runs past the end
            Arrays.copyOf(good, 40) }; // the PIN runs past the end
        for (byte[] b : broken) {
            try {
                new ConfigInfo().extractExtraInfo(b);
                fail("accepted " + b.length + " bytes");
            } catch (IllegalArgumentException e) {
                // expected
            }
        }
    }
}

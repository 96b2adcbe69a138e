/*
 * Checks that each kind of simulated link is found with its own ID form, and calls FileManager's
 * event file rules directly on a found encoder. No web server is started here. The events helper
 * builds 100-byte event files with just the bytes those rules look at set.
 */
package torletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Finding the link, and the FileManager rules the link jobs rest on. */
public class FindLinkTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        Program.start(null, "");
    }

    @AfterClass
    public static void unplug() {
        Program.unplug();
    }

    static void find(String kind, String id, String expected) throws Exception {
        Program.link(kind, id);
        // A find is done only when the link ID has the expected start and the operation text is
        // back at welcome; waiting on both keeps a test from acting on the previous link.
        Program.waitFor(kind + " found as " + expected, 30, () -> TorleTro.wt.getConnectedEncoderID() != null
                && TorleTro.wt.getConnectedEncoderID().startsWith(expected)
                && Program.render("status.welcome").equals(Program.operation()));
        assertEquals(Program.render("status.server.url"), Program.status());
    }

    @Test
    public void eachLinkKindIsFoundAndFoundAgainAfterARestart() throws Exception {
        // The ID's first letter differs by kind: V for an encoder, v for a USB station, W for a
        // web station or vault, c for a reader, Z for a USB key.
        find("encoder", "0A0B0C0D", "V0A0B0C0D");
        find("usbstation", "0A0B0C0E", "v0A0B0C0E");
        find("webstation", "0A0B0C0F", "W0A0B0C0F");
        find("vault", "0A0B0C00", "W0A0B0C63");
        find("reader", "0A0B0C01", "c0A0B0C01");
        find("usbkey", "0A0B0C02", "Z");
        // The USB key's ID is 17 characters long, unlike the others' 9-character form in the
        // expected values above.
        assertEquals(17, TorleTro.wt.getConnectedEncoderID().length());
        // Unplugging sends the program back to searching, and the same encoder must then be found
        // again.
        Program.unplug();
        Program.waitForOperation("torletro.search", 10);
        find("encoder", "0A0B0C0D", "V0A0B0C0D");
    }

    /**
     * Byte 0 and byte 1 carry the encrypted-file marker, byte 48 the status, and bytes 86 to 89
     * the config ID in big-endian order.
     */
    static byte[] events(int byte0, int byte1, int status, int configId) {
        byte[] e = new byte[100];
        e[0] = (byte) byte0;
        e[1] = (byte) byte1;
        e[48] = (byte) status;
        System.arraycopy(Util.longToFourBEBytes(configId), 0, e, 86, 4);
        return e;
    }

    @Test
    public void downloadFileReadiness() throws Exception {
        find("encoder", "0A0B0C0D", "V0A0B0C0D");
        FileManager fm = TorleTro.wt.fileManager;
        // These statuses count as ready; 64 and 66 do not.
        for (int ready : new int[] { 0, 63, 65, 96, 0xC0 }) {
            assertTrue("status " + ready, fm.isDownloadFileReady(events(0x33, 0, ready, 0)));
        }
        assertFalse(fm.isDownloadFileReady(events(0x33, 0, 64, 0)));
        assertFalse(fm.isDownloadFileReady(events(0x33, 0, 66, 0)));
        // encrypted: byte 0 zero and one of bytes 1-7 not
        assertTrue(fm.isDownloadFileReady(events(0, 5, 66, 0)));
        assertFalse(fm.isDownloadFileReady(events(0, 0, 66, 0)));
        try {
            // Status 0x4B is not a yes or no: it throws CONFIGFILE_PROBLEM, and the status code
            // travels with the exception.
            fm.isDownloadFileReady(events(0x33, 0, 0x4B, 0));
            fail("a failed write is a configuration problem");
        } catch (EncoderException e) {
            assertEquals(EncoderException.ErrorCode.CONFIGFILE_PROBLEM, e.errorCode);
            assertEquals(0x4B, e.statusCode);
        }
    }

    @Test
    public void eventFileConfirmation() throws Exception {
        find("encoder", "0A0B0C0D", "V0A0B0C0D");
        FileManager fm = TorleTro.wt.fileManager;
        // Set so a file carrying 4711 counts as the configuration already written.
        TorleTro.lastConfigID = 4711;
        // a fresh read carries one of the fixed config IDs
        for (int id : new int[] { 255, 251, 249, 246, 16777216 }) {
            byte[] first = events(0x33, 0, 0, id);
            assertSame(first, fm.getEventFileWithConfirmation(first, null));
        }
        // any other is read again from the link, whose file is fresh
        byte[] stale = events(0x33, 0, 0, 1234);
        // On a 100-byte file, length minus 14 is offset 86, so the reread file is checked where
        // events puts the config ID; the link's fresh file carries 255.
        byte[] reread = fm.getEventFileWithConfirmation(stale, null);
        assertEquals(255, Util.BEBytesToInt(java.util.Arrays.copyOfRange(reread, reread.length - 14, reread.length - 10)));
        // after a configuration the ID must be the server's
        byte[] configured = events(0x33, 0, 0, 0x1000);
        assertSame(configured, fm.getEventFileWithConfirmation(configured, Util.longToFourBEBytes(0x1000)));
        // With a server ID given, only an exact match is accepted; 0x1001 against a file holding
        // 0x1000 gives null, not an exception.
        assertNull(fm.getEventFileWithConfirmation(configured, Util.longToFourBEBytes(0x1001)));
        // the key still carries the last configuration written
        try {
            fm.getEventFileWithConfirmation(events(0x33, 0, 0, 4711), null);
            fail("already configured");
        } catch (EncoderException e) {
            assertEquals(EncoderException.ErrorCode.ALREADY_CONFIGURED, e.errorCode);
        }
    }
}

/*
 * Drives one running program against a local web server and simulated link devices to check card
 * reading, the information views, key status mode and the charging display. The program and server
 * are started once for the whole class, so every test works from what earlier tests left behind.
 * That is why request counts are always taken as a baseline before an action, and why tests that
 * switch modes switch them back. Most checks wait for a status or operation text, not for a fixed
 * time.
 */
package torletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Cards, the Options views, key status mode and charging. */
public class CardsViewsTest {

    /**
     * Kept so tests can open the frame's menu items and read its charge bar.
     */
    static MainFrame frame;

    @BeforeClass
    public static void startProgram() throws Exception {
        // Program.startWeb's URL goes in as the program's server, so what the program sends
        // arrives in Program.web.requests.
        frame = Program.start(Program.startWeb(), "");
    }

    @AfterClass
    public static void unplug() {
        Program.unplug();
    }

    /**
     * The list holds every request made since the class started, so callers compare against a
     * count taken before their own step.
     */
    static int count(String request) {
        return Collections.frequency(Program.web.requests, request);
    }

    /**
     * Opens a view from its menu item, takes the text of its text area and closes the window, so
     * one view never hides the next.
     */
    static String view(javax.swing.AbstractButton item, String title) throws Exception {
        Program.menu(item);
        Window w = Program.dialog(title, 30);
        String text = Program.areaText(w);
        Program.dismiss(w);
        return text;
    }

    @Test
    public void cardsOnAReader() throws Exception {
        Program.link("reader", "0A0B0C01");
        Program.waitForStatus("status.cardreader.presentcard", 60);
        int issued = count("issueCard.do");
        // A card of type 2 on the reader.
        Program.device("card 2 A1B2C3D4");
        Program.waitFor("the card's ID", 10, () -> "A1B2C3D4".equals(Program.keyname()));
        // Reading a card also puts its ID on the system clipboard.
        assertEquals("A1B2C3D4", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        Program.waitForRequests("issueCard.do", issued + 1, 10);
        Program.waitForRequests("sendCardData.do", 1, 10);
        // The ID shown is cleared again once the card is handled; the count check after it shows
        // clearing did not cause a second issue.
        Program.waitFor("the ID to go after two seconds", 10, () -> "".equals(Program.keyname()));
        assertEquals(issued + 1, count("issueCard.do"));

        String info = view(frame.mnuLastCardInfo, "Last Card Information");
        assertTrue(info, info.contains("Card RFID: A1B2C3D4"));
        assertTrue(info, info.contains("Card type(2): 13.56MHz - ISO/IEC 14443 Type B format"));
        assertTrue(info, info.contains("Reader firmware: 10 - 10"));
    }

    @Test
    public void theCardReadWindowIsTwoSeconds() throws Exception {
        Program.link("reader", "0A0B0C01");
        Program.waitForStatus("status.cardreader.presentcard", 60);
        // Unplugging takes the simulated reader away, leaving only the folder and files written
        // below for the program to find.
        Program.unplug();
        Program.waitForOperation("torletro.search", 30);
        // a reader whose files stand still, with a card read three seconds ago
        File folder = new File("/media/RFID READER");
        folder.mkdirs();
        Files.write(new File(folder, "CYBERKEY.KVT").toPath(), new byte[256]);
        // The status bytes are passed through Util.makeCRC16 before writing.
        byte[] status = KeyStatusTest.cabinet('c');
        status[98] = 2;
        status[100] = 24;
        Files.write(new File(folder, "CYBERKEY.KST").toPath(), Util.makeCRC16(status, status.length));
        try {
            Program.waitForStatus("status.cardreader.presentcard", 30);
            int issued = count("issueCard.do");
            // Nothing changes on the folder, so a card read outside the two-second window must not
            // be issued while the test waits three seconds.
            Thread.sleep(3000);
            assertEquals(issued, count("issueCard.do"));
            status[100] = 16; // two seconds
            // With byte 100 at 16 the same card falls inside the window and is issued exactly
            // once.
            Files.write(new File(folder, "CYBERKEY.KST").toPath(), Util.makeCRC16(status, status.length));
            Program.waitForRequests("issueCard.do", issued + 1, 10);
        } finally {
            // Stopping the reader link runs even when an assertion fails.
            new standin.LinkDevice("reader", "00000000").stop();
        }
    }

    @Test
    public void aVaultReadsCardsOnlyInCardScannerMode() throws Exception {
        Program.link("vault", "0A0B0C0D");
        Program.waitForStatus("status.vault.generic.message", 60);
        int issued = count("issueCard.do");
        Program.device("card 3 010203040506");
        // Outside card scanner mode a vault ignores the card, so after three seconds the issue
        // count is still the baseline.
        Thread.sleep(3000);
        assertEquals(issued, count("issueCard.do"));
        Program.menu(frame.cardScanner);
        Program.waitForStatus("status.cardreader.presentcard", 10);
        Program.device("card 3 0A0B0C0D0E0F");
        Program.waitFor("the card's ID", 10, () -> "0A0B0C0D0E0F".equals(Program.keyname()));
        Program.waitForRequests("issueCard.do", issued + 1, 10);
        // The second menu click turns the mode off again, so later tests on this shared program
        // start outside it.
        Program.menu(frame.cardScanner);
        Program.waitFor("card scanner mode off", 10, () -> !TorleTro.cardScanningMode);
    }

    @Test
    public void viewsShowForTheirLinkKind() throws Exception {
        Program.link("vault", "0A0B0C0D");
        Program.waitForStatus("status.vault.generic.message", 60);
        // Each link kind shows only its own information item: the cabinet view for a vault, the
        // network view for a web station.
        Program.waitFor("the vault's items", 10, () -> frame.mnuCabinetInfo.isVisible() && !frame.mnuNetworkInfo.isVisible());
        // The door is opened first so the cabinet view includes how long it has been open.
        Program.device("door open");
        String info = view(frame.mnuCabinetInfo, "Current Cabinet Information");
        assertTrue(info, info.contains("Single Key Cabinet serial: W0A0B0C63"));
        assertTrue(info, info.contains("RFIDFirmware version: ca12"));
        assertTrue(info, info.contains("Door has been open for"));
        assertTrue(info, info.contains("Demo Mode: true"));
        assertTrue(info, info.contains("Device IP: 10.0.0.50"));
        assertTrue(info, info.contains("Port: 8080"));

        Program.link("webstation", "0A0B0C0D");
        Program.waitForStatus("status.station.presentkey", 60);
        Program.waitFor("the web station's items", 10, () -> frame.mnuNetworkInfo.isVisible() && !frame.mnuCabinetInfo.isVisible());
        info = view(frame.mnuNetworkInfo, "Network Information");
        assertTrue(info, info.contains("Server Name: keys.example.com"));
        assertTrue(info, info.contains("Gateway: 10.0.0.1"));
        assertTrue(info, info.contains("Account: demo"));
    }

    @Test
    public void keyStatusMode() throws Exception {
        Program.link("encoder", "0A0B0C0D");
        Program.waitForStatus("status.encoder.presentkey", 60);
        // In key status mode a presented key opens a status dialog instead of starting a session.
        Program.menu(frame.mnuCurrentKeyStatusOn);
        Program.waitForOperation("status.message.current.status.mode", 10);
        // Each row is the device line, then two texts the dialog must show; the type byte shows as
        // the decimal product ID, 0x6C as 108 and 0x6D as 109.
        String[][] keys = { { "key 0x6C 00A1B2C3 20 0 0xD0 3 none", "Key ID: K00A1B2C3", "Product ID: 108, Stealth Standard Key" },
            { "key 0x6D 00A1B2C6 16 1 0xD0 3 none", "Key ID: K00A1B2C6", "Product ID: 109, IR7 Programmer Key" } };
        for (String[] key : keys) {
            Program.device(key[0]);
            Window w = Program.dialog("Current Key Status", 30);
            String text = Program.areaText(w);
            assertTrue(text, text.contains(key[1]) && text.contains(key[2]));
            Program.dismiss(w);
            Program.device("remove");
            // After removal the status returns to the key status prompt, showing the mode stays on
            // from one key to the next.
            Program.waitForStatus("status.message.current.status", 10);
        }
        assertTrue(frame.mnuCurrentKeyStatusOff.isVisible());
        Program.menu(frame.mnuCurrentKeyStatusOff);
        Program.waitForOperation("status.message.ready", 10);
        // A key run through Program.configure after the mode is switched off checks that keys are
        // handled as usual again.
        Program.configure("key 0x6C 00A1B2C3 20 0 0xD0 3 none");
    }

    /**
     * Each received line is taken from after its first space and turned from hex text to bytes; it
     * matches when byte 1 is byte1 and the line is longer than 30 bytes with byte 30 equal to
     * byte30.
     */
    static boolean sent(int byte1, int byte30) {
        for (String line : Program.link.received) {
            byte[] b = Util.hexAsciiToBinary(line.substring(line.indexOf(' ') + 1).getBytes());
            if ((b[1] & 0xFF) == byte1 && b.length > 30 && (b[30] & 0xFF) == byte30) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void chargingInAStation() throws Exception {
        Program.link("usbstation", "0A0B0C0D");
        Program.waitForStatus("status.station.presentkey", 60);
        // 3764 mV falls in the 3700 to 3799 band that voltageBandsOfTheChargingDisplay expects at
        // 50, which is the half bar, in yellow, checked below.
        Program.device("key 0x6C 00A1B2C3 20 0 0xC0 3 none"); // 3764 mV
        Program.waitForStatus("status.key.charging", 60);
        assertEquals(Program.render("charge.key.remove"), Program.keyname());
        Program.waitFor("the bar at half", 10, () -> frame.bar.getValue() == 50 && Color.yellow.equals(frame.bar.getBackground()));
        Program.removeKey();
        // Removing the charging key must have sent a line with 0x63 at byte 1 and 0x00 at byte 30.
        assertTrue("free LEDs", sent(0x63, 0x00));

        // 4141 mV is above 3950, the band at 100, so the bar is full and blue and the key counts
        // as charged.
        Program.device("key 0x6E 00A1B2C6 20 0 0xA0 3 none"); // 4141 mV
        Program.waitForStatus("status.key.charged", 60);
        Program.waitFor("the bar full", 10, () -> frame.bar.getValue() == 100 && Color.blue.equals(frame.bar.getBackground()));
        Program.waitFor("charge complete", 10, () -> sent(0x63, 0x0D));
        Program.removeKey();
    }

    @Test
    public void aCabledUsbKeyShowsRemoveUntilItsDriveGoes() throws Exception {
        Program.link("usbkey", "0A0B0C0D");
        // The two prompts are answered in the order the program raises them: an unknown-link
        // prompt, then an unknown-key prompt.
        Program.answer(Program.render("torletro.error.unkown"), "12345678");
        Program.answer(Program.render("key.error.unknown"), "1234");
        Program.waitForOperation("message.key.configured", 60);
        Program.waitFor("the remove text", 30, () -> Program.render("status.usb.remove.key").equals(Program.keyname()));
        // The remove text stays up until the key is taken away; then the program goes back to
        // searching and the key name is empty.
        Program.device("remove");
        Program.waitForOperation("torletro.search", 30);
        assertEquals("", Program.keyname());
    }

    @Test
    public void voltageBandsOfTheChargingDisplay() throws Exception {
        // An encoder is linked first, as the band method is called on the worker's current
        // fileManager.
        Program.link("encoder", "0A0B0C0D");
        Program.waitForStatus("status.encoder.presentkey", 60);
        // getVoltageStatus is private, so it is reached by reflection.
        Method band = FileManager.class.getDeclaredMethod("getVoltageStatus", int.class);
        band.setAccessible(true);
        // Each pair is millivolts and expected percent, placed on both sides of each edge: above
        // 3950 gives 100, 3800 to 3950 gives 75, 3700 to 3799 gives 50, 3500 to 3699 gives 25, and
        // below 3500 gives 0.
        int[][] cases = { { 4100, 100 }, { 3951, 100 }, { 3950, 75 }, { 3800, 75 }, { 3799, 50 }, { 3700, 50 },
            { 3699, 25 }, { 3500, 25 }, { 3499, 0 }, { 0, 0 } };
        for (int[] c : cases) {
            assertEquals(c[0] + " mV", c[1], band.invoke(TorleTro.wt.fileManager, c[0]));
        }
        // With an encoder that has no key charging, the bar shows a value, not the indeterminate
        // animation.
        assertFalse(frame.bar.isIndeterminate());
    }
}

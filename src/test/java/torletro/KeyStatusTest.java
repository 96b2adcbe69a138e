/*
 * Builds key status byte arrays by hand and checks what KeyStatus reads from them: link kind and
 * ID, file validation, battery voltage, charge state, RFID card ID and door state. raw lays down a
 * key header, an ASCII link field and the repeated product ID and version. cabinet overwrites that
 * link field with binary bytes, and status appends the CRC16 and wraps the result. The helpers
 * battery, charge and card each poke a few bytes into those arrays, so each test changes only the
 * bytes it checks.
 */
package torletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The status file rules: links, validation, voltage, charge, cards and the door. */
public class KeyStatusTest {

    @BeforeClass
    public static void texts() {
        new AppRenderer();
        TorleTro.usbKeyCommId = 7; // kept, so no prefs are written
    }

    /** A status with a key: PID, byte 1 (software version and flag), link field, no CRCs yet. */
    static byte[] raw(int length, int pid, int byte1, String linkHex) {
        // The array is two bytes shorter than length, and status passes it whole to
        // Util.makeCRC16, so length counts the CRC16 too: raw(89, ...) gives 87 bytes.
        byte[] s = new byte[length - 2];
        s[0] = (byte) pid;
        s[1] = (byte) byte1;
        s[2] = 15;
        s[3] = 0x00;
        s[4] = (byte) 0xA1;
        s[5] = (byte) 0xB2;
        s[6] = (byte) 0xC3;
        // Byte 7 is the CRC8 of bytes 0 to 6. The validation test flips it, and also clears bytes
        // 3 to 6 with a fresh CRC8, to show that both are checked.
        s[7] = Util.CRC8(s, 7);
        System.arraycopy(linkHex.getBytes(), 0, s, 8, 16);
        // Byte 49 repeats the product ID and byte 50 repeats the version with its top bit cleared,
        // so a byte 1 of 0x94 leaves 0x14 here and still validates.
        s[49] = s[0];
        s[50] = (byte) (byte1 & 0x7F);
        return s;
    }

    /** A vault (W ... c) or reader (c) status with binary link bytes. */
    static byte[] cabinet(char type) {
        byte[] s = raw(120, 0x6C, 20, "0000000000000000");
        // These eight binary bytes replace the ASCII link field at offset 8 and end in their own
        // CRC8; the vault test reads the ID back as W0A0B0C63 and byte 17 as RFID firmware version
        // 12.
        byte[] id = { (byte) type, 10, 11, 0x0A, 0x0B, 0x0C, 0x63, 0 };
        id[7] = Util.CRC8(id, 7);
        System.arraycopy(id, 0, s, 8, 8);
        s[17] = 12;
        return s;
    }

    static KeyStatus status(byte[] raw) {
        return new KeyStatus(Util.makeCRC16(raw, raw.length));
    }

    @Test
    public void linkKindAndIdComeFromTheLinkField() {
        KeyStatus encoder = status(raw(89, 0x6C, 20, "560A0B0A0B0C0D00"));
        assertEquals("V0A0B0C0D", encoder.getLinkID());
        assertTrue(encoder.isEncoder);
        assertEquals(10, encoder.getUSBLinkFirmwareVer());
        KeyStatus usb = status(raw(89, 0x6C, 20, "760A000A0B0C0D00"));
        assertEquals("v0A0B0C0D", usb.getLinkID());
        assertTrue(usb.isUSBStation && usb.isStation);
        KeyStatus web = status(raw(89, 0x6C, 20, "570A0B0A0B0C0D00"));
        assertTrue(web.isWEBStation && web.isStation);
        assertEquals(11, web.getWEBLinkFirmwareVer());
        KeyStatus vault = status(cabinet('W'));
        assertEquals("W0A0B0C63", vault.getLinkID());
        assertTrue(vault.isVault);
        assertFalse(vault.isWEBStation);
        assertEquals(12, vault.getRFIDFirmwareVer());
        KeyStatus reader = status(cabinet('c'));
        assertEquals("c0A0B0C63", reader.getLinkID());
        assertTrue(reader.isCardReader);
        // Product ID 0x71 gives a USB key, whose ID is matched only by pattern, as Z followed by
        // 16 hex digits.
        KeyStatus usbKey = status(raw(89, 0x71, 3, "550A000A0B0C0D00"));
        assertTrue(usbKey.isUSBKey);
        assertTrue(usbKey.getLinkID().matches("Z[0-9A-F]{16}"));
    }

    @Test
    public void validation() {
        assertTrue(status(raw(89, 0x6C, 20, "560A0B0A0B0C0D00")).validateFile());
        // the programmer flag in byte 1 is not compared
        assertTrue(status(raw(89, 0x6C, 0x94, "560A0B0A0B0C0D00")).validateFile());
        // makeCRC16 is called with 87 directly, so the byte flipped afterwards sits under an
        // already computed CRC16 and validateFile must reject it.
        byte[] bad = Util.makeCRC16(raw(89, 0x6C, 20, "560A0B0A0B0C0D00"), 87);
        bad[30] ^= 1;
        assertFalse("CRC16", new KeyStatus(bad).validateFile());
        byte[] s = raw(89, 0x6C, 20, "560A0B0A0B0C0D00");
        s[7] ^= 1;
        assertFalse("key ID CRC8", status(s).validateFile());
        s = raw(89, 0x6C, 20, "560A0B0A0B0C0D00");
        s[49] = 0x6D;
        assertFalse("product ID repeated", status(s).validateFile());
        s = raw(89, 0x6C, 20, "560A0B0A0B0C0D00");
        s[50] = 21;
        assertFalse("software version repeated", status(s).validateFile());
        s = raw(89, 0x6C, 20, "560A0B0A0B0C0D00");
        s[3] = s[4] = s[5] = s[6] = 0;
        s[7] = Util.CRC8(s, 7);
        assertFalse("no key ID", status(s).validateFile());
        // a USB key header is checked by its product ID alone
        bad = Util.makeCRC16(raw(89, 0x71, 3, "550A000A0B0C0D00"), 87);
        bad[30] ^= 1;
        assertTrue(new KeyStatus(bad).validateFile());

        assertTrue(status(cabinet('W')).validateCabinetFile());
        // An ordinary 89-byte key status fails the cabinet check, and so does a 118-byte cabinet
        // body with a byte flipped after its CRC16.
        assertFalse(status(raw(89, 0x6C, 20, "560A0B0A0B0C0D00")).validateCabinetFile());
        bad = Util.makeCRC16(cabinet('W'), 118);
        bad[30] ^= 1;
        assertFalse(new KeyStatus(bad).validateCabinetFile());
    }

    /**
     * s[59] and s[73] are bytes 10 and 24 counted from byte 49, where the product ID repeats.
     */
    static KeyStatus battery(int pid, int byte10, int byte24) {
        byte[] s = raw(89, pid, 20, "560A0B0A0B0C0D00");
        s[59] = (byte) byte10;
        s[73] = (byte) byte24;
        return status(s);
    }

    @Test
    public void voltageAndLowBatteryPerProductId() {
        // stealth: level byte 10 of 5 V, threshold byte 24
        assertEquals("4.07", battery(108, 208, 178).getVoltage());
        // 208 of 255 on the 5 V scale is 4.078 V, shown as 4.07; 153 gives exactly 3.00, which is
        // under the threshold 178 and adds the low battery text.
        KeyStatus low = battery(108, 153, 178);
        assertEquals("3.00 - LOW BATTERY", low.getVoltage());
        assertTrue(low.isLowBattery);
        // IR7: level byte 24, threshold in the low nibble of byte 10
        assertEquals("4.07", battery(109, 7, 208).getVoltage());
        assertTrue(battery(109, 7, 100).isLowBattery);
        // Bluetooth and USB: 6.6 V full scale
        assertEquals("4.14", battery(110, 160, 135).getVoltage());
        assertTrue(battery(113, 120, 135).isLowBattery);
        assertEquals("3105", battery(113, 120, 135).getMillivolts());
        // older keys: upper nibble level, lower nibble threshold
        assertEquals("3.28", battery(106, 0xD2, 0).getVoltage());
        assertFalse(battery(106, 0xD2, 0).isLowBattery);
        assertTrue(battery(106, 0x2F, 0).isLowBattery);
        // Product ID 0 has no voltage rule here, so getVoltage gives null.
        assertNull(battery(0, 0xD2, 0).getVoltage());
        // below a volt: 392 and 58 mV
        assertEquals("0.39", battery(108, 20, 0).getVoltage());
        assertEquals("0.05", battery(108, 3, 0).getVoltage());
    }

    static int charge(int pid, int bits) {
        byte[] s = raw(89, pid, 20, "560A0B0A0B0C0D00");
        s[59] = (byte) 200;
        s[72] = (byte) bits;
        return status(s).chargeStatus();
    }

    @Test
    public void chargeStatusPerKeyType() {
        // Product 108 gives -1 for bit 0x04 and 1 for 0x08; 110 uses 0x20 and 0x10; 113 uses 0x01
        // and 0x02. Bit 0x01 alone on 108, and no bits on 113, give 0.
        assertEquals(-1, charge(108, 0x04));
        assertEquals(1, charge(108, 0x08));
        assertEquals(0, charge(108, 0x01));
        assertEquals(-1, charge(110, 0x20));
        assertEquals(1, charge(110, 0x10));
        assertEquals(-1, charge(113, 0x01));
        assertEquals(1, charge(113, 0x02));
        assertEquals(-1, charge(113, 0x03)); // in progress wins
        assertEquals(0, charge(113, 0x00));
    }

    static KeyStatus card(int type, int byte4, int eighths) {
        byte[] s = cabinet('W');
        // The card block starts at byte 98: type at 98, a 16-bit little-endian timer at 100 and
        // 101, block byte 4 at 102, and block bytes 5 to 19 filled with 0x15 to 0x24.
        s[98] = (byte) type;
        s[100] = (byte) eighths;
        s[101] = (byte) (eighths >> 8);
        s[102] = (byte) byte4;
        for (int k = 5; k < 20; k++) {
            s[98 + k] = (byte) (0x10 + k);
        }
        return status(s);
    }

    @Test
    public void cardIdPerCardTypeAndTimeSinceTheRead() {
        // Type 2 takes block bytes 5 to 8; 20 in the timer gives 2, since 20 / 8 = 2.5 is cut to
        // whole units.
        KeyStatus felica = card(2, 0, 20);
        assertTrue(felica.isRFIDCardPresent);
        assertEquals("15161718", felica.RFCardID);
        assertEquals(2, felica.timeSinceCardLastRead);
        // Type 3 takes six bytes from byte 6. Type 1 takes 4, 7, 10 or 13 bytes from byte 6,
        // chosen by the top two bits of byte 4. Type 9 starts with byte 4 itself and runs to 32
        // hex digits.
        assertEquals("161718191A1B", card(3, 0, 0).RFCardID);
        assertEquals("16171819", card(1, 0x00, 0).RFCardID);
        assertEquals("161718191A1B1C", card(1, 0x40, 0).RFCardID);
        assertEquals("161718191A1B1C1D1E1F", card(1, 0x80, 0).RFCardID);
        assertEquals("161718191A1B1C1D1E1F202122", card(1, 0xC0, 0).RFCardID);
        assertEquals("07151617", card(9, 0x07, 0).RFCardID.substring(0, 8));
        assertEquals(32, card(9, 0x07, 0).RFCardID.length());
        // the raw field leaves the timer out, so it stays the same between reads
        assertEquals(card(2, 0, 8).rawRFIDField, card(2, 0, 800).rawRFIDField);
        // Type 0 means no card, and the ID stays null.
        KeyStatus none = card(0, 0, 0);
        assertFalse(none.isRFIDCardPresent);
        assertNull(none.RFCardID);
    }

    @Test
    public void doorOpenAndItsTime() {
        byte[] s = cabinet('W');
        // Byte 94 holds the door state, 1 open and 2 closed; 80 in bytes 96 to 97 gives 10 and
        // 0x0100 gives 32, a little-endian count divided by eight.
        s[94] = 1;
        s[96] = 80;
        KeyStatus open = status(s);
        assertTrue(open.doorOpen);
        assertEquals(10, open.timeSinceDoorStatusChange);
        s[94] = 2;
        s[96] = 0;
        s[97] = 1;
        KeyStatus closed = status(s);
        assertFalse(closed.doorOpen);
        assertEquals(32, closed.timeSinceDoorStatusChange);
    }
}

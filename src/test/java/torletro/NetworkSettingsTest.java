/*
 * Places a 150-byte network block into a 256-byte event array at a chosen offset and checks the
 * fields NetworkSettings reads from it. The boolean argument picks the vault offset 87 when true
 * and the web station offset 75 when false.
 */
package torletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The network settings block a vault or a web station puts in its event file. */
public class NetworkSettingsTest {

    static byte[] events(int at, int firstIpByte) {
        byte[] e = new byte[256];
        byte[] block = new byte[150];
        block[0] = (byte) firstIpByte;
        block[1] = (byte) 168;
        block[2] = 1;
        block[3] = (byte) 250;
        block[4] = (byte) 255;
        block[16] = 10;
        block[19] = 3;
        System.arraycopy("keys.example.com".getBytes(), 0, block, 20, 16);
        System.arraycopy("demo".getBytes(), 0, block, 84, 4);
        System.arraycopy("/root".getBytes(), 0, block, 116, 5);
        block[148] = (byte) 0x90; // 8080, little endian
        block[149] = 0x1F;
        System.arraycopy(block, 0, e, at, 150);
        return e;
    }

    @Test
    public void aVaultsBlockStartsAt87AndAWebStationsAt75() {
        NetworkSettings vault = new NetworkSettings(events(87, 192), true);
        assertEquals("192.168.1.250", vault.UnitIPStr);
        assertEquals("255.0.0.0", vault.SubnetStr);
        assertEquals("10.0.0.3", vault.ServerIPStr);
        assertEquals("keys.example.com", vault.ServerName);
        assertEquals("demo", vault.Account);
        assertEquals("/root", vault.RootDir);
        assertEquals(8080, vault.Port);
        assertFalse(vault.usesDHCP);
        NetworkSettings web = new NetworkSettings(events(75, 192), false);
        assertEquals("192.168.1.250", web.UnitIPStr);
        assertEquals(8080, web.Port);
        // the offsets differ: a web station's block read as a vault's is its DNS address onwards
        assertEquals("0.0.0.0", new NetworkSettings(events(75, 192), true).UnitIPStr);
    }

    @Test
    public void aZeroAddressMeansDhcp() {
        byte[] e = events(75, 0);
        // With the first IP byte passed as 0 and bytes 76 to 78 cleared, all four unit IP bytes
        // from 75 are zero.
        e[76] = e[77] = e[78] = 0;
        NetworkSettings web = new NetworkSettings(e, false);
        assertTrue(web.usesDHCP);
        assertEquals("0.0.0.0", web.UnitIPStr);
    }
}

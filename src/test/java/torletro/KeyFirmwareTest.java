/*
 * Runs firmware update and grand master reset flows against a local web server by pointing the
 * program at different server URLs. The program, server and encoder link are set up once, so each
 * test first sets its own URL with serverUrl, as JUnit 4 does not run tests in declaration order.
 * Results are read back from the fields the program sent to the server and from the key's status
 * file.
 */
package torletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Key firmware updates and the grand master factory reset. */
public class KeyFirmwareTest {

    /**
     * The server's base URL, kept so tests can add a path to it.
     */
    static String url;

    @BeforeClass
    public static void startProgram() throws Exception {
        url = Program.startWeb();
        Program.start(url, "");
        Program.link("encoder", "0A0B0C0D");
        Program.waitForStatus("status.encoder.presentkey", 60);
    }

    @AfterClass
    public static void unplug() {
        Program.unplug();
    }

    /**
     * The key is removed first so no session is running when the settings change; the test then
     * waits until server properties are loaded and the encoder asks for a key.
     */
    static void serverUrl(String path) throws Exception {
        Program.device("remove");
        TorleTro.serverURL = new URL(url + path);
        TorleTro.connectionSettingsChanged();
        Program.waitFor("the server properties", 60, () -> TorleTro.wt.serverProps != null);
        Program.waitForStatus("status.encoder.presentkey", 60);
    }

    static String version() {
        // The version field of the last getFirmware.do request, as text.
        return new String(Program.web.lastFields.get("getFirmware.do").get("version"));
    }

    @Test
    public void firmwareUpgradeUrlOffersTheVersionDialog() throws Exception {
        // The FW_Upgrade/ path makes a presented key open the firmware install dialog.
        serverUrl("FW_Upgrade/");
        for (String key : new String[] { "key 0x6C 00A1B2C3 14 0 0xD0 3 none", "key 0x6D 00A1B2C6 10 0 0xD0 3 none" }) {
            Program.device(key);
            Window dialog = Program.dialog("CyberKey Firmware Install", 60);
            Program.click(dialog, Program.render("button.proceed"));
            Program.waitForOperation("message.recharge.updatefinish", 60);
            // Both keys end up on version 16, whatever version they were presented with.
            assertEquals("16", version());
            assertEquals(16, TorleTro.wt.fileManager.readStatus().getSWV());
            Program.removeKey();
        }
    }

    @Test
    public void anOlderKeyIsUpdatedWhenTheServerAllowsIt() throws Exception {
        // Set before serverUrl so the properties the program fetches already allow updating.
        Program.web.serverProperties.setProperty("allowKeyUpdating", "1");
        serverUrl("");
        try {
            Program.device("key 0x6C 00A1B2C3 14 0 0xD0 3 none");
            Window confirm = Program.dialog(Program.render("firmware.update.title"), 60);
            Program.click(confirm, "Yes");
            Program.waitForRequests("getFirmware.do", 1, 30);
            // Without the upgrade path the server's version 20 is installed, and the key then
            // carries on into its normal session.
            assertEquals("20", version());
            // the updated key then goes through its session
            Program.waitForOperation("message.key.configured", 90);
            assertEquals(20, TorleTro.wt.fileManager.readStatus().getSWV());
            Program.removeKey();
        } finally {
            // Reset because the server is shared with the other tests in this class.
            Program.web.serverProperties.setProperty("allowKeyUpdating", "0");
        }
    }

    @Test
    public void grandMasterFactoryReset() throws Exception {
        serverUrl("GM_Factory/");
        // Under the GM_Factory/ path a 0x6A key gets a factory reset, fetched with the two
        // requests checked below.
        Program.device("key 0x6A 00C0C0C0 20 0 0xD2 3 none");
        Program.waitForOperation("message.master.reset", 60);
        assertTrue(Program.web.requests.contains("getGMBytesRequest.do"));
        assertTrue(Program.web.requests.contains("getGMFactoryConfig.do"));
        Program.removeKey();

        // Any other key under this URL is refused with the grand master URL message, not
        // configured.
        Program.device("key 0x6C 00A1B2C3 20 0 0xD0 3 none");
        Program.waitFor("the grand master message", 60,
                () -> Program.frame().txtErrors.getText().contains(Program.render("message.error.masterurl")));
        Program.removeKey();
    }
}

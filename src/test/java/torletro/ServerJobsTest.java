/*
 * Drives one running program against a local web server and checks the server connection and its
 * error dialog, link firmware updates, the registration of unknown links, web station
 * configuration and the answers to status reports. Every test shares the program and server that
 * startProgram starts once. The server's properties, link lists and request log therefore carry
 * over from one test to the next, so tests count requests relative to a value read first and put
 * changed firmware versions back. ready links a simulated device and waits for the status prompt
 * that shows it was accepted.
 */
package torletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.net.URL;
import java.util.Collections;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server connection, link firmware, link registration, web configuration, status reports. */
public class ServerJobsTest {

    /**
     * The local server's URL, kept so that a test can restore the server setting after pointing
     * the program at an unreachable address.
     */
    static String url;

    @BeforeClass
    public static void startProgram() throws Exception {
        url = Program.startWeb();
        Program.start(url, "");
    }

    @AfterClass
    public static void unplug() {
        Program.unplug();
    }

    /**
     * Collections.frequency counts every equal entry, so a request made twice counts 2, and one
     * never made counts 0.
     */
    static int count(String request) {
        return Collections.frequency(Program.web.requests, request);
    }

    /**
     * Links a simulated device of the given kind and id, then waits up to 60 for the status key
     * that marks the link as ready.
     */
    static void ready(String kind, String id, String statusKey) throws Exception {
        Program.link(kind, id);
        Program.waitForStatus(statusKey, 60);
    }

    @Test
    public void serverConnectionAndItsErrorDialog() throws Exception {
        ready("encoder", "0A0B0C0D", "status.encoder.presentkey");
        assertTrue(Program.web.requests.contains("getServerProperties.do"));
        assertEquals(1, TorleTro.wt.serverProps.productLevel);

        // Port 1 on the loopback address is not served by the test server, so reconnecting fails
        // and the retry dialog appears.
        TorleTro.serverURL = new URL("http://127.0.0.1:1/");
        TorleTro.connectionSettingsChanged();
        Window error = Program.dialog(Program.render("connect.retry"), 30);
        // Retry with the same bad URL fails again, so the dialog closes and then returns, which
        // the next two waits observe in that order.
        Program.click(error, Program.render("connect.retry"));
        Program.waitFor("the error again", 30, () -> !error.isShowing());
        Window again = Program.dialog(Program.render("connect.retry"), 30);
        // The button labelled by connect.title opens the settings dialog, where the URL is
        // restored so the link can reach the ready status again.
        Program.click(again, Program.render("connect.title"));
        MainFrame_SettingsBox box = (MainFrame_SettingsBox) Program.dialog("Server and Proxy Settings", 10);
        SwingUtilities.invokeAndWait(() -> box.txtServer.setText(url));
        Program.click(box, "OK");
        Program.waitForStatus("status.encoder.presentkey", 60);
        assertEquals(url, TorleTro.serverURL.toString());
    }

    @Test
    public void linkFirmwareIsUpdatedForAnEncoderAndAWebStation() throws Exception {
        ready("encoder", "0A0B0C0D", "status.encoder.presentkey");
        // Raising the server's encoder firmware version to 11 and reconnecting makes the program
        // see a newer version than the link's, so the update operation runs and the link then
        // reports 11.
        Program.web.serverProperties.setProperty("encoderFirmwareVer", "11");
        TorleTro.connectionSettingsChanged();
        Program.waitForOperation("torletro.update.title", 30);
        Program.waitForStatus("status.encoder.presentkey", 60);
        assertEquals(11, TorleTro.wt.fileManager.readStatus().getUSBLinkFirmwareVer());

        // Set before the web station is linked, so the reconnect below finds a newer version for
        // it.
        Program.web.serverProperties.setProperty("webstationFirmwareVer", "12");
        ready("webstation", "0A0B0C0D", "status.station.presentkey");
        TorleTro.connectionSettingsChanged();
        Program.waitForOperation("torletro.update.title", 30);
        Program.waitForStatus("status.station.presentkey", 90);
        assertEquals(12, TorleTro.wt.fileManager.readStatus().getWEBLinkFirmwareVer());
        // Back to 10 so that later tests linking these devices do not start another update.
        Program.web.serverProperties.setProperty("encoderFirmwareVer", "10");
        Program.web.serverProperties.setProperty("webstationFirmwareVer", "10");
    }

    @Test
    public void anUnknownLinkIsRegisteredByItsIssueNumber() throws Exception {
        // The link id is unknown to the server, so the program asks for an issue number. The first
        // answer is not accepted and the prompt comes again; the second is, and the link is
        // registered under V plus its id.
        Program.link("encoder", "11111111");
        Program.answer(Program.render("torletro.error.unkown"), "11112222");
        Program.answer(Program.render("torletro.error.unkown"), "12345678");
        Program.waitForStatus("status.encoder.presentkey", 60);
        assertTrue(Program.web.links.contains("V11111111"));
    }

    @Test
    public void anIssuePasswordRegistersWithoutAsking() throws Exception {
        // With this property set, registration happens without the prompt. The finally clears it,
        // so other tests are still asked.
        System.setProperty("issuePassword", "letmein");
        try {
            ready("encoder", "22222222", "status.encoder.presentkey");
            assertTrue(Program.web.links.contains("V22222222"));
        } finally {
            System.clearProperty("issuePassword");
        }
    }

    @Test
    public void webStationAndVaultAreConfiguredAtFirstContact() throws Exception {
        // Read first, because earlier tests may already have made confirm requests.
        int confirms = count("confirmWebStationConfig.do");
        ready("webstation", "0A0B0C0D", "status.station.presentkey");
        assertEquals(confirms + 1, count("confirmWebStationConfig.do"));
        assertFalse(Program.web.webConfigLinks.contains("W0A0B0C0D"));

        // A vault with the same id also confirms its web configuration, so the count reaches
        // confirms plus 2.
        ready("vault", "0A0B0C0D", "status.vault.generic.message");
        Program.waitForRequests("confirmWebStationConfig.do", confirms + 2, 60);
        assertTrue("demo mode", TorleTro.wt.fileManager.readStatus().bitDemoMode);
    }

    @Test
    public void statusReportAnswersChangeTheState() throws Exception {
        ready("vault", "0A0B0C0D", "status.vault.generic.message");
        // 242: the dedicated key must come back
        Program.web.dedicatedKeyVaults.add("W0A0B0C63");
        // Each simulated door change makes the link send a status report, whose answer depends on
        // the server lists changed just before.
        Program.device("door open");
        Program.waitForStatus("status.vault.presentDedicatedkey", 40);
        assertTrue(TorleTro.needsDedicatedKeyForVault);
        // 241: it need not
        Program.web.dedicatedKeyVaults.remove("W0A0B0C63");
        Program.device("door close");
        Program.waitFor("241", 40, () -> !TorleTro.needsDedicatedKeyForVault);
        // 240: the link wants its web configuration again
        int confirms = count("confirmWebStationConfig.do");
        Program.web.webConfigLinks.add("W0A0B0C63");
        Program.device("door open");
        Program.waitForRequests("confirmWebStationConfig.do", confirms + 1, 40);
        // After the web configuration is confirmed, the status processor is no longer paused for
        // it.
        assertFalse(StatusProcessor.pausingForWebConfig);
    }
}

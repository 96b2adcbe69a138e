/*
 * Runs key sessions on one encoder linked to a local web server: configuration, issue by number,
 * PINs, programmer and grand master job codes, low battery, rejected keys and the texts shown for
 * exceptions. Keys are presented with Program.device and prompts answered with Program.answer in
 * the order the program raises them. The program, server and encoder are set up once, so counts
 * are taken as baselines and tests that change the link or shared static values put them back in
 * finally blocks.
 */
package torletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.LinkDevice;

/** On an encoder: key sessions, issue, PIN, programmer and grand master keys. */
public class KeySessionTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        Program.start(Program.startWeb(), "");
        Program.link("encoder", "0A0B0C0D");
        Program.waitForStatus("status.encoder.presentkey", 60);
    }

    @AfterClass
    public static void unplug() {
        Program.unplug();
    }

    static String progCode() {
        // The progCode field of the last getSynchronizationCmd.do request, which carries the job
        // number the user entered.
        return new String(Program.web.lastFields.get("getSynchronizationCmd.do").get("progCode"));
    }

    @Test
    public void keysAreSynchronisedConfiguredAndVerified() throws Exception {
        // Baseline, since the server keeps requests from earlier tests.
        int saved = Collections.frequency(Program.web.requests, "saveKeyEvents.do");
        Program.device("key 0x6C 00A1B2C3 20 0 0xD0 12 none");
        Program.waitForOperation("message.key.configured", 60);
        assertEquals("Front door", Program.keyname());
        assertEquals("Battery: 4.07", Program.frame().lblVoltage.getText());
        // Events are saved to the server once per session, and the last config ID is written to
        // the prefs file under the user's home folder.
        Program.waitForStatus("status.remove.key", 10);
        assertEquals(saved + 1, Collections.frequency(Program.web.requests, "saveKeyEvents.do"));
        String prefs = new String(Files.readAllBytes(new File(Program.home, "TorleTro.prefs").toPath()));
        assertTrue(prefs.contains("torletro.lastconfigid=" + TorleTro.lastConfigID));
        assertTrue(Program.frame().getLastKeyInfo().contains("Front door"));
        Program.removeKey();
        Program.waitForStatus("status.encoder.presentkey", 10);

        // A second key type is then run through the same session with Program.configure.
        Program.configure("key 0x6D 00A1B2C6 16 0 0xD0 3 none");
        assertTrue(Program.frame().getLastKeyInfo().contains("K00A1B2C6"));
    }

    @Test
    public void anUnknownKeyIsIssuedByItsNumber() throws Exception {
        Program.device("key 0x6C 00D1D2D3 20 0 0xD0 3 none");
        // "12" draws a format error, and "U1234" is then accepted and issued as the spare key.
        Program.answer(Program.render("key.error.unknown"), "12");
        Program.answer(Program.render("key.error.format"), "U1234");
        Program.waitForOperation("message.key.configured", 60);
        assertEquals("Spare key", Program.keyname());
        Program.removeKey();

        Program.device("key 0x6E 00D1D2D4 19 0 0xA0 3 none");
        // An eight-digit number is accepted at once, with no format prompt.
        Program.answer(Program.render("key.error.unknown"), "00123456");
        Program.waitForOperation("message.key.configured", 60);
        assertEquals("Night key", Program.keyname());
        Program.removeKey();
    }

    @Test
    public void pinAndNewPin() throws Exception {
        Program.device("key 0x6C 00A1B2C4 20 0 0xD0 3 none");
        // The wrong PIN 1111 draws the invalid PIN prompt, and 4321 then opens the session.
        Program.answer(Program.render("key.error.pinrequired"), "1111");
        Program.answer(Program.render("key.error.pininvalid"), "4321");
        Program.waitForOperation("message.key.configured", 60);
        assertEquals("Office", Program.keyname());
        Program.removeKey();

        Program.device("key 0x6C 00A1B2C5 20 0 0xD0 3 none");
        // The new PIN is entered twice, then given once more as the PIN for the session; the
        // server stores it.
        Program.answer(Program.render("key.error.new.pinrequired"), "5555", "5555");
        Program.answer(Program.render("key.error.pinrequired"), "5555");
        Program.waitForOperation("message.key.configured", 60);
        assertEquals("5555", Program.web.keys.get("K00A1B2C5").pin);
        Program.removeKey();
    }

    @Test
    public void programmerAndGrandMasterCodes() throws Exception {
        // Baseline for lock list requests; each of the three sessions below asks once, hence the
        // plus 3 at the end.
        int lockLists = Collections.frequency(Program.web.requests, "getLockListBytesRequest.do");
        Program.device("key 0x6C 00B0B0B0 20 1 0xD0 3 none");
        // 11111111 draws a not-found prompt, so the code sent is the second answer, 12345678.
        Program.answer(Program.render("programmer.job.prompt"), "11111111");
        Program.answer(Program.render("programmer.error.notfound"), "12345678");
        Program.waitForOperation("message.key.configured", 60);
        assertEquals("12345678", progCode());
        Program.removeKey();

        Program.device("key 0x6C 00B0B0B0 20 1 0xD0 3 none");
        // An empty answer means no job, and -1 is sent as the code.
        Program.answer(Program.render("programmer.job.prompt"), ""); // no job
        Program.waitForOperation("message.key.configured", 60);
        assertEquals("-1", progCode());
        Program.removeKey();

        Program.device("key 0x6A 00C0C0C0 20 0 0xD2 3 none");
        Program.answer(Program.render("master.job.prompt"), "87654321");
        Program.waitForOperation("message.key.configured", 60);
        assertEquals("87654321", progCode());
        assertEquals(lockLists + 3, Collections.frequency(Program.web.requests, "getLockListBytesRequest.do"));
        Program.removeKey();
    }

    @Test
    public void aLowBatteryFlashesItsWarning() throws Exception {
        // With 0x99 the key reads 3.00 V, and the warning text appears with a leading space.
        Program.device("key 0x6C 00A1B2C3 20 0 0x99 3 none");
        Program.waitFor("the warning", 30, () -> " LOW BATTERY".equals(Program.frame().lblLowVoltage.getText()));
        assertEquals("Battery: 3.00", Program.frame().lblVoltage.getText());
        // The warning alternates with null text, and the session still completes while it does.
        Program.waitFor("the warning to flash off", 5, () -> Program.frame().lblLowVoltage.getText() == null);
        Program.waitForOperation("message.key.configured", 60);
        Program.removeKey();
    }

    /**
     * Shared by the rejection tests: present, wait until the error area shows the message, remove.
     */
    static void rejected(String key, String message) throws Exception {
        Program.device(key);
        Program.waitFor(message, 30, () -> Program.frame().txtErrors.getText().contains(message));
        Program.removeKey();
    }

    @Test
    public void aVaultKeyWhoseEventsNeverConfirmIsACommunicationProblem() throws Exception {
        // Switching to a vault rewrites its setup, so the test waits for that confirmation before
        // presenting the key.
        Program.link("vault", "0A0B0C0D");
        try {
            Program.waitForRequests("confirmWebStationConfig.do", 1, 60); // its setup written
            rejected("key 0x6C 00A1B2C3 20 0 0xD0 3 none 7", Program.render("message.key.commproblem"));
        } finally {
            // Relinking the encoder keeps the other tests, which assume it, working whatever order
            // they run in.
            Program.link("encoder", "0A0B0C0D");
            Program.waitForStatus("status.encoder.presentkey", 60);
        }
    }

    @Test
    public void rejectedKeysAndTheLastErrorMessage() throws Exception {
        // The invalid3 text ends with the product ID in decimal, 0x65 being 101.
        rejected("key 0x65 00E0E0E0 20 0 0xD2 3 none", Program.render("message.error.invalid3") + " 101");
        rejected("key 0x72 00E0E0E1 20 0 0xD2 3 none", Program.render("message.error.invalid1"));
        // A 0x6A key with the programmer flag set is refused like an unknown type.
        rejected("key 0x6A 00E0E0E2 20 1 0xD2 3 none", Program.render("message.error.invalid1"));
        int last = TorleTro.lastConfigID;
        // A freshly presented key carries config ID 255, so setting the last config ID to 255
        // makes it count as already configured; finally restores the real value.
        TorleTro.lastConfigID = 255; // the config ID a presented key carries
        try {
            rejected("key 0x6C 00A1B2C3 20 0 0xD0 3 none", Program.render("message.error.key.already.configured"));
        } finally {
            TorleTro.lastConfigID = last;
        }

        // Show Error repeats the last error, here the already configured message.
        Program.menu(Program.frame().mnuShowError);
        Window w = Program.dialog(Program.render("last.error"), 10);
        assertTrue(Program.areaText(w).contains(Program.render("message.error.key.already.configured")));
        Program.dismiss(w);

        // another link on the same drive
        LinkDevice other = new LinkDevice("encoder", "33333333");
        other.start();
        try {
            Program.waitFor("the link message", 30,
                    () -> Program.frame().txtErrors.getText().contains(Program.render("message.error.linktype")));
        } finally {
            other.stop();
            Program.link("encoder", "0A0B0C0D");
        }
    }

    static String translate(Exception e) throws Exception {
        // translateException is private, so it is reached by reflection and called on the running
        // worker.
        Method m = WorkerThread.class.getDeclaredMethod("translateException", Exception.class);
        m.setAccessible(true);
        return (String) m.invoke(TorleTro.wt, e);
    }

    @Test
    public void exceptionMessages() throws Exception {
        Field ks = WorkerThread.class.getDeclaredField("KS");
        ks.setAccessible(true);
        // KS is filled from the current status file before translating; with it, OLD_KEY's text
        // ends in " 0", where the rejected 0x65 key above got " 101".
        ks.set(TorleTro.wt, TorleTro.wt.fileManager.readStatus());
        assertEquals(Program.render("message.error.nostatusfile"),
                translate(new EncoderException(EncoderException.ErrorCode.STATUSFILE_NOT_FOUND)));
        assertEquals(Program.render("message.error.noeventfile"),
                translate(new EncoderException(EncoderException.ErrorCode.EVENTFILE_NOT_FOUND)));
        String config = translate(new EncoderException(EncoderException.ErrorCode.CONFIGFILE_PROBLEM, 0x4B));
        // The status code is appended in hex after the config text, 0x4B as " - code 4B" with a
        // newline.
        assertTrue(config, config.contains(Program.render("message.error.config2")) && config.endsWith(" - code 4B\n"));
        assertTrue(translate(new EncoderException(EncoderException.ErrorCode.OLD_KEY))
                .contains(Program.render("message.error.invalid3") + " 0"));
        assertEquals(Program.render("message.error.usb_write_error"),
                translate(new EncoderException(EncoderException.ErrorCode.USB_WRITE_ERROR)));
        assertEquals("ABORT", translate(new EncoderException(EncoderException.ErrorCode.ABORT)));

        // A ServiceException's own message wins; without one the code's default text is used.
        assertEquals("Told by the server", translate(new ServiceException(ServiceException.ErrorCode.KEY_ADDITION_DENIED,
                "Told by the server")));
        assertEquals(Program.render("message.error.addkey"),
                translate(new ServiceException(ServiceException.ErrorCode.KEY_ADDITION_DENIED)));
        assertEquals(Program.render("message.error.encoder.disabled"),
                translate(new ServiceException(ServiceException.ErrorCode.IRLINK_NOT_ENABLED)));
        assertEquals(Program.render("message.error.dedicated.vault"),
                translate(new ServiceException(ServiceException.ErrorCode.RETURN_TO_DEDICATED_VAULT)));
        assertTrue(translate(new ServiceException(ServiceException.ErrorCode.LOCKLIST_EVENTS_MISMATCH))
                .contains(Program.render("message.error.config1")));
        assertTrue(translate(new ServiceException(ServiceException.ErrorCode.KEY_COMM_FAIL)).contains("KEY_COMM_FAIL"));

        // An IOException is matched on its message: "Connection refused: connect" gets its own
        // text, others get the I/O text with the message appended after a space.
        assertEquals(Program.render("message.error.refused"), translate(new IOException("Connection refused: connect")));
        assertEquals(Program.render("message.error.io") + " broken", translate(new IOException("broken")));
        // InterruptedException messages select the grand master URL, firmware upgrade and timeout
        // texts.
        assertEquals(Program.render("message.error.masterurl"), translate(new InterruptedException("GM_Factory")));
        assertEquals(Program.render("message.error.firmwareup"), translate(new InterruptedException("FW_Upgrade")));
        assertEquals(Program.render("message.error.timeout"), translate(new InterruptedException("timeout")));
        assertEquals(Program.render("input.error.cancel"), translate(new InputCanceledException("x")));
        // An exception with no mapping is shown by its message alone.
        assertEquals("odd", translate(new IllegalStateException("odd")));
    }
}

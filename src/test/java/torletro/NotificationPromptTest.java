package torletro;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.NotificationServer;

/** The notification server's answers to prompts: a number, none (the program asks), a cancel. */
public class NotificationPromptTest {

    static NotificationServer ns;

    @BeforeClass
    public static void startProgram() throws Exception {
        ns = new NotificationServer();
        ns.start();
        Program.start(Program.startWeb(), "torletro.noprompt=true\n");
        Program.link("encoder", "0A0B0C0D");
        Program.waitForStatus("status.encoder.presentkey", 60);
    }

    @AfterClass
    public static void stop() throws Exception {
        Program.unplug();
        ns.stop();
    }

    @Test
    public void aNumberIsTakenAsTheInput() throws Exception {
        ns.addAnswer("4321");
        Program.configure("key 0x6C 00A1B2C4 20 0 0xD0 3 none");
        assertTrue(ns.received.contains("PROMPT PIN"));
    }

    @Test
    public void withNoNumberTheProgramAsksItself() throws Exception {
        Program.device("key 0x6C 00A1B2C4 20 0 0xD0 3 none");
        Program.answer(Program.render("key.error.pinrequired"), "4321");
        Program.waitForOperation("message.key.configured", 60);
        Program.removeKey();
    }

    @Test
    public void anUnknownWebStationIsRegisteredWithTheAnsweredNumber() throws Exception {
        ns.addAnswer("12345678");
        Program.link("webstation", "55555555");
        try {
            Program.waitFor("the web station registered", 60, () -> Program.web.links.contains("W55555555"));
            assertTrue(ns.received.contains("PROMPT CELLISSUE"));
        } finally {
            Program.link("encoder", "0A0B0C0D");
            Program.waitForStatus("status.encoder.presentkey", 60);
        }
    }

    @Test
    public void aNewPinIsAskedForByTheProgramsOwnDialog() throws Exception {
        Program.device("key 0x6C 00A1B2C5 20 0 0xD0 3 none");
        // The new PIN dialog takes the PIN twice, in its two editable fields, before the normal
        // PIN dialog asks for it once more.
        Program.answer(Program.render("key.error.new.pinrequired"), "5555", "5555");
        Program.answer(Program.render("key.error.pinrequired"), "5555");
        Program.waitForOperation("message.key.configured", 60);
        Program.removeKey();
    }

    @Test
    public void aCancelEndsTheInput() throws Exception {
        // Cancel as the answer ends the session with the cancel message instead of a configured
        // key.
        ns.addAnswer("cancel");
        Program.device("key 0x6C 00A1B2C4 20 0 0xD0 3 none");
        try {
            Program.waitForOperation("input.error.cancel", 60);
            assertTrue(ns.received.contains("PROMPT PIN"));
        } finally {
            Program.removeKey();
        }
    }
}

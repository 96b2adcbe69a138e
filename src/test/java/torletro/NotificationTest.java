package torletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import standin.LinkDevice;
import standin.NotificationServer;

/** The program in a child process reporting to the notification server, as a user runs it. */
public class NotificationTest {

    final Children children = new Children();
    NotificationServer ns;
    LinkDevice link;

    @After
    public void stopServers() throws Exception {
        children.end();
        if (link != null) {
            link.stop();
        }
        if (ns != null) {
            ns.stop();
        }
        if (Program.web != null) {
            Program.web.stop();
        }
    }

    void waitForMessage(String message) throws Exception {
        Program.waitFor(message, 60, () -> ns.received.contains(message));
    }

    @Test
    public void withoutTheServerTheProgramSaysSoAndEnds() throws Exception {
        // No notification server is started here, so the program reports its socket problem, and
        // clicking OK must end the process.
        Process p = children.start(Children.home("torletro.noprompt=true\n"), "torletro.ProgramDriver");
        Children.send(p, "click OK");
        Children.assertEnds(p);
        assertTrue(children.output.contains("There was a problem with establishing a notification socket"));
    }

    @Test
    public void startKeyInVerifyKeyOutShutDownAndPromptsAnswered() throws Exception {
        ns = new NotificationServer();
        ns.addAnswer("12345678"); // the link's issue number
        ns.addAnswer("12345678"); // the programmer's job code
        ns.start();
        String url = Program.startWeb();
        link = new LinkDevice("encoder", "44444444");
        link.start();
        File home = Children.home("torletro.noprompt=true\n");
        Process p = children.start(home, "torletro.ProgramDriver", "serverUrl=" + url);
        waitForMessage("STARTED");
        waitForMessage("PROMPT CELLISSUE");
        Program.waitFor("the link registered", 30, () -> Program.web.links.contains("V44444444"));

        link.command("key 0x6C 00B0B0B0 20 1 0xD0 3 none");
        // The messages follow the session: key in, the job code prompt, then verify; the progCode
        // field of the synchronization request carries the second queued answer.
        waitForMessage("KEY_IN K00B0B0B0 4078 mV PROG");
        waitForMessage("PROMPT JOBADMIN");
        waitForMessage("VERIFY");
        assertEquals("12345678", new String(Program.web.lastFields.get("getSynchronizationCmd.do").get("progCode")));
        link.command("remove");
        waitForMessage("KEY_OUT");

        Children.send(p, "exit");
        Children.assertEnds(p);
        // SHUT_DOWN must be the last message received, after exit.
        assertEquals("SHUT_DOWN", ns.received.get(ns.received.size() - 1));
        assertTrue(ns.received.toString(), ns.received.containsAll(Arrays.asList("STARTED", "VERIFY", "KEY_OUT")));
    }
}

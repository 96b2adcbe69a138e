package torletro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import standin.LinkDevice;

/** Single instance, prefs, exit and the server connection as a user runs them: the program in child processes. */
public class ProcessTest {

    final Children children = new Children();
    LinkDevice link;

    @After
    public void end() {
        children.end();
        if (link != null) {
            link.stop();
        }
    }

    @Test
    public void aSecondCopyEndsTheFirstThenRuns() throws Exception {
        Process first = children.start(Children.home(""), "torletro.TorleTro");
        Process second = children.start(Children.home(""), "torletro.TorleTro");
        Children.assertEnds(first);
        // The two-second wait checks that the second copy keeps running after it has ended the
        // first.
        Thread.sleep(2000);
        assertTrue(second.isAlive());
    }

    @Test
    public void exitSavesSettingsAndPrefsAndEnds() throws Exception {
        File home = Children.home("torletro.lastconfigid=42\nleft.over=1\n");
        Process p = children.start(home, "torletro.ProgramDriver", "serverUrl=http://127.0.0.1:1/", "accountName=acme");
        Children.send(p, "exit");
        Children.assertEnds(p);
        String prefs = new String(Files.readAllBytes(new File(home, "TorleTro.prefs").toPath()));
        // On exit the prefs keep lastconfigid and drop left.over, and the accountName argument is
        // saved to the settings file as server.account.
        assertTrue(prefs.contains("torletro.lastconfigid=42"));
        assertFalse(prefs.contains("left.over"));
        String settings = new String(Files.readAllBytes(new File(home, "CyberIREncoder.properties").toPath()));
        assertTrue(settings.contains("server.account=acme"));
    }

    @Test
    public void closingTheWindowFirstIconifiesThenEnds() throws Exception {
        Process p = children.start(Children.home(""), "torletro.ProgramDriver");
        Children.send(p, "close");
        Children.send(p, "state");
        // State 1 is Frame.ICONIFIED, so the first close only iconifies and the process stays
        // alive until the second close.
        Program.waitFor("the iconified state", 10, () -> children.output.contains("state 1"));
        assertTrue(p.isAlive());
        Children.send(p, "close");
        Children.assertEnds(p);
    }

    @Test
    public void exitInTheConnectionErrorDialogEnds() throws Exception {
        link = new LinkDevice("encoder", "0A0B0C0D");
        link.start();
        // With a link present, the server URL on port 1 is expected to bring up the connection
        // error dialog, whose Exit button must end the process.
        Process p = children.start(Children.home(""), "torletro.ProgramDriver", "serverUrl=http://127.0.0.1:1/");
        Children.send(p, "click Exit");
        Children.assertEnds(p);
    }
}

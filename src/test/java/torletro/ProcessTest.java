package torletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import standin.LinkDevice;

/** Jobs 2, 4, 5 and 7 as a user runs them: the program in child processes. */
public class ProcessTest {

    final List<Process> children = new ArrayList<Process>();
    final List<String> output = Collections.synchronizedList(new ArrayList<String>());
    LinkDevice link;

    @After
    public void end() {
        for (Process p : children) {
            p.destroyForcibly();
        }
        if (link != null) {
            link.stop();
        }
    }

    static File home(String prefs) throws Exception {
        File home = Files.createTempDirectory("torletro").toFile();
        Writer w = new FileWriter(new File(home, "TorleTro.prefs"));
        w.write("torletro.filetransferwait=300\n" + prefs);
        w.close();
        return home;
    }

    Process start(File home, String main, String... properties) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("--add-exports");
        cmd.add("java.base/com.sun.crypto.provider=ALL-UNNAMED");
        cmd.add("-Duser.home=" + home);
        for (String p : properties) {
            cmd.add("-D" + p);
        }
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(main);
        final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        children.add(p);
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line;
                while ((line = in.readLine()) != null) {
                    output.add(line);
                }
            } catch (Exception e) {
                // ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        // running once it has written its settings, which it does after taking the port
        Program.waitFor("the program to run", 30, () -> new File(home, "CyberIREncoder.properties").exists());
        return p;
    }

    static void send(Process p, String line) throws Exception {
        p.getOutputStream().write((line + "\n").getBytes());
        p.getOutputStream().flush();
    }

    static void assertEnds(Process p) throws Exception {
        assertTrue("the program should end", p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }

    @Test
    public void aSecondCopyEndsTheFirstThenRuns() throws Exception {
        Process first = start(home(""), "torletro.TorleTro");
        File secondHome = home("");
        Process second = start(secondHome, "torletro.TorleTro");
        assertEnds(first);
        Thread.sleep(2000);
        assertTrue(second.isAlive());
    }

    @Test
    public void exitSavesSettingsAndPrefsAndEnds() throws Exception {
        File home = home("torletro.lastconfigid=42\nleft.over=1\n");
        Process p = start(home, "torletro.ProgramDriver", "serverUrl=http://127.0.0.1:1/", "accountName=acme");
        send(p, "exit");
        assertEnds(p);
        String prefs = new String(Files.readAllBytes(new File(home, "TorleTro.prefs").toPath()));
        assertTrue(prefs.contains("torletro.lastconfigid=42"));
        assertFalse(prefs.contains("left.over"));
        String settings = new String(Files.readAllBytes(new File(home, "CyberIREncoder.properties").toPath()));
        assertTrue(settings.contains("server.account=acme"));
    }

    @Test
    public void closingTheWindowFirstIconifiesThenEnds() throws Exception {
        Process p = start(home(""), "torletro.ProgramDriver");
        send(p, "close");
        send(p, "state");
        Program.waitFor("the iconified state", 10, () -> output.contains("state 1"));
        assertTrue(p.isAlive());
        send(p, "close");
        assertEnds(p);
    }

    @Test
    public void exitInTheConnectionErrorDialogEnds() throws Exception {
        link = new LinkDevice("encoder", "0A0B0C0D");
        link.start();
        Process p = start(home(""), "torletro.ProgramDriver", "serverUrl=http://127.0.0.1:1/");
        send(p, "click Exit");
        assertEnds(p);
    }
}

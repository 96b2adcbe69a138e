package torletro;

import static org.junit.Assert.assertEquals;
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

/** Test helper: the program started in child JVMs, as a user starts it, with their output kept. */
final class Children {

    final List<Process> processes = new ArrayList<Process>();
    final List<String> output = Collections.synchronizedList(new ArrayList<String>());

    void end() {
        for (Process p : processes) {
            p.destroyForcibly();
        }
    }

    /** A new home folder holding prefs with these lines. */
    static File home(String prefs) throws Exception {
        File home = Files.createTempDirectory("torletro").toFile();
        Writer w = new FileWriter(new File(home, "TorleTro.prefs"));
        w.write("torletro.filetransferwait=300\n" + prefs);
        w.close();
        return home;
    }

    /** Starts a main class with the test class path, and waits until the program has taken its port. */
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
        processes.add(p);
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
        // it writes its settings once it has taken the port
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
}

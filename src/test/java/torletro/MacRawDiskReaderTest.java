package torletro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Mac path: files read from the raw FAT16 volume of the link, here an image made by dosfstools and mtools. */
public class MacRawDiskReaderTest {

    static File image;
    static byte[] status = new byte[89];
    static byte[] events = new byte[1500];

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        assertEquals(String.join(" ", cmd), 0, p.waitFor());
    }

    @BeforeClass
    public static void makeImage() throws Exception {
        File dir = Files.createTempDirectory("fat").toFile();
        image = new File(dir, "link.img");
        for (int k = 0; k < status.length; k++) {
            status[k] = (byte) k;
        }
        for (int k = 0; k < events.length; k++) {
            events[k] = (byte) (k * 7);
        }
        File kst = new File(dir, "CYBERKEY.KST");
        File kvt = new File(dir, "CYBERKEY.KVT");
        Files.write(kst.toPath(), status);
        Files.write(kvt.toPath(), events);
        run("mkfs.fat", "-F", "16", "-n", "IR ENCODER", "-C", image.getPath(), "16384");
        run("mcopy", "-i", image.getPath(), kst.getPath(), "::CYBERKEY.KST");
        run("mcopy", "-i", image.getPath(), kvt.getPath(), "::CYBERKEY.KVT");
    }

    @Test
    public void readsTheStatusAndEventFiles() throws Exception {
        MacRawDiskReader reader = new MacRawDiskReader(image.getPath());
        assertArrayEquals(status, reader.getUSBMacFile("CYBERKEY.KST"));
        // longer than a sector, and named in lower case
        assertArrayEquals(events, reader.getUSBMacFile("cyberkey.kvt"));
        reader.closeBuffStream();
    }

    @Test
    public void aMissingOrBadNameIsAnError() throws Exception {
        MacRawDiskReader reader = new MacRawDiskReader(image.getPath());
        try {
            reader.getUSBMacFile("CYBERKEY.KCG");
            fail("not on the volume");
        } catch (FileNotFoundException e) {
            // expected
        }
        try {
            reader.getUSBMacFile("CYBERKEY.");
            fail("a name may not end with a dot");
        } catch (IOException e) {
            assertEquals(IOException.class, e.getClass());
        }
    }
}

/*
 * Builds FAT volume images with mkfs.fat and mcopy and checks that MacRawDiskReader returns each
 * file's bytes unchanged. makeImage builds one FAT16 image shared by the tests; the FAT12 test
 * builds its own, and the truncation test cuts a copy of the shared one. Errors are told apart by
 * exception class: a missing name gives FileNotFoundException, while a cut file or a bad name
 * gives a plain IOException.
 */
package torletro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Mac path: files read from the raw FAT16 volume of the link, here an image made by dosfstools and mtools. */
public class MacRawDiskReaderTest {

    static File image;
    static byte[] status = new byte[89];
    static byte[] events = new byte[1500];

    static void run(String... cmd) throws Exception {
        // inheritIO sends the tool's output to the test's own, and the assertion message is the
        // whole command, so a failing or absent mkfs.fat or mcopy names itself.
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
        // -C creates the image file with its size in 1 KiB blocks, here 16 MiB, and -n sets the
        // volume label.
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

    @Test(timeout = 20000)
    public void aVolumeThatEndsInsideAFileIsAnError() throws Exception {
        byte[] all = Files.readAllBytes(image.toPath());
        String latin = new String(all, StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps each byte to one char and back, so indexOf on the strings gives the byte
        // offset where the event file's data starts in the image.
        int at = latin.indexOf(new String(events, 0, 64, StandardCharsets.ISO_8859_1));
        File cut = new File(image.getParentFile(), "cut.img");
        // Keeping 700 bytes past that offset leaves the file's start on the volume but not its
        // end; the timeout fails the test if the reader never returns.
        Files.write(cut.toPath(), Arrays.copyOf(all, at + 700));
        MacRawDiskReader reader = new MacRawDiskReader(cut.getPath());
        try {
            reader.getUSBMacFile("CYBERKEY.KVT");
            fail("only 700 of its 1500 bytes are on the volume");
        } catch (IOException e) {
            assertEquals(IOException.class, e.getClass());
        }
        reader.closeBuffStream();
    }

    /** Bytes that differ from one sector to the next. */
    static byte[] data(int length, int seed) {
        byte[] b = new byte[length];
        for (int k = 0; k < length; k++) {
            // k / 512 adds one more for each 512-byte sector, and the seed keeps the two data
            // files apart.
            b[k] = (byte) (k * 7 + k / 512 + seed);
        }
        return b;
    }

    @Test
    public void aFat12FileIsReadClusterByClusterThroughTheFat() throws Exception {
        File dir = Files.createTempDirectory("fat12").toFile();
        File fat12 = new File(dir, "link.img");
        // -s 4 gives four 512-byte sectors a cluster, 2048 bytes, so 5000 bytes need three
        // clusters; the 4096 KiB image also holds the 600000-byte zero file.
        run("mkfs.fat", "-F", "12", "-s", "4", "-C", fat12.getPath(), "4096");
        byte[][] files = { data(5000, 1), new byte[600000], data(5000, 2) };
        String[] names = { "FIRST.BIN", "PAD.BIN", "LAST.BIN" };
        for (int k = 0; k < files.length; k++) {
            File f = new File(dir, names[k]);
            Files.write(f.toPath(), files[k]);
            run("mcopy", "-i", fat12.getPath(), f.getPath(), "::" + names[k]);
        }
        MacRawDiskReader reader = new MacRawDiskReader(fat12.getPath());
        // four sectors a cluster, so the file spans three clusters
        assertArrayEquals(files[0], reader.getMacFile("FIRST.BIN"));
        // past the first 600000 bytes of the volume
        assertArrayEquals(files[2], reader.getMacFile("LAST.BIN"));
        reader.closeBuffStream();
    }

    @Test
    public void aMissingOrBadNameIsAnError() throws Exception {
        MacRawDiskReader reader = new MacRawDiskReader(image.getPath());
        try {
            // A name absent from the volume raises FileNotFoundException, itself an IOException,
            // while a name ending in a dot must raise a plain IOException.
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

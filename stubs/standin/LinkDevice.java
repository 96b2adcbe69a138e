/*
 * Stand-in for the link device (IR encoder, USB station, web station, key vault, RFID card reader,
 * USB key): a host this machine lacks. It plays the link's drive the way FileManager, KeyStatus,
 * KeySessionHandler and NetworkSettings read and write it: a folder under /media holding the
 * status file CYBERKEY.KST and the event file CYBERKEY.KVT, answering the command and firmware
 * files that the program writes there. Not the real device: keys, cards and the door are played
 * by commands, one a line on standard input.
 *
 *   java -cp target/torletro.jar standin.LinkDevice KIND LINKID
 *     KIND: encoder | usbstation | webstation | vault | reader | usbkey; LINKID: 8 hex digits
 *
 *   key PID KEYID SWV PROGRAMMER BATTERY EVENTS CHARGE [CONFIGID]
 *                                                       present a key, e.g. key 0x6C 00A1B2C3 20 0 0xD0 12 none
 *                                                       (PROGRAMMER 0 or 1, CHARGE none | charging | charged,
 *                                                       CONFIGID the config ID its event file shows, 255 if left out)
 *   remove                                              the key leaves (a USB key's folder goes)
 *   card TYPE IDHEX                                     present a card on a reader or vault
 *   door open | door close                              a vault's door
 *   quit                                                end, removing the folder
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import torletro.Util;

public class LinkDevice {

    static final String[] FILES = { "CYBERKEY.KCG", "Firmware.KCG", "ENCODEFW.BIN", "WebStation.KCG" };
    static final int EVENT_LENGTH = 256;

    // the stand-in's own network settings, read back by a network settings request
    static final int[] IP = { 10, 0, 0, 50 }, SUBNET = { 255, 255, 255, 0 }, GATEWAY = { 10, 0, 0, 1 },
            DNS = { 10, 0, 0, 2 }, SERVER_IP = { 10, 0, 0, 3 };
    static final String SERVER_NAME = "keys.example.com", ACCOUNT = "demo", ROOT_DIR = "/";
    static final int PORT = 8080;

    final String kind;
    final File folder;
    final byte[] linkId;
    int usbVersion = 10, webVersion = 10, rfidVersion = 10;

    // the present key
    boolean keyPresent;
    int pid, swv, hwv = 15, battery, events, chargeByte;
    boolean programmer;
    byte[] keyId = new byte[4];
    long configId = 0xFFFFFFFFL;
    int eventConfigId = 255;
    byte[] networkBlock;

    // vault and reader
    int cardType;
    byte[] cardBytes;
    long cardTime, doorTime = System.currentTimeMillis();
    boolean doorOpen, demoMode;

    /** Every file the program wrote, as printed: its name and its bytes in hex. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private volatile boolean running = true;

    public LinkDevice(String kind, String linkIdHex) {
        this.kind = kind;
        this.linkId = hex(linkIdHex);
        if (kind.equals("vault")) {
            linkId[3] = 0x63; // a vault's ID ends in 'c'
        }
        this.folder = new File("/media", folderName(kind));
    }

    static String folderName(String kind) {
        if (kind.equals("encoder")) return "IR ENCODER";
        if (kind.equals("usbstation")) return "USB STATION";
        if (kind.equals("webstation")) return "WEB STATION";
        if (kind.equals("vault")) return "KEY VAULT1";
        if (kind.equals("reader")) return "RFID READER";
        if (kind.equals("usbkey")) return "USBKey";
        throw new IllegalArgumentException("unknown link kind: " + kind);
    }

    public File getFolder() {
        return folder;
    }

    public synchronized void start() throws IOException {
        if (kind.equals("usbkey")) {
            // the USB key is its own link
            present(0x71, linkId, 3, false, 0xA0, 5, 0, 255);
        } else {
            writeFiles();
        }
        Thread watcher = new Thread() {
            public void run() {
                watch();
            }
        };
        watcher.setDaemon(true);
        watcher.start();
        System.out.println("link " + kind + " ready in " + folder);
    }

    public synchronized void stop() {
        running = false;
        deleteFolder();
    }

    private void deleteFolder() {
        // a drive goes at once: the folder is moved aside whole, then emptied
        File aside = new File(folder.getParentFile(), "." + folder.getName() + ".gone");
        emptyAndRemove(aside);
        try {
            Files.move(folder.toPath(), aside.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            return; // no folder
        }
        emptyAndRemove(aside);
    }

    private static void emptyAndRemove(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        dir.delete();
    }

    /** Carries out one command line; returns false on quit. */
    public synchronized boolean command(String line) throws IOException {
        String[] w = line.trim().split("\\s+");
        if (w[0].equals("key")) {
            int pid = Integer.decode(w[1]);
            int charge = w[7].equals("charging") ? 1 : w[7].equals("charged") ? 2 : 0;
            present(pid, hex(w[2]), Integer.decode(w[3]), w[4].equals("1"), Integer.decode(w[5]),
                    Integer.decode(w[6]), charge, w.length > 8 ? Integer.decode(w[8]) : 255);
        } else if (w[0].equals("remove")) {
            keyPresent = false;
            if (kind.equals("usbkey")) {
                deleteFolder();
                return true;
            }
        } else if (w[0].equals("card")) {
            cardType = Integer.decode(w[1]);
            cardBytes = hex(w[2]);
            cardTime = System.currentTimeMillis();
        } else if (w[0].equals("door")) {
            doorOpen = w[1].equals("open");
            doorTime = System.currentTimeMillis();
        } else if (w[0].equals("quit")) {
            stop();
            return false;
        } else if (w[0].length() > 0) {
            System.out.println("unknown command: " + line);
        }
        writeFiles();
        return true;
    }

    private void present(int pid, byte[] id, int swv, boolean programmer, int battery, int events, int charge,
            int eventConfig) throws IOException {
        this.pid = pid;
        this.keyId = id;
        this.swv = swv;
        this.programmer = programmer;
        this.battery = battery;
        this.events = events;
        // the charge bits KeyStatus reads: in progress is the lower bit, done the upper one
        int charging = 0x01, charged = 0x02;
        if (pid == 0x6C) {
            charging = 0x04;
            charged = 0x08;
        } else if (pid == 0x6E) {
            charging = 0x20;
            charged = 0x10;
        }
        chargeByte = charge == 1 ? charging : charge == 2 ? charged : 0;
        eventConfigId = eventConfig; // 255: a fresh read
        networkBlock = null;
        keyPresent = true;
        writeFiles();
    }

    // ---------------------------------------------------------------- files

    private boolean isCabinet() {
        return kind.equals("vault") || kind.equals("reader");
    }

    byte[] buildStatus() {
        byte[] s = new byte[(isCabinet() ? 120 : 89) - 2];
        if (keyPresent) {
            s[0] = (byte) pid;
            s[1] = (byte) ((swv & 0x7F) | (programmer ? 0x80 : 0));
            s[2] = (byte) hwv;
            System.arraycopy(keyId, 0, s, 3, 4);
            s[7] = Util.CRC8(s, 7);
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            s[24] = (byte) (now.get(Calendar.SECOND) * 4);
            s[25] = (byte) now.get(Calendar.MINUTE);
            s[26] = (byte) now.get(Calendar.HOUR_OF_DAY);
            s[27] = (byte) now.get(Calendar.DAY_OF_MONTH);
            s[28] = (byte) (now.get(Calendar.MONTH) + 1);
            s[30] = (byte) (now.get(Calendar.YEAR) - 1996);
            s[32] = 0x01;
            for (int k = 0; k < 4; k++) {
                s[33 + k] = (byte) (configId >> (8 * k)); // least significant first
            }
            s[44] = (byte) (events >> 8);
            s[45] = (byte) events;
            s[48] = 0; // key present
            s[49] = s[0];
            s[50] = (byte) (swv & 0x7F);
            // battery level and low-battery threshold (about 3.5 V), where KeyStatus reads them
            if (pid == 109) {
                s[49 + 24] = (byte) battery;
                s[49 + 10] = 0x07;
            } else {
                s[49 + 10] = (byte) battery;
                if (pid == 108) {
                    s[49 + 24] = (byte) 178;
                } else if (pid == 110 || pid == 113) {
                    s[49 + 24] = (byte) 135;
                }
            }
            s[49 + 23] = (byte) chargeByte;
        } else {
            s[48] = 0x40; // no key
        }

        byte[] id = new byte[8];
        if (isCabinet()) {
            // bytes 8-15 binary
            id[0] = (byte) (kind.equals("vault") ? 'W' : 'c');
            id[1] = (byte) usbVersion;
            id[2] = (byte) webVersion;
            System.arraycopy(linkId, 0, id, 3, 4);
            id[7] = Util.CRC8(id, 7);
            System.arraycopy(id, 0, s, 8, 8);
            s[17] = (byte) rfidVersion;
            s[18] = 1;
            s[19] = 2;
            fillCabinet(s);
        } else {
            // bytes 8-23: 16 hex ASCII characters
            char type = kind.equals("encoder") ? 'V' : kind.equals("usbstation") ? 'v'
                    : kind.equals("webstation") ? 'W' : 'U';
            id[0] = (byte) type;
            id[1] = (byte) usbVersion;
            id[2] = (byte) webVersion;
            System.arraycopy(linkId, 0, id, 3, 4);
            byte[] ascii = Util.binaryToHexAscii(id);
            System.arraycopy(ascii, 0, s, 8, 16);
        }
        return Util.makeCRC16(s, s.length);
    }

    private void fillCabinet(byte[] s) {
        long now = System.currentTimeMillis();
        // the seven system status bytes from 87
        s[87] = (byte) ((keyPresent ? 0x01 : 0) | 0x02 | 0x04 | 0x08);
        s[88] = (byte) (doorOpen ? 0x40 : 0);
        s[91] = (byte) (demoMode ? 0x02 : 0);
        // door status from 94: open flag, then eighths of a second since it changed
        s[94] = (byte) (doorOpen ? 1 : 0);
        putEighths(s, 96, now - doorTime);
        // the card from 98: type, status, eighths of a second since the read, data
        if (cardBytes != null) {
            s[98] = (byte) cardType;
            putEighths(s, 100, now - cardTime);
            int at = cardType == 2 ? 5 : (cardType == 1 || cardType == 3) ? 6 : 4;
            if (cardType == 1 && cardBytes.length > 4) {
                s[98 + 4] = 0x40; // one block: 7 ID bytes
            }
            System.arraycopy(cardBytes, 0, s, 98 + at, Math.min(cardBytes.length, 20 - at));
        }
    }

    private static void putEighths(byte[] s, int at, long millis) {
        long eighths = Math.min(millis / 125, 0xFFFF);
        s[at] = (byte) eighths;
        s[at + 1] = (byte) (eighths >> 8);
    }

    byte[] buildEvents() {
        byte[] e = new byte[EVENT_LENGTH];
        e[0] = 0x33;
        e[48] = 0; // ready
        if (networkBlock != null) {
            System.arraycopy(networkBlock, 0, e, kind.equals("vault") ? 87 : 75, 150);
        }
        int at = EVENT_LENGTH - 14;
        System.arraycopy(Util.longToFourBEBytes(eventConfigId), 0, e, at, 4);
        return e;
    }

    synchronized void writeFiles() throws IOException {
        if (!running) {
            return;
        }
        // a drive comes with its files: a new one is filled aside and the folder moved in whole
        File dir = folder;
        if (!folder.exists()) {
            dir = new File(folder.getParentFile(), "." + folder.getName() + ".new");
            emptyAndRemove(dir);
            dir.mkdirs();
        }
        writeWhole(dir, "CYBERKEY.KVT", buildEvents());
        writeWhole(dir, "CYBERKEY.KST", buildStatus());
        if (dir != folder) {
            Files.move(dir.toPath(), folder.toPath(), StandardCopyOption.ATOMIC_MOVE);
        }
    }

    private static void writeWhole(File dir, String name, byte[] b) throws IOException {
        File tmp = new File(dir, "." + name + ".tmp");
        Files.write(tmp.toPath(), b);
        Files.move(tmp.toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    // ---------------------------------------------------------------- commands from the program

    private void watch() {
        long[] lastSize = new long[FILES.length];
        while (running) {
            try {
                Thread.sleep(50);
                for (int k = 0; k < FILES.length; k++) {
                    File f = new File(folder, FILES[k]);
                    long size = f.exists() ? f.length() : 0;
                    // taken once its size holds still between two looks
                    if (size > 0 && size == lastSize[k]) {
                        byte[] b = Files.readAllBytes(f.toPath());
                        f.delete();
                        lastSize[k] = 0;
                        received.add(FILES[k] + " " + Util.bytesToHexString(b));
                        System.out.println(received.get(received.size() - 1));
                        answer(FILES[k], b);
                    } else {
                        lastSize[k] = size;
                    }
                }
                if (isCabinet() && folder.exists()) {
                    writeFiles(); // the card and door times count up
                }
            } catch (Exception e) {
                if (running) {
                    e.printStackTrace();
                }
            }
        }
    }

    synchronized void answer(String name, byte[] b) throws IOException {
        if (!name.equals("CYBERKEY.KCG")) {
            // a firmware image: byte 0 names it, byte 1 the new version
            int version = b.length > 1 ? b[1] & 0xFF : 0;
            switch (b[0]) {
                case 'U': usbVersion = version; break;
                case 'W': webVersion = version; break;
                case 'R': rfidVersion = version; break;
                case 'K':
                    swv = version;
                    if (pid == 0x71 && b.length > 2) {
                        hwv = b[2] & 0xFF;
                    }
                    break;
                default: break;
            }
        } else if (b.length >= 20) {
            boolean vault = kind.equals("vault");
            if ((!vault && b[1] == 0x73) || (vault && b[1] == 0x7F && b[12] == 0x73)) {
                networkBlock = networkSettings();
            } else if (b[1] == 0x7F && b[12] == 0x6B && b[13] == 0x21) {
                demoMode = true;
            }
            boolean noConfig = (b[16] & b[17] & b[18] & b[19]) == (byte) 0xFF;
            if (!noConfig && keyPresent) {
                long id = ((b[16] & 0xFFL) << 24) | ((b[17] & 0xFF) << 16) | ((b[18] & 0xFF) << 8) | (b[19] & 0xFF);
                configId = id;
                eventConfigId = (int) id;
            }
        }
        writeFiles();
    }

    static byte[] networkSettings() {
        byte[] n = new byte[150];
        int[][] ips = { IP, SUBNET, GATEWAY, DNS, SERVER_IP };
        for (int k = 0; k < ips.length; k++) {
            for (int j = 0; j < 4; j++) {
                n[4 * k + j] = (byte) ips[k][j];
            }
        }
        putText(n, 20, 64, SERVER_NAME);
        putText(n, 84, 32, ACCOUNT);
        putText(n, 116, 32, ROOT_DIR);
        n[148] = (byte) PORT; // little endian
        n[149] = (byte) (PORT >> 8);
        return n;
    }

    private static void putText(byte[] n, int at, int max, String text) {
        byte[] t = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(t, 0, n, at, Math.min(t.length, max));
    }

    static byte[] hex(String s) {
        if (s.startsWith("0x") || s.startsWith("0X")) {
            s = s.substring(2);
        }
        return Util.hexAsciiToBinary(s.getBytes(StandardCharsets.US_ASCII));
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: LinkDevice encoder|usbstation|webstation|vault|reader|usbkey LINKID");
            System.exit(2);
        }
        final LinkDevice device = new LinkDevice(args[0], args[1]);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                device.stop();
            }
        });
        device.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            try {
                if (!device.command(line)) {
                    System.exit(0);
                }
            } catch (RuntimeException e) {
                System.out.println("bad command: " + line + " (" + e + ")");
            }
        }
        // no more input: keep playing the link until stopped
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}

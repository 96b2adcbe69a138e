/*
 * Stand-in for the web service at <server URL>/services/cellnode/*.do: a host this machine lacks.
 * A plain HTTP server on 127.0.0.1 that registers links and keys and hands out commands and key
 * configurations shaped the way TorleTroClient and WorkerThread read them. Not the real service:
 * its state comes from a settings file (a sample is stubs/webservice.properties) and lives in
 * memory; the commands it hands out only carry what the link stand-in (LinkDevice) acts on.
 *
 *   java -cp target/torletro.jar standin.WebService PORT stubs/webservice.properties
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import torletro.ServiceException.ErrorCode;
import torletro.Util;

public class WebService implements HttpHandler {

    /** A key the service knows. */
    public static class Key {
        public String name;
        public String pin;
        public Set<Integer> jobs = new HashSet<Integer>();
        public boolean wantsNewPin;
    }

    /** The answer to a request: a status and a body. */
    static class Answer {
        int status;
        byte[] body;

        Answer(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    static final String[][] LINK_FIRMWARE = {
        { "encoderFirmware", "U" }, { "stationFirmware", "U" }, { "webstationFirmware", "W" },
        { "vaultUSBFirmware", "U" }, { "vaultWEBFirmware", "W" }, { "vaultRFIDFirmware", "R" } };

    public final Properties serverProperties = new Properties();
    public String issuePassword;
    public final Set<String> linkIssueNumbers = new HashSet<String>();
    public final Set<String> links = Collections.synchronizedSet(new HashSet<String>());
    public final Set<String> webConfigLinks = Collections.synchronizedSet(new HashSet<String>());
    public final Set<String> dedicatedKeyVaults = Collections.synchronizedSet(new HashSet<String>());
    public final Map<String, String> keyIssueNumbers = new HashMap<String, String>();
    public final Map<String, Key> keys = Collections.synchronizedMap(new HashMap<String, Key>());
    /** Every request, as "NAME.do", in the order it came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** The fields of the last request of each name. */
    public final Map<String, Map<String, byte[]>> lastFields = Collections.synchronizedMap(new HashMap<String, Map<String, byte[]>>());

    private int nextConfigId = 0x1000;
    private HttpServer server;

    public WebService(Properties settings) {
        for (String name : settings.stringPropertyNames()) {
            String value = settings.getProperty(name).trim();
            if (name.startsWith("server.")) {
                serverProperties.setProperty(name.substring(7), value);
            } else if (name.startsWith("keyIssue.")) {
                keyIssueNumbers.put(name.substring(9), value);
            } else if (name.startsWith("key.") && name.indexOf('.', 4) < 0) {
                key(name.substring(4)).name = value;
            } else if (name.startsWith("key.")) {
                Key key = key(name.substring(4, name.indexOf('.', 4)));
                if (name.endsWith(".pin")) {
                    key.pin = value;
                } else if (name.endsWith(".jobs")) {
                    for (String job : list(value)) {
                        key.jobs.add(Integer.valueOf(job));
                    }
                } else if (name.endsWith(".newPin")) {
                    key.wantsNewPin = Boolean.parseBoolean(value);
                }
            }
        }
        issuePassword = settings.getProperty("issuePassword");
        linkIssueNumbers.addAll(list(settings.getProperty("linkIssueNumbers", "")));
        links.addAll(list(settings.getProperty("links", "")));
        webConfigLinks.addAll(list(settings.getProperty("webConfigLinks", "")));
        dedicatedKeyVaults.addAll(list(settings.getProperty("dedicatedKeyVaults", "")));
    }

    private Key key(String serial) {
        Key key = keys.get(serial);
        if (key == null) {
            key = new Key();
            keys.put(serial, key);
        }
        return key;
    }

    private static List<String> list(String s) {
        List<String> out = new ArrayList<String>();
        for (String part : s.split("[,\\s]+")) {
            if (part.length() > 0) {
                out.add(part);
            }
        }
        return out;
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
        System.out.println("web service on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange ex) throws IOException {
        Answer answer;
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Map<String, byte[]> fields = new HashMap<String, byte[]>();
        try {
            fields = parseBody(ex);
            if (path.contains("services/cellnode/") && name.endsWith(".do")) {
                requests.add(name);
                lastFields.put(name, fields);
                answer = answer(name.substring(0, name.length() - 3), fields);
            } else if (ex.getRequestMethod().equals("GET")) {
                answer = linkFirmware(path);
            } else {
                answer = new Answer(404, bytes("not found"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = new Answer(500, bytes(e.toString()));
        }
        System.out.println(ex.getRequestMethod() + " " + path + " cellNodeID=" + text(fields, "cellNodeID")
                + " -> " + answer.status);
        ex.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(answer.body);
        out.close();
    }

    // ---------------------------------------------------------------- the answers

    synchronized Answer answer(String name, Map<String, byte[]> f) throws IOException {
        String link = text(f, "cellNodeID");
        if (name.equals("getServerProperties")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            serverProperties.store(out, null);
            return ok(out.toByteArray());
        }
        if (name.equals("checkLinkExists")) {
            if (!links.contains(link)) {
                return error(ErrorCode.CELLNODE_DOESNT_EXIST, "This link is not registered");
            }
            return new Answer(dedicatedKeyVaults.contains(link) ? 242 : 200, new byte[0]);
        }
        if (name.equals("issue")) {
            String password = text(f, "issuePassword");
            String number = text(f, "issueNumber");
            if ((password != null && password.equals(issuePassword))
                    || (number != null && linkIssueNumbers.contains(number))) {
                links.add(link);
                return ok(new byte[0]);
            }
            return error(ErrorCode.UNKNOWN_ISSUE_NUMBER, "Unknown issue number");
        }
        if (name.equals("issueKey")) {
            String keyName = keyIssueNumbers.get(text(f, "issueNumber"));
            if (keyName == null) {
                return error(ErrorCode.UNKNOWN_ISSUE_NUMBER, "Unknown issue number");
            }
            key(text(f, "keySerial")).name = keyName;
            return ok(bytes("1"));
        }
        if (name.equals("checkCanTouchKey")) {
            if (!links.contains(link)) {
                return error(ErrorCode.CELLNODE_DOESNT_EXIST, "This link is not registered");
            }
            if (!keys.containsKey(keySerial(f.get("status")))) {
                return error(ErrorCode.KEY_DOESNT_EXIST, "This key is not known");
            }
            return ok(new byte[0]);
        }
        if (name.equals("getSynchronizationCmd")) {
            byte[] status = f.get("status");
            Key key = keys.get(keySerial(status));
            int progCode = Integer.parseInt(text(f, "progCode"));
            boolean programmer = (status[1] & 0x80) != 0 && status[0] != 0x6A;
            if (programmer && progCode != -1 && (key == null || !key.jobs.contains(progCode))) {
                return error(ErrorCode.PROG_JOB_NOT_FOUND, "Job code not found");
            }
            return ok(command(0x11, 0xFFFFFFFFL));
        }
        if (name.equals("getKeyConfig2")) {
            return keyConfig(link, f);
        }
        if (name.equals("confirmWebStationConfig")) {
            webConfigLinks.remove(link);
            return ok(new byte[0]);
        }
        if (name.equals("sendStatusReport")) {
            byte[] status = f.get("statusData");
            if (webConfigLinks.contains(link)) {
                return new Answer(240, new byte[0]);
            }
            if (status != null && status.length == 120 && status[8] == 'W') { // a vault
                return new Answer(dedicatedKeyVaults.contains(link) ? 242 : 241, new byte[0]);
            }
            return ok(new byte[0]);
        }
        if (name.equals("getFirmware")) {
            return ok(keyFirmware(Integer.parseInt(text(f, "version")), f.get("status")));
        }
        String[] commands = { "getLockListBytesRequest", "getGMBytesRequest", "getProgConfig",
            "getWebStationConfig", "initializeKey", "getGMFactoryConfig" };
        int index = Arrays.asList(commands).indexOf(name);
        if (index >= 0) {
            return ok(command(0x20 + index, 0xFFFFFFFFL));
        }
        // saveKeyEvents, addCellnodeEvent, issueCard, sendCardData and the rest are kept
        return ok(new byte[0]);
    }

    private Answer keyConfig(String link, Map<String, byte[]> f) throws UnsupportedEncodingException {
        if (!links.contains(link)) {
            return error(ErrorCode.CELLNODE_DOESNT_EXIST, "This link is not registered");
        }
        Key key = keys.get(keySerial(f.get("status")));
        if (key == null) {
            return error(ErrorCode.KEY_DOESNT_EXIST, "This key is not known");
        }
        String newPin = text(f, "newPIN");
        if (key.wantsNewPin) {
            if (newPin == null) {
                return error(ErrorCode.PIN_INPUT_REQUIRED, "A new PIN is required");
            }
            key.pin = newPin;
            key.wantsNewPin = false;
        }
        int configId = nextConfigId++;
        byte[] name = key.name.getBytes("UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = 24 + name.length;
        writeInt(out, size);
        writeInt(out, Util.getVidexTime() + 86400); // expires in a day
        writeInt(out, configId);
        writeInt(out, 0); // locks
        out.write(0); // recurring
        out.write(0); // not disabled
        out.write(new byte[5], 0, 5);
        out.write(name.length);
        out.write(name, 0, name.length);
        if (key.pin != null) {
            out.write(0xFF);
            byte[] sha = Util.stringPinToBytes(key.pin);
            out.write(sha, 0, sha.length);
        }
        byte[] cmd = command(0x12, configId);
        out.write(cmd, 0, cmd.length);
        return ok(out.toByteArray());
    }

    /** A command shaped like KeySessionHandler's own, with a config ID in bytes 16-19. */
    static byte[] command(int kind, long configId) {
        byte[] data = new byte[44];
        data[0] = 51;
        data[1] = (byte) kind;
        data[5] = 46; // length with the CRC
        System.arraycopy(Util.longToFourBEBytes(configId), 0, data, 16, 4);
        return Util.makeCRC16(data, data.length);
    }

    private byte[] keyFirmware(int version, byte[] status) {
        int pid = status[0] & 0xFF;
        if (version == 0) {
            String listed = pid == 113 ? serverProperties.getProperty("keyFirmware113SWVer", "0")
                    + String.format("%02d", Integer.parseInt(serverProperties.getProperty("keyFirmware113HWVer", "0")))
                    : serverProperties.getProperty("keyFirmware" + pid + "Ver", "0");
            version = Integer.parseInt(listed);
        }
        if (pid == 113) {
            return image('K', version / 100, version % 100); // e.g. 315: software 3, hardware 15
        }
        return image('K', version, 0);
    }

    private Answer linkFirmware(String path) {
        for (String[] fw : LINK_FIRMWARE) {
            String fwPath = serverProperties.getProperty(fw[0] + "Path");
            if (fwPath != null && fwPath.length() > 0 && path.endsWith("/" + fwPath)) {
                int version = Integer.parseInt(serverProperties.getProperty(fw[0] + "Ver", "0"));
                return ok(image(fw[1].charAt(0), version, 0));
            }
        }
        return new Answer(404, bytes("not found"));
    }

    /** A firmware image in the link stand-in's convention: the firmware's letter, then the version. */
    static byte[] image(char kind, int version, int second) {
        byte[] b = new byte[64];
        b[0] = (byte) kind;
        b[1] = (byte) version;
        b[2] = (byte) second;
        return b;
    }

    static String keySerial(byte[] status) {
        return Util.makeStringID("K", Arrays.copyOfRange(status, 3, 7));
    }

    private static Answer ok(byte[] body) {
        return new Answer(200, body);
    }

    private static Answer error(ErrorCode code, String message) {
        return new Answer(555, bytes("ERROR\n" + code.ordinal() + "\n\n" + message + "\n"));
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(Util.longToFourBEBytes(v), 0, 4);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static String text(Map<String, byte[]> f, String name) {
        byte[] b = f.get(name);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- request bodies

    static Map<String, byte[]> parseBody(HttpExchange ex) throws IOException {
        Map<String, byte[]> fields = new HashMap<String, byte[]>();
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null) {
            return fields;
        }
        if (type.startsWith("multipart/form-data")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            parseMultipart(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), fields);
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            bytes(URLDecoder.decode(pair.substring(eq + 1), "UTF-8")));
                }
            }
        }
        return fields;
    }

    private static void parseMultipart(byte[] body, byte[] boundary, Map<String, byte[]> fields) {
        int at = indexOf(body, boundary, 0);
        while (at >= 0) {
            int start = at + boundary.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                return; // the closing boundary
            }
            int next = indexOf(body, boundary, start);
            if (next < 0) {
                return;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                // the content runs to the line break before the next boundary
                fields.put(name, Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            }
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: WebService PORT SETTINGS");
            System.exit(2);
        }
        Properties settings = new Properties();
        FileInputStream in = new FileInputStream(args[1]);
        settings.load(in);
        in.close();
        new WebService(settings).start(Integer.parseInt(args[0]));
    }
}

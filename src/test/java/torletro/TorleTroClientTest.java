/*
 * Runs a JDK HttpServer on the loopback address that answers every path with the status, content
 * type and body in static fields, and records each request path. client sets those fields, sets
 * TorleTro.serverURL and builds a TorleTroClient, so each client call fixes the next answer and
 * starts a fresh path list. The tests check how server answers become exceptions or
 * ServerProperties and which paths the client requests.
 */
package torletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The web service client's rules: error answers, server properties, addresses. */
public class TorleTroClientTest {

    static HttpServer server;
    static String base;
    /**
     * Request paths in arrival order; client clears it, so paths.get(0) is the first request after
     * that call.
     */
    static final List<String> paths = new ArrayList<String>();
    static int status;
    static String contentType;
    static String body;

    @BeforeClass
    public static void serve() throws Exception {
        new AppRenderer();
        contentType = "text/plain";
        // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            paths.add(ex.getRequestURI().getPath());
            byte[] b = body.getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", contentType);
            // An empty body is sent with length -1, which HttpExchange takes as no response body.
            ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
            OutputStream out = ex.getResponseBody();
            out.write(b);
            out.close();
        });
        server.start();
        // The /base path prefix lets the address tests see where the client inserts its own
        // segments.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/base";
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    static TorleTroClient client(String url, int answerStatus, String answer) throws Exception {
        TorleTro.serverURL = new URL(url);
        status = answerStatus;
        body = answer;
        paths.clear();
        return new TorleTroClient(new UIHandler(new MainFrame(null)), "V0A0B0C0D");
    }

    /**
     * Returns the exception a key check throws for the current answer, or null when it returns
     * normally.
     */
    static Exception error(int answerStatus, String answer) throws Exception {
        try {
            client(base, answerStatus, answer).checkCanTouchKey(new byte[89]);
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    @Test
    public void errorAnswers() throws Exception {
        // An error answer is ERROR, then a numeric code, then a blank line and a message: code 2
        // maps to KEY_DOESNT_EXIST with the message as friendly text. Code 999 has no mapping, a
        // non-numeric code and a missing ERROR line are unrecognized, and a 299 answer raises
        // nothing.
        ServiceException known = (ServiceException) error(555, "ERROR\n2\n\nThis key is not known\n");
        assertEquals(ServiceException.ErrorCode.KEY_DOESNT_EXIST, known.errorCode);
        assertEquals("This key is not known", known.friendlyMessage);
        assertEquals("Unrecognized web service exception: #999", error(555, "ERROR\n999\n\nx\n").getMessage());
        assertTrue(error(555, "ERROR\nmany\n").getMessage().startsWith("Unrecognized web service exception response"));
        assertTrue(error(555, "OOPS").getMessage().startsWith("Unrecognized web service exception response"));
        assertNull("299 is no error", error(299, ""));
        contentType = "text/html";
        // An HTML 500 page still gives an exception whose message names the status.
        Exception internal = error(500, "<html><pre>trace</pre></html>");
        contentType = "text/plain";
        assertTrue(internal.getMessage(), internal.getMessage().contains("500"));
    }

    @Test
    public void serverPropertiesAreParsed() throws Exception {
        // Keys the answer leaves out keep 0 or null, as the station version and web station path
        // show.
        ServerProperties sp = client(base, 200, "productLevel=2\nencoderFirmwareVer=7\n"
                + "encoderFirmwarePath=fw/e.bin\nkeyFirmware113SWVer=3\nallowKeyUpdating=1\n").getServerProperties(5);
        assertEquals(2, sp.productLevel);
        assertEquals(7, sp.encoderFWVer);
        assertEquals("fw/e.bin", sp.encoderFWPath);
        assertEquals(3, sp.software_113);
        assertEquals(1, sp.allowKeyUpdating);
        assertEquals(0, sp.stationFWVer);
        assertNull(sp.webstationFWPath);
        // propertylevel is accepted as the product level key too, while an answer without either
        // fails with NumberFormatException.
        assertEquals(3, client(base, 200, "propertylevel=3\n").getServerProperties(5).productLevel);
        try {
            client(base, 200, "encoderFirmwareVer=7\n").getServerProperties(5);
            fail("the product level is required");
        } catch (NumberFormatException e) {
            // expected
        }
    }

    @Test
    public void addresses() throws Exception {
        // The base gives the same service address with or without its trailing slash.
        assertEquals(base + "/services/cellnode/", client(base, 200, "").getCurrentServerAddress());
        assertEquals(base + "/services/cellnode/", client(base + "/", 200, "").getCurrentServerAddress());

        // The last argument true inserts FW_Upgrade before the service path; false leaves it out.
        client(base, 200, "").getFirmware(16, new byte[89], new byte[10], null, true);
        assertEquals("/base/FW_Upgrade/services/cellnode/getFirmware.do", paths.get(0));
        client(base, 200, "").getFirmware(16, new byte[89], new byte[10], null, false);
        assertEquals("/base/services/cellnode/getFirmware.do", paths.get(0));

        // lock lists go to the plain service even under a firmware upgrade URL
        client(base + "/FW_Upgrade/", 200, "").getLockListRequestCommand("K00A1B2C3", new byte[89]);
        assertEquals("/base/services/cellnode/getLockListBytesRequest.do", paths.get(0));
        // Only an address holding the FW_Upgrade segment is changed; any other comes back as
        // given.
        assertEquals("http://h/services/cellnode/",
                TorleTroClient.fixFirmwareUpgradeURLIfPresent("http://h/FW_Upgrade/services/cellnode/"));
        assertEquals("http://h/x/", TorleTroClient.fixFirmwareUpgradeURLIfPresent("http://h/x/"));
    }
}

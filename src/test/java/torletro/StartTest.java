/*
 * Starts the program once with a prefs text and a settings file but no server URL, then checks the
 * main window, the values read at start, the settings dialog and the about box. startProgram
 * records the timeout and account right after start, because the settings tests overwrite those
 * statics and JUnit does not fix the order of tests. openSettings and fill drive the settings
 * dialog through its menu item and its fields.
 */
package torletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start, the settings, the prefs read at start, the about box. */
public class StartTest {

    static MainFrame frame;
    /**
     * Start values of TorleTro.timeout and TorleTro.account, read before any test can change them.
     */
    static int timeoutAtStart;
    static String accountAtStart;

    @BeforeClass
    public static void startProgram() throws Exception {
        // The null is the server URL argument. The second text is the prefs and the third the
        // settings file: lastconfigid 77 and usbkeycommid 5, then server.url, account old and
        // timeout 9, which the assertions in prefsAreReadAtStart expect back.
        frame = Program.start(null, "torletro.lastconfigid=77\ntorletro.usbkeycommid=5\n",
                "server.url=http://127.0.0.1:1/old/\nserver.account=old\ntimeout=9\n");
        timeoutAtStart = TorleTro.timeout;
        accountAtStart = TorleTro.account;
    }

    @Test
    public void startShowsTheMainWindowSearchingForTheLink() throws Exception {
        assertEquals("TorleTro", frame.getTitle());
        assertTrue(frame.isShowing());
        assertEquals("File", frame.jMenuBar1.getMenu(0).getText());
        assertEquals("Options", frame.jMenuBar1.getMenu(1).getText());
        assertEquals("Help", frame.jMenuBar1.getMenu(2).getText());
        // Waits for the operation keyed torletro.search, then compares its rendered English text.
        Program.waitForOperation("torletro.search", 10);
        assertEquals("Searching for the link", Program.operation());
    }

    @Test
    public void prefsAreReadAtStart() {
        // The given prefs have no file transfer wait, so 300 is the value the program uses without
        // one.
        assertEquals(300, TorleTro.fileTransferWait);
        assertEquals(77, TorleTro.lastConfigID);
        assertEquals(5, TorleTro.usbKeyCommId);
        assertFalse(TorleTro.noPrompt);
        // the settings file was read too: the timeout stays, no -DserverUrl was given
        assertEquals(9, timeoutAtStart);
        assertEquals("old", accountAtStart);
    }

    /**
     * Opens the dialog through its menu item and finds it by its title, at most 10 to wait.
     */
    private MainFrame_SettingsBox openSettings() throws Exception {
        Program.menu(frame.mnuSettings);
        return (MainFrame_SettingsBox) Program.dialog("Server and Proxy Settings", 10);
    }

    /**
     * Sets every field inside invokeAndWait, so the Swing fields hold the values before the next
     * click. Both checkboxes are selected, so the proxy host, port and login fields are the ones
     * in use.
     */
    private void fill(final MainFrame_SettingsBox box, final String timeout, final String port) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                box.txtServer.setText("http://127.0.0.1:1/");
                box.txtAccount.setText("acme");
                box.txtTimeout.setText(timeout);
                box.chbxProxy.setSelected(true);
                box.txtHost.setText("proxy.local");
                box.txtPort.setText(port);
                box.chbxAuth.setSelected(true);
                box.txtUsername.setText("pat");
                box.txtPassword.setText("s3cret");
            }
        });
    }

    @Test
    public void settingsAreSavedWithTheirPasswordEncryptedAndReadBack() throws Exception {
        MainFrame_SettingsBox box = openSettings();
        fill(box, "30", "3128");
        Program.click(box, "OK");
        Program.waitFor("the dialog to close", 10, () -> !box.isShowing());
        WorkerThread.linkDiscoveryReTries = 0;

        Properties saved = new Properties();
        FileInputStream in = new FileInputStream(new File(Program.home, "CyberIREncoder.properties"));
        saved.load(in);
        in.close();
        assertEquals("http://127.0.0.1:1/", saved.getProperty("server.url"));
        assertEquals("3128", saved.getProperty("proxy.port"));
        // The password is written to the file, but not as the plain text typed.
        assertNotEquals("s3cret", saved.getProperty("proxy.pwd"));

        // what the next start reads
        TorleTro.serverURL = null;
        TorleTro.proxyPassword = null;
        TorleTro.timeout = 5;
        Method read = TorleTro.class.getDeclaredMethod("readSettings");
        read.setAccessible(true);
        read.invoke(TorleTro.wt.encoder);
        assertEquals("http://127.0.0.1:1/", TorleTro.serverURL.toString());
        assertEquals("acme", TorleTro.account);
        assertEquals(30, TorleTro.timeout);
        assertEquals("proxy.local", TorleTro.proxyHost);
        assertEquals(3128, TorleTro.proxyPort);
        assertEquals("pat", TorleTro.proxyUserName);
        assertEquals("s3cret", TorleTro.proxyPassword);
    }

    @Test
    public void badTimeoutOrPortShowsItsErrorAndCancelKeepsTheSettings() throws Exception {
        MainFrame_SettingsBox box = openSettings();
        // Each row is a timeout, a proxy port and the error key expected; for example -1 with port
        // 80 shows error.timeout.negative. The dialog must stay open after each one.
        String[][] cases = { { "-1", "80", "error.timeout.negative" }, { "soon", "80", "error.timeout.number" },
            { "5", "-80", "error.proxyport.negative" }, { "5", "http", "error.proxyport.number" } };
        for (String[] c : cases) {
            fill(box, c[0], c[1]);
            Program.click(box, "OK");
            Program.waitFor(c[2], 10, () -> Program.render(c[2]).equals(box.errorLabel.getText()));
            assertTrue(box.isShowing());
        }
        fill(box, "5", "80");
        // A server address without a scheme fails the URL check, so the dialog stays open.
        SwingUtilities.invokeAndWait(() -> box.txtServer.setText("127.0.0.1:8080"));
        Program.click(box, "OK");
        Program.waitFor("error.serverurl", 10, () -> Program.render("error.serverurl").equals(box.errorLabel.getText()));
        assertTrue(box.isShowing());
        // Valid values are typed but cancelled, so timeout 44 and port 8080 must not reach
        // TorleTro.
        fill(box, "44", "8080");
        Program.click(box, "Cancel");
        Program.waitFor("the dialog to close", 10, () -> !box.isShowing());
        assertNotEquals(44, TorleTro.timeout);
        assertNotEquals(8080, TorleTro.proxyPort);
    }

    @Test
    public void aboutOpensFromItsMenuItemAndOkClosesIt() throws Exception {
        // Opens the about box through its menu item and checks it is a MainFrame_AboutBox showing
        // the program name.
        Program.menu(frame.jMenuHelpAbout);
        Window about = Program.dialog("About", 10);
        assertTrue(about instanceof MainFrame_AboutBox);
        assertTrue(Program.holds(about, "TorleTro"));
        Program.dismiss(about);
    }
}

package torletro;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import standin.LinkDevice;
import standin.WebService;

/** Test helper: starts the program as main does, with the stand-ins, and plays its user. */
final class Program {

    static final String[] KINDS = { "encoder", "usbstation", "webstation", "vault", "reader", "usbkey" };

    static File home;
    static WebService web;
    static LinkDevice link;

    private Program() {
    }

    /** Starts the program with its home in a new temporary folder holding the given prefs lines. */
    static MainFrame start(String serverUrl, String prefs) throws Exception {
        return start(serverUrl, prefs, null);
    }

    /** The same, with a settings file holding the given lines. */
    static MainFrame start(String serverUrl, String prefs, String settings) throws Exception {
        for (String kind : KINDS) {
            new LinkDevice(kind, "00000000").stop(); // nothing left over from an earlier run
        }
        home = Files.createTempDirectory("torletro").toFile();
        System.setProperty("user.home", home.getPath());
        FileWriter w = new FileWriter(new File(home, "TorleTro.prefs"));
        w.write("torletro.filetransferwait=300\n" + prefs);
        w.close();
        if (settings != null) {
            w = new FileWriter(new File(home, "CyberIREncoder.properties"));
            w.write(settings);
            w.close();
        }
        if (serverUrl != null) {
            System.setProperty("serverUrl", serverUrl);
        }
        TorleTro.main(new String[0]);
        waitFor("the program's start", 30, new Callable<Boolean>() {
            public Boolean call() {
                return TorleTro.wt != null;
            }
        });
        return frame();
    }

    static MainFrame frame() {
        return TorleTro.wt.encoder.frame;
    }

    /** Starts the web service stand-in with the sample settings, changed by the given lines. */
    static String startWeb(String... lines) throws Exception {
        Properties settings = new Properties();
        FileInputStream in = new FileInputStream("stubs/webservice.properties");
        settings.load(in);
        in.close();
        for (String line : lines) {
            int eq = line.indexOf('=');
            settings.setProperty(line.substring(0, eq), line.substring(eq + 1));
        }
        web = new WebService(settings);
        web.start(0);
        return "http://127.0.0.1:" + web.getPort() + "/";
    }

    /** Plugs in a link stand-in in place of the one before, once the program has seen that one go. */
    static LinkDevice link(String kind, String id) throws Exception {
        if (link != null) {
            unplug();
            waitForOperation("torletro.search", 30);
        }
        WorkerThread.linkDiscoveryReTries = 0;
        link = new LinkDevice(kind, id);
        link.start();
        return link;
    }

    static void unplug() {
        if (link != null) {
            link.stop();
            link = null;
        }
    }

    static void device(String command) throws Exception {
        link.command(command);
    }

    static String render(String key) {
        return AppRenderer.instance.render(key);
    }

    static String operation() {
        return frame().lblOperation.getText();
    }

    static String status() {
        return frame().lblStatus.getText();
    }

    static String keyname() {
        return frame().lblKeyname.getText();
    }

    static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(100);
        }
        fail("waited " + seconds + " s for " + what + "; operation '" + (TorleTro.wt == null ? "" : operation())
                + "', status '" + (TorleTro.wt == null ? "" : status()) + "'");
    }

    static void waitForOperation(final String key, int seconds) throws Exception {
        waitFor(render(key), seconds, new Callable<Boolean>() {
            public Boolean call() {
                return operation() != null && operation().startsWith(render(key));
            }
        });
    }

    static void waitForStatus(final String key, int seconds) throws Exception {
        waitFor(render(key), seconds, new Callable<Boolean>() {
            public Boolean call() {
                return render(key).equals(status());
            }
        });
    }

    /** Presents a key, waits for its session to end configured, then takes it out. */
    static void configure(String keyCommand) throws Exception {
        device(keyCommand);
        waitForOperation("message.key.configured", 60);
        removeKey();
    }

    /** Takes the key out and waits for the program to be ready for the next. */
    static void removeKey() throws Exception {
        device("remove");
        waitForOperation("status.message.ready", 30);
    }

    /** The showing dialog window that holds the given text, waited for. */
    static Window dialog(final String text, int seconds) throws Exception {
        final Window[] found = new Window[1];
        waitFor("a dialog with '" + text + "'", seconds, new Callable<Boolean>() {
            public Boolean call() {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing() && (text.equals(((JDialog) w).getTitle())
                            || holds(w, text))) {
                        found[0] = w;
                        return true;
                    }
                }
                return false;
            }
        });
        // a dialog posts its shown event while it already shows, and an option pane clears its
        // value on that event: let it run first, or a click made before it is lost
        Thread.sleep(200);
        SwingUtilities.invokeAndWait(() -> { });
        return found[0];
    }

    static boolean holds(Container c, String text) {
        for (Component child : all(c)) {
            String t = child instanceof javax.swing.JLabel ? ((javax.swing.JLabel) child).getText()
                    : child instanceof JTextArea ? ((JTextArea) child).getText()
                    : child instanceof AbstractButton ? ((AbstractButton) child).getText() : null;
            if (t != null && t.contains(text)) {
                return true;
            }
        }
        return false;
    }

    static List<Component> all(Container c) {
        List<Component> out = new ArrayList<Component>();
        for (Component child : c.getComponents()) {
            out.add(child);
            if (child instanceof Container) {
                out.addAll(all((Container) child));
            }
        }
        return out;
    }

    /** The text of the first text area of a window, as a view shows it. */
    static String areaText(Window w) {
        for (Component c : all(w)) {
            if (c instanceof JTextArea) {
                return ((JTextArea) c).getText();
            }
        }
        return null;
    }

    /** Types into the text fields of the dialog with the given prompt, in order, then presses OK. */
    static void answer(String prompt, final String... inputs) throws Exception {
        final Window w = dialog(prompt, 60);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                int k = 0;
                for (Component c : all(w)) {
                    if (c instanceof JTextComponent && ((JTextComponent) c).isEditable() && k < inputs.length) {
                        ((JTextComponent) c).setText(inputs[k++]);
                    }
                }
            }
        });
        click(w, render("button.ok"));
        waitFor("the dialog to close", 10, new Callable<Boolean>() {
            public Boolean call() {
                return !w.isShowing();
            }
        });
    }

    /** Waits until the web service has had the given request the given number of times. */
    static void waitForRequests(final String name, final int count, int seconds) throws Exception {
        waitFor(count + " " + name, seconds, new Callable<Boolean>() {
            public Boolean call() {
                return java.util.Collections.frequency(web.requests, name) >= count;
            }
        });
    }

    /** Presses the button or menu item with the given text in a window. */
    static void click(Window w, final String text) throws Exception {
        for (Component c : all(w instanceof JDialog ? ((JDialog) w).getRootPane() : w)) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                final AbstractButton b = (AbstractButton) c;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        b.doClick();
                    }
                });
                return;
            }
        }
        fail("no button '" + text + "'");
    }

    /** Presses OK in a message window and waits for it to close. */
    static void dismiss(final Window w) throws Exception {
        click(w, "OK");
        waitFor("the window to close", 10, new Callable<Boolean>() {
            public Boolean call() {
                return !w.isShowing();
            }
        });
    }

    /** Chooses a menu item of the main window, as a user does. */
    static void menu(final AbstractButton item) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                item.doClick();
            }
        });
    }
}

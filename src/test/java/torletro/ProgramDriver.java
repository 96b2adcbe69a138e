package torletro;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.swing.SwingUtilities;

/**
 * Test helper: the program in a child JVM, started as main starts it, played by lines on standard
 * input: "close" closes the main window, "state" prints its state, "click TEXT" presses that button
 * in the dialog showing it, "exit" chooses File > Exit.
 */
public class ProgramDriver {

    public static void main(String[] args) throws Exception {
        TorleTro.main(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.startsWith("click ")) {
                Program.waitFor("the program's start", 30, () -> TorleTro.wt != null);
            }
            if (line.equals("close")) {
                SwingUtilities.invokeAndWait(() -> {
                    Frame f = Program.frame();
                    f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
                });
            } else if (line.equals("state")) {
                System.out.println("state " + Program.frame().getState());
            } else if (line.startsWith("click ")) {
                String text = line.substring(6);
                Window w = Program.dialog(text, 30);
                Program.click(w, text);
            } else if (line.equals("exit")) {
                Program.menu(Program.frame().jMenuFileExit);
            }
        }
    }
}

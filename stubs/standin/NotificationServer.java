/*
 * Stand-in for the local notification server that the program reports to when
 * torletro.noprompt=true (NotificationManager, port 17295): another program this machine lacks.
 * It prints each message decoded and answers it; a prompt is answered with the next number given
 * on the command line or typed on standard input ("cancel" answers a cancel), or, with none left,
 * with 0 so that the program shows its own dialog.
 *
 *   java -cp target/torletro.jar standin.NotificationServer [NUMBER|cancel ...]
 */
package standin;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import torletro.Util;

public class NotificationServer {

    public static final int PORT = 17295;
    static final String[] TYPES = { "STARTED", "SHUT_DOWN", "KEY_IN", "KEY_OUT", "PROMPT", "VERIFY" };
    static final String[] KEY_TYPES = { "USER", "PROG", "GM" };
    static final String[] PROMPTS = { "JOBADMIN", "CELLISSUE", "KEYMISSIONISSUE", "PIN", "INVALID" };

    /** The answers still to give to prompts: numbers, or "cancel". */
    public final LinkedList<String> answers = new LinkedList<String>();
    /** Every message received, decoded, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private ServerSocket server;

    public void start() throws IOException {
        server = new ServerSocket(PORT);
        Thread acceptor = new Thread() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket sock = server.accept();
                        Thread t = new Thread() {
                            public void run() {
                                serve(sock);
                            }
                        };
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
        System.out.println("notification server on port " + PORT);
    }

    public void stop() throws IOException {
        server.close();
    }

    public synchronized void addAnswer(String answer) {
        answers.add(answer);
    }

    private synchronized String nextAnswer() {
        return answers.poll();
    }

    void serve(Socket sock) {
        try {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            DataOutputStream out = new DataOutputStream(sock.getOutputStream());
            while (true) {
                int type = in.readUnsignedByte();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                String text = type < TYPES.length ? TYPES[type] : "type " + type;
                if (type == 2 && body.length >= 13) { // KEY_IN
                    text += " " + Util.makeStringID("K", new byte[] { body[3], body[4], body[5], body[6] })
                            + " " + new String(body, 8, 4, "US-ASCII") + " mV " + KEY_TYPES[body[12]];
                } else if (type == 4 && body.length >= 1) { // PROMPT
                    text += " " + PROMPTS[body[0]];
                }
                received.add(text);
                if (type == 4) {
                    String answer = nextAnswer();
                    if (answer == null) {
                        out.writeByte(0); // none left: the program asks itself
                        text += " -> 0";
                    } else if (answer.equals("cancel")) {
                        out.writeByte(2);
                        text += " -> cancel";
                    } else {
                        out.writeByte(1);
                        out.writeInt(Integer.parseInt(answer));
                        text += " -> " + answer;
                    }
                } else {
                    out.writeByte(0);
                }
                out.flush();
                System.out.println(text);
            }
        } catch (EOFException e) {
            // the program closed the connection
        } catch (IOException e) {
            System.out.println("connection ended: " + e);
        }
    }

    public static void main(String[] args) throws IOException {
        NotificationServer ns = new NotificationServer();
        for (String a : args) {
            ns.addAnswer(a);
        }
        ns.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().length() > 0) {
                ns.addAnswer(line.trim());
            }
        }
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}

package torletro;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Exits the application when another connection arrives on the listener port.
 */

public class Listener extends Thread {

  private volatile boolean running = true;

  @Override
public void run() {
    listen();
  }

  public void stopListener() {
    running = false;
  }

  private void listen() {
    try {
      // Binds loopback only, and the first local connection exits the whole process. If binding
      // fails, it logs the error and the thread ends.
      ServerSocket listener = new ServerSocket(17926, 50, InetAddress.getLoopbackAddress());
      while (running) {
        Socket sock = listener.accept();
        sock.close();
        // A connection after stopListener no longer exits, and the loop ends.
        if (running) {
          System.exit(0);
        }
      }
    } catch (IOException ioe) {
      System.out.println("failed to start listener: " + ioe);
    }
  }
}

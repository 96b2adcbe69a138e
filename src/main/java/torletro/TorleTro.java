/*
 * Starts and stops the application: main creates the AppRenderer and builds the rest on the Swing
 * event thread. The constructor waits while something accepts connections on local port 17926,
 * then starts the Listener. Next it loads defaults, the properties file, the preferences file and
 * system properties, shows the MainFrame, and starts the WorkerThread and StatusProcessor.
 * Settings live in public static fields shared with the rest of the program. shutdown stops the
 * threads, saves both files and exits the JVM.
 */
package torletro;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class TorleTro
{
  boolean packFrame = false;
  public static WorkerThread wt;
  public StatusProcessor sp;
  private Listener listener;
  private UIHandler UIhandler;
  private String propertyFileName;  
  private static String prefsFileName;
  public MainFrame frame;

  public static URL serverURL;
  public static String account;
  public static String proxyHost;
  public static int proxyPort;
  public static String proxyUserName;
  public static String proxyPassword;
  public static int timeout;

  public static Boolean cardScanningMode;

  public static boolean noPrompt;
  public static int fileTransferWait;

  public static long usbKeyCommId;
  public static int lastConfigID;

  public static boolean needsDedicatedKeyForVault;

  /**
   * Drops the worker's cached serverProps and signals a reset; this does nothing before the worker
   * thread exists.
   */
  public static void connectionSettingsChanged(){
    if(wt != null){
      wt.serverProps = null;
      wt.signalReset();
    }
  }
/**Main method*/
  public static void main(String[] args) {
    // This must come first, because BaseDialog and the constructor read AppRenderer.instance,
    // which this sets.
    new AppRenderer();
    SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          try {
            String lfClass = UIManager.getSystemLookAndFeelClassName();
            UIManager.setLookAndFeel(lfClass);
          }catch (Exception exception) {
            System.out.println(exception);
          }

          try {
            new TorleTro();
          }catch (NullPointerException nex) {
            nex.printStackTrace();
          }
        }
      });
  }

  /**Construct the application*/
  public TorleTro(){
    // Retries every 3 seconds while port 17926 still accepts a connection; since this runs inside
    // invokeLater, the event thread is blocked while it waits.
    while(connectToListener()) {
      try {
        Thread.sleep(3000);
      }catch (InterruptedException ie) {

      }
    }

    listener = new Listener();
    listener.start();

    // The order matters: each source overrides the one before, and setProperties also rewrites the
    // properties file with the merged result.
    initDefaultSettings();
    readSettings();
    readPrefs();
    setProperties();
    setUpUserInterface();
    frame.showApp();
    UIhandler = new UIHandler(frame);
    UIhandler.postOperation(AppRenderer.instance.render("brief.title"));
    
    wt = new WorkerThread(this);
    frame.setWorkerThreadReference(wt);
    sp = new StatusProcessor(wt);
    wt.start();
    sp.start();
    // In no-prompt mode wt.NM.sendStartUp is called here, paired with sendShutdown in shutdown.
    if(noPrompt){
      wt.NM.sendStartUp();
    }
  }

  public void showMacExitDialog(){
    JOptionPane.showMessageDialog(frame,
        AppRenderer.instance.render("update.mac.message"),
        AppRenderer.instance.render("update.mac.title"),
        JOptionPane.INFORMATION_MESSAGE
    );
  }

  private boolean connectToListener() {
    try {
      // A null host means the loopback address, so success means some local process is listening
      // on port 17926.
      Socket socket = new Socket( (String) null, 17926);
      socket.close();
      return true;
    }catch (UnknownHostException u) {
      return false;
    }catch (java.io.IOException ioe) {
      return false;
    }
  }

  public UIHandler getUIHandler(){
    return UIhandler;
  }

  public MainFrame getFrameRef(){
    return frame;
  }

  public void shutdown(){
    // The status-mode flag is cleared before the threads are stopped, so CurrentKeyStatus loops
    // can exit and the joins below can return.
    KeySessionHandler.KeyStatusModeOn = false; // shuts down key status mode
    if(sp != null){ // if the status processor is running but waiting for a key, stop it.
      sp.stopProcessing();
    }
    if(wt != null){
      if(noPrompt){
        wt.NM.sendShutdown();
      }
      wt.stopWorking();
      try{
        sp.join();
        wt.join();
      }catch (InterruptedException ie){
        System.out.println("join for WorkerThread failed" + ie);
      }
    }
    // Both files are saved after the joins, so any changes the threads made to the static fields
    // are written.
    writeSettings();
    writePrefs();
    listener.stopListener();
    // The Listener is joined only while port 17926 still accepts a connection; otherwise the
    // method exits without waiting.
    if(connectToListener()){
      try{
        listener.join();
      }catch (InterruptedException e){
        System.out.println("join for Listener failed" + e);
      }
    }
    // System.exit ends the JVM even if other threads are still running.
    System.exit(0);
  }

  private void initDefaultSettings(){
    serverURL = null;
    account = null;
    proxyHost = null;
    proxyPort = 0;
    proxyUserName = null;
    proxyPassword = null;
    // 5 is also the timeout value that writeSettings leaves out of the file.
    timeout = 5;
    noPrompt = false;
    fileTransferWait = 4000;
    String home = System.getProperty("user.home");
    propertyFileName = home + File.separator + "CyberIREncoder" +
        ".properties";
    prefsFileName = home + File.separator + "TorleTro.prefs";
    cardScanningMode = new Boolean(false);
  }

  /**
   * Plain serverUrl and accountName take precedence over their jnlp. forms. A malformed URL keeps
   * whatever serverURL already held.
   */
  private void setProperties(){
    String url = System.getProperty("serverUrl");
    String localAccount = System.getProperty("accountName");
    String j_url = System.getProperty("jnlp.serverUrl");
    String j_localAccount = System.getProperty("jnlp.accountName");
    if(url != null){
      try{
        serverURL = new URL(url.trim());
      }catch (MalformedURLException m){
      }
    }else if (j_url != null){
      try{
        serverURL  = new URL(j_url.trim());
      }catch (MalformedURLException m){
      }
    }
    if(localAccount != null){
      account = localAccount;
    }else if (j_localAccount != null){
      account = j_localAccount;
    }
    writeSettings();
  }

  private void readPrefs(){
    if(new File(prefsFileName).exists()){
      try{
        FileInputStream in = new FileInputStream(prefsFileName);
        Properties prefs = new Properties();
        prefs.load(in);
        in.close();
        String tmp;
        tmp = prefs.getProperty("torletro.noprompt");
        if(tmp != null && tmp.length() > 0){
          // Only "1" or "true" in any case, after trimming, enable no-prompt; any other value, an
          // empty value or a missing key leaves it false.
          if(tmp.trim().equals("1") || tmp.trim().toLowerCase().equals("true")){
            noPrompt = true;
          }else{
            noPrompt = false;
          }
        }else{
          noPrompt = false;
        }
        tmp = prefs.getProperty("torletro.filetransferwait");
        if(tmp != null && tmp.length() > 0){
          // A non-numeric value throws NumberFormatException, which the IOException handler does
          // not catch, so it leaves the constructor.
          fileTransferWait = Integer.parseInt(tmp.trim());
        }else{
          fileTransferWait = 4000;
        }
        tmp = prefs.getProperty("torletro.usbkeycommid");
        if(tmp != null && tmp.length() > 0){
          // The value is held in a long but parsed and written as an int, so only values in int
          // range round-trip.
          usbKeyCommId = Integer.parseInt(tmp.trim());
        }else{
          usbKeyCommId = 0;
        }
        tmp = prefs.getProperty("torletro.lastconfigid");
        if(tmp != null && tmp.length() > 0){
          lastConfigID = Integer.parseInt(tmp.trim());
        }else{
          lastConfigID = 0;
        }
      }catch (java.io.IOException ioe){
        ioe.printStackTrace();
      }
    }
  }
  public static void writePrefs(){
      Properties prefs = new Properties();
      if(noPrompt){
        prefs.put("torletro.noprompt","true");
      }else{
        prefs.put("torletro.noprompt","false");
      }
      prefs.put("torletro.filetransferwait",Integer.toString(fileTransferWait));
      prefs.put("torletro.usbkeycommid",Integer.toString((int)usbKeyCommId));
      prefs.put("torletro.lastconfigid",Integer.toString(lastConfigID));
      try{
        FileOutputStream out = new FileOutputStream(prefsFileName);
        prefs.store(out,"TorleTro Preferences");
        out.close();
      }catch (IOException e){
        e.printStackTrace();
      }
  }
  private void readSettings(){
    if(new File(propertyFileName).exists()){
      try{
        FileInputStream in = new FileInputStream(propertyFileName);
        Properties settings = new Properties();
        settings.load(in);
        in.close();
        String tmp;
        tmp = settings.getProperty("server.url");
        if(tmp != null && tmp.length() > 0){
          try{
            serverURL = new URL(tmp.trim());
          }catch(MalformedURLException mex){}
        }
        tmp = settings.getProperty("server.account");
        // A blank server.account keeps the current account, while a missing key clears it to null.
        if(tmp != null){
          tmp = tmp.trim();
          if(tmp.length() > 0){
            account = tmp;
          }
        }else{
          account = null;
        }
        tmp = settings.getProperty("proxy.host");
        if(tmp != null && tmp.length() > 0){
          proxyHost = tmp.trim();
        }

        tmp = settings.getProperty("proxy.port");
        if(tmp != null && tmp.length() > 0){
          proxyPort = Integer.parseInt(tmp.trim());
        }

        tmp = settings.getProperty("proxy.username");
        if(tmp != null && tmp.length() > 0){
          proxyUserName = tmp.trim();
        }

        tmp = settings.getProperty("proxy.pwd");
        if(tmp != null && tmp.length() > 0){
          // The password is stored encrypted with DesEncrypter under Util.getKey; Mystify in
          // writeSettings produces the matching form.
          proxyPassword = deMystify(tmp.trim());
        }

        tmp = settings.getProperty("timeout");
        if(tmp != null && tmp.length() > 0){
          timeout = Integer.parseInt(tmp.trim());
        }

          // Card scanning mode is reset to false whenever a settings file is read, whatever the
          // file contains.
          cardScanningMode = false;

      }catch (java.io.IOException ex){
        ex.printStackTrace();
      }
    }
  }

  public static String Mystify(String s){
    DesEncrypter encrypter = new DesEncrypter(Util.getKey());
    return encrypter.encrypt(s);
  }

  public static String deMystify(String s){
    DesEncrypter encrypter = new DesEncrypter(Util.getKey());
    return encrypter.decrypt(s);
  }

  public void writeSettings(){
    Properties settings = new Properties();
    // Each call replaces the whole file, and default values such as proxy port 0 are left out, so
    // reading the file back onto fresh defaults restores the same state.
    if(serverURL != null && serverURL.toString().length() > 0){
      settings.put("server.url",serverURL.toString());
    }
    if(account != null){
      settings.put("server.account",account);
    }
    if(proxyHost != null && proxyHost.length() > 0){
      settings.put("proxy.host",proxyHost);
    }
    if(proxyPort != 0){
      settings.put("proxy.port",Integer.toString(proxyPort));
    }
    if(proxyUserName != null && proxyUserName.length() > 0){
      settings.put("proxy.username",proxyUserName);
    }
    if(proxyPassword != null && proxyPassword.length() > 0){
      settings.put("proxy.pwd",Mystify(proxyPassword));
    }
    if(timeout != 5){
      settings.put("timeout",Integer.toString(timeout));
    }

    try{
      FileOutputStream out = new FileOutputStream(propertyFileName);
      settings.store(out,"CyberIREncoder Properties") ;
      out.close();
    }catch (IOException e){
      e.printStackTrace();
    }
  }

  private void setUpUserInterface(){
    frame = new MainFrame(this);
    if(packFrame) {
      frame.pack();
    }else {
      frame.validate();
    }
    // The frame is clamped to the screen and then centered; for example, 800x600 on a 1920x1080
    // screen is placed at (560,240).
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = frame.getSize();
    if(frameSize.height > screenSize.height) {
      frameSize.height = screenSize.height;
    }
    if(frameSize.width > screenSize.width) {
      frameSize.width = screenSize.width;
    }
    frame.setLocation((screenSize.width - frameSize.width) / 2,
                      (screenSize.height - frameSize.height) / 2);
    frame.setVisible(true);
  }
}

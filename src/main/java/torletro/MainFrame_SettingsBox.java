/*
 * Lets the user edit the server URL, account, timeout and proxy settings held in the TorleTro
 * object of the parent MainFrame, in a modal dialog. The constructor builds the widgets in jbInit
 * and then fills them from torleTro in synchSettings. Two checkboxes gate the proxy fields: the
 * proxy box enables host, port and the auth box, and the auth box enables username and password.
 * OK runs assignSettings, which checks each field and writes it into torleTro; only if that
 * returns true are the settings written out and the dialog closed.
 */
package torletro;

import com.borland.jbcl.layout.XYConstraints;
import com.borland.jbcl.layout.XYLayout;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**Displays the dialog that is used to adjust the settings.
 */

public class MainFrame_SettingsBox extends JDialog implements ActionListener {
  /**
   * Absolute layout: every component is placed by its own XYConstraints in a 520 by 435 area set
   * at the start of jbInit.
   */
  XYLayout xYLayout1 = new XYLayout();
  JLabel portLabel = new JLabel();
  JTextField txtPort = new JTextField();
  JCheckBox chbxAuth = new JCheckBox();
  JLabel usernameLabel = new JLabel();
  JLabel passwordLabel = new JLabel();
  JTextField txtUsername = new JTextField();
  JPasswordField txtPassword = new JPasswordField();
  JTextField txtHost = new JTextField();
  JButton OKButton = new JButton();
  JButton CancelButton = new JButton();
  JLabel serverLabel = new JLabel();
  JTextField txtServer = new JTextField();
  JCheckBox chbxProxy = new JCheckBox();
  JLabel hostLabel = new JLabel();
  JLabel exampleLabel = new JLabel();
  /**
   * Shared with the parent frame, so whatever assignSettings stores here is seen by the rest of
   * the program at once, even before writeSettings runs.
   */
  TorleTro torleTro;
  JLabel lblAccount = new JLabel();
  JTextField txtAccount = new JTextField();
  JLabel lblTimeout = new JLabel();
  JTextField txtTimeout = new JTextField();
  JLabel errorLabel = new JLabel();

  public MainFrame_SettingsBox(Frame parent) {
    super(parent);
    // The cast needs parent to be a MainFrame; any other Frame throws ClassCastException here,
    // outside the try, so no dialog is built.
    torleTro = ((MainFrame) parent).torleTro;
    try {
      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      // Exceptions from jbInit or synchSettings are only printed, so the dialog can still be shown
      // half built or with empty fields.
      jbInit();
      // Must follow jbInit, because it relies on the disabled, gray start state set there and only
      // changes the fields for settings that exist.
      synchSettings();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**Initializes the components on the <code>JDialog</code>.
   */
  private void jbInit() throws Exception {
    xYLayout1.setWidth(520);
    xYLayout1.setHeight(435);
    getContentPane().setLayout(xYLayout1);
    this.setModal(true);
    this.setResizable(false);
    chbxProxy.setText(AppRenderer.instance.render("proxy.title"));
    // Deselecting clears host and port, so a later OK stores proxyHost as null and proxyPort as 0.
    // The auth box is disabled, but its selection and the username and password text are left as
    // they are.
    chbxProxy.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
          txtHost.setEnabled(true);
          txtHost.setBackground(Color.lightGray);
          txtPort.setEnabled(true);
          txtPort.setBackground(Color.lightGray);
          chbxAuth.setEnabled(true);
        }
        else {
          txtHost.setEnabled(false);
          txtHost.setText("");
          txtHost.setBackground(Color.gray);
          txtPort.setEnabled(false);
          txtPort.setText("");
          txtPort.setBackground(Color.gray);
          chbxAuth.setEnabled(false);
        }
      }
    });
    hostLabel.setText(AppRenderer.instance.render("proxy.host"));
    portLabel.setText(AppRenderer.instance.render("proxy.port"));
    txtPort.setBackground(Color.gray);
    txtPort.setEnabled(false);
    txtPort.setBorder(BorderFactory.createLoweredBevelBorder());
    txtPort.setText("");
    chbxAuth.setText(AppRenderer.instance.render("proxy.auth"));
    chbxAuth.setEnabled(false);
    // Deselecting clears username and password, so a later OK stores null for both.
    chbxAuth.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
          txtUsername.setEnabled(true);
          txtUsername.setBackground(Color.lightGray);
          txtPassword.setEnabled(true);
          txtPassword.setBackground(Color.lightGray);
        }
        else {
          txtUsername.setText("");
          txtUsername.setEnabled(false);
          txtUsername.setBackground(Color.gray);
          txtPassword.setEnabled(false);
          txtPassword.setText("");
          txtPassword.setBackground(Color.gray);
        }
      }
    });
    usernameLabel.setText(AppRenderer.instance.render("proxy.user"));
    passwordLabel.setText(AppRenderer.instance.render("proxy.password"));
    txtUsername.setBackground(Color.gray);
    txtUsername.setEnabled(false);
    txtUsername.setBorder(BorderFactory.createLoweredBevelBorder());
    txtUsername.setText("");
    txtPassword.setBackground(Color.gray);
    txtPassword.setEnabled(false);
    txtPassword.setBorder(BorderFactory.createLoweredBevelBorder());
    txtPassword.setText("");
    txtHost.setBackground(Color.gray);
    txtHost.setEnabled(false);
    txtHost.setBorder(BorderFactory.createLoweredBevelBorder());
    txtHost.setText("");
    OKButton.setText(AppRenderer.instance.render("button.ok"));
    OKButton.addActionListener(this);
    // Pressing Enter in the dialog triggers OK.
    this.getRootPane().setDefaultButton(OKButton);
    CancelButton.setText(AppRenderer.instance.render("button.cancel"));
    CancelButton.addActionListener(this);
    serverLabel.setText(AppRenderer.instance.render("server.url"));
    txtServer.setBorder(BorderFactory.createLoweredBevelBorder());
    txtServer.setText("");
    txtServer.setBackground(Color.lightGray);
    exampleLabel.setText(AppRenderer.instance.render("server.example"));
    lblAccount.setText(AppRenderer.instance.render("server.account"));
    txtAccount.setText("");
    lblTimeout.setText(AppRenderer.instance.render("server.timeout"));
    txtTimeout.setText("");
    errorLabel.setForeground(Color.red);
    errorLabel.setText("");
    getContentPane().add(serverLabel,                      new XYConstraints(59, 40, 83, -1));
    getContentPane().add(txtServer,                        new XYConstraints(140, 38, 322, -1));
    getContentPane().add(chbxProxy,                        new XYConstraints(27, 94, 98, -1));
    getContentPane().add(errorLabel,                       new XYConstraints(300, 105, 150, -1));
    getContentPane().add(hostLabel,                        new XYConstraints(65, 134, 95, -1));
    getContentPane().add(txtHost,                          new XYConstraints(140, 131, 322, -1));
    getContentPane().add(portLabel,              new XYConstraints(65,
                                                                   166, 75, -1));
    getContentPane().add(txtPort,             new XYConstraints(140,
                                                                163, 322, -1));
    getContentPane().add(chbxAuth,        new XYConstraints(27, 215, 153, -1));
    getContentPane().add(usernameLabel,      new XYConstraints(29, 255, 110, -1));
    getContentPane().add(txtUsername,              new XYConstraints(140, 252, 322, -1));
    getContentPane().add(passwordLabel,       new XYConstraints(29,
                                                                288, 111, -1));
    getContentPane().add(txtPassword,     new XYConstraints(140,
                                                                285, 322, 23));
    getContentPane().add(OKButton,            new XYConstraints(127,
                                                                368, 87, -1));
    getContentPane().add(CancelButton,     new XYConstraints(281, 368, 87, -1));
    getContentPane().add(exampleLabel,                     new XYConstraints(140, 12, 355, -1));
    getContentPane().add(lblAccount,                               new XYConstraints(70, 63, -1, -1));
    getContentPane().add(txtAccount,                        new XYConstraints(140, 63, 154, -1));
    getContentPane().add(lblTimeout,                           new XYConstraints(310, 63, 50, -1));
    getContentPane().add(txtTimeout,                        new XYConstraints(360, 63, 70, -1));
  }

  /**Action Handler for <code>CancelButton</code> and <code>OKButton</code>.
   */
  public void actionPerformed(ActionEvent ae) {
    // Cancel leaves torleTro as it was, because assignSettings is never called.
    if (ae.getSource() == CancelButton) {
      this.dispose();
    }
    if (ae.getSource() == OKButton) {
      // assignSettings writes into torleTro field by field. Values assigned before a failed check stay
      // changed even though writeSettings is not called.
      boolean ok = assignSettings();

      // On false the dialog stays open and errorLabel shows the message that assignSettings set.
      if (ok) {
        torleTro.writeSettings();
        dispose();
      }
    }
  }

  /**After <code>jbInit()</code> this method is called to update
   * the components contained in this <code>JDialog</code>.
   * Sets the text in the displayed <code>TextField</code>s and enables
   * the <code>JCheckBox</code>es for the settings that are present.
   */
  private void synchSettings() {
    if (torleTro.serverURL != null)
      txtServer.setText(torleTro.serverURL.toString());
    if (torleTro.account != null)
      txtAccount.setText(torleTro.account);
    // The timeout is always shown, even when it is 0.
    txtTimeout.setText(Integer.toString(torleTro.timeout));

    // The proxy part is filled only when there is a host and a nonzero port. For example, a host
    // with port 0 leaves the box off and the fields gray. setSelected fires the item listener from
    // jbInit, and that listener is what enables the host and port fields here.
    if (torleTro.proxyHost != null && torleTro.proxyPort != 0) {
      chbxProxy.setEnabled(true);
      chbxProxy.setSelected(true);
      txtHost.setBackground(Color.lightGray);
      txtHost.setText(torleTro.proxyHost);
      txtPort.setBackground(Color.lightGray);
      txtPort.setText(Integer.toString(torleTro.proxyPort));
    }

    // Both name and password must be non-empty. As above, setSelected runs the auth listener, and
    // the lines after it repeat the enabling and set the text.
    if (torleTro.proxyUserName != null && torleTro.proxyPassword != null && !torleTro.proxyUserName.equals("") && !torleTro.proxyPassword.equals("")) {
      chbxAuth.setEnabled(true);
      chbxAuth.setSelected(true);
      txtUsername.setEnabled(true);
      txtUsername.setBackground(Color.lightGray);
      txtUsername.setText(torleTro.proxyUserName);
      txtPassword.setEnabled(true);
      txtPassword.setBackground(Color.lightGray);
      txtPassword.setText(torleTro.proxyPassword);
    }
  }

  /**Gets the user changes from the displayed <code>TextFields</code>.
   */
  private boolean assignSettings() {
    // Server URL
    String text = txtServer.getText();
    // An empty server field clears the URL to null and does not call connectionSettingsChanged.
    if (text != null && text.length() > 0) {
      try {
        // A malformed URL keeps the dialog open with its message, and nothing is changed.
        torleTro.serverURL = new URL(text.trim());
        // This runs as soon as the URL parses, before timeout and port are checked, so it has
        // already run when a later check returns false.
        torleTro.connectionSettingsChanged();
      } catch (MalformedURLException ex) {
        errorLabel.setText(AppRenderer.instance.render("error.serverurl"));
        return false;
      }
    } else {
      torleTro.serverURL = null;
    }

    // Account
    text = txtAccount.getText().trim();
    // The account is trimmed before the empty test, so an all-blank account becomes null. Host and
    // user name are tested before trimming, so "  " is stored as "" rather than null.
    if (text.length() > 0) {
      torleTro.account = text;
    } else {
      torleTro.account = null;
    }

    // Timeout
    text = txtTimeout.getText();
    if (text != null && text.length() > 0) {
      try {
        // For example, " 30 " trims and parses to 30, "-1" parses but is rejected below, and "abc"
        // throws NumberFormatException.
        int timeout = Integer.parseInt(text.trim());
        if (timeout < 0) {
          errorLabel.setText(AppRenderer.instance.render("error.timeout.negative"));
          return false;
        }
        torleTro.timeout = timeout;
      } catch (NumberFormatException n) {
        errorLabel.setText(AppRenderer.instance.render("error.timeout.number"));
        return false;
      }
    } else {
      // An empty timeout field falls back to 5.
      torleTro.timeout = 5;
    }

    // Proxy Host
    text = txtHost.getText();
    if (text != null && text.length() > 0) {
      torleTro.proxyHost = text.trim();
    } else {
      torleTro.proxyHost = null;
    }

    // Proxy Port
    text = txtPort.getText();
    if (text != null && text.length() > 0) {
      try {
        // Only negative values are rejected. 0 is accepted, and 0 is also the value synchSettings
        // reads as no proxy.
        int port = Integer.parseInt(text.trim());
        if (port < 0) {
          errorLabel.setText(AppRenderer.instance.render("error.proxyport.negative"));
          return false;
        }
        torleTro.proxyPort = port;
      } catch (NumberFormatException n) {
        errorLabel.setText(AppRenderer.instance.render("error.proxyport.number"));
        return false;
      }
    } else {
      // An empty port stores 0, which makes synchSettings leave the proxy box unselected the next
      // time the dialog opens.
      torleTro.proxyPort = 0;
    }

    // Proxy User Name
    text = txtUsername.getText();
    if (text != null && text.length() > 0) {
      torleTro.proxyUserName = text.trim();
    } else {
      torleTro.proxyUserName = null;
    }

    // Proxy Password
    text = new String(txtPassword.getPassword());
    // getPassword gives a char array, so an empty field becomes an empty string and stores null.
    // Spaces at either end are trimmed away before the password is stored.
    if (text != null && text.length() > 0) {
      torleTro.proxyPassword = text.trim();
    } else {
      torleTro.proxyPassword = null;
    }

    // Reached only after every field has been written into torleTro.
    return true;
  }
}

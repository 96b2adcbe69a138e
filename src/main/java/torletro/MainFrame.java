/*
 * Builds and drives the application's main Swing window: a navy panel with status labels, a
 * progress bar and an error text pane, plus File, Options and Help menus whose items open
 * information dialogs or flip static mode flags on other classes. Background code updates the
 * display through the bar and menu-visibility setters, and each of these queues its Swing change
 * with invokeLater. The information dialogs take their text from the WorkerThread stored by
 * setWorkerThreadReference, so that call must come before any menu action or cancel that reads wt.
 * Closing the window iconifies it first and shuts the application down only when it is already
 * iconified. The last error text is kept in lastError, and whether it is null enables or disables
 * the "View last error" menu item.
 */
package torletro;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Main window. It is its own ItemListener so that the card-scanner checkbox menu item can report
 * toggles back to itemStateChanged.
 */
public class MainFrame extends JFrame implements ItemListener {

    /**
     * Worker that supplies key, card, cabinet and network data and receives cancel requests. It
     * stays null until setWorkerThreadReference is called, and every method that dereferences it
     * needs it set.
     */
    public WorkerThread wt;
    /**
     * Stays true for the whole modal dialog because setVisible in showSettingsModal blocks until
     * the dialog closes.
     */
    public boolean showingSettings = false; // true while the settings dialog is open
    JPanel contentPane;
    JMenuBar jMenuBar1 = new JMenuBar();
    JMenu jMenuFile = new JMenu();
    JMenu jMenuHelp = new JMenu();
    JMenuItem jMenuHelpAbout = new JMenuItem();
    JMenuItem jMenuFileExit = new JMenuItem();
    JMenu jMenuOptions = new JMenu();
    BorderLayout borderLayout1 = new BorderLayout();
    JPanel pnlTop = new JPanel();
    JPanel pnlBottom = new JPanel();
    JPanel pnlLeft = new JPanel();
    JPanel pnlRight = new JPanel();
    JTextPane txtErrors = new JTextPane();
    GridLayout gridLayout1 = new GridLayout();
    GridLayout gridLayout2 = new GridLayout();
    JLabel lblOperation = new JLabel();
    JLabel lblStatus = new JLabel();
    JLabel lblKeyname = new JLabel();
    JLabel lblVoltage = new JLabel();
    JLabel lblLowVoltage = new JLabel();
    /**
     * Application object. Exit and the iconified-close path call its shutdown.
     */
    TorleTro torleTro;
    JPanel pnlCancel = new JPanel();
    JButton btnCancel = new JButton();
    ImageIcon image1 = new ImageIcon();
    JMenuItem mnuSettings = new JMenuItem();
    /**
     * Checkbox whose selected state is copied into TorleTro.cardScanningMode by itemStateChanged.
     */
    JCheckBoxMenuItem cardScanner = new JCheckBoxMenuItem(); 
    /**
     * Starts with the range 0..100. setPRBarMinMaxValue can change it later, and the bar's model
     * clamps values outside the current range.
     */
    JProgressBar bar = new JProgressBar(0,100);
    FlowLayout flowLayout1 = new FlowLayout();
    JMenuItem mnuShowError = new JMenuItem();
    JMenuItem mnuLastKeyInfo = new JMenuItem();
    JMenuItem mnuLastCardInfo = new JMenuItem();
    JMenuItem mnuCabinetInfo = new JMenuItem();
    JMenuItem mnuNetworkInfo = new JMenuItem();
    JMenuItem mnuCurrentKeyStatusOn = new JMenuItem();
    JMenuItem mnuCurrentKeyStatusOff = new JMenuItem();
    
    /**
     * Formatted text of the most recent error. Null means there is no error, and the Show Error
     * menu item is then disabled.
     */
    private String lastError;

    //Construct the frame
    public MainFrame(TorleTro torleTro) {
        this.torleTro = torleTro;

        try {
            // Close requests are left to the window listener added in jbInit, which decides
            // between iconifying and shutting down.
            this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            // If jbInit throws, for example when about.png cannot be loaded, the catch below only
            // prints the stack trace and the remaining layout steps are skipped.
            jbInit();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Starts with no error, which also queues the disabling of the Show Error menu item.
        setLastError(null, null);
    }
    
    /**
     * Sets an absolute bar value on the event thread. The value overwrites any earlier one, unlike
     * advancePRBarValueByAmount, which adds to it.
     */
    public void updateBar(final int updateValue) {
        try{
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                   bar.setValue(updateValue);
               } 
            });
        } catch (NullPointerException ne) {
            System.out.println(ne);
            ne.printStackTrace();
        }
    }
    
    /**
     * Maps fixed percent steps to a background colour: -1 is white, 0 is red, 25 and 50 are
     * yellow, 75 is green and 100 is blue. Any other value, such as 30, leaves c null, and a null
     * background makes Swing fall back to the parent's colour.
     */
    public void setBarColor(int percent) {
        Color c = null;
        switch(percent) {
            case -1: c = Color.white; break;
            case 0: c = Color.red; break;
            case 25: c = Color.yellow; break;
            case 50: c = Color.yellow; break;
            case 75: c = Color.green; break;
            case 100: c = Color.blue; break;
            default: break;
        }
        // The anonymous Runnable can only capture a final or effectively final variable, so the
        // switch result is copied here.
        final Color color = c;
        try {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    bar.setBackground(color);
                }
            });
        } catch (NullPointerException ne) {
            System.out.println(ne);
            ne.printStackTrace();
        }
    }
    
    /**
     * Switches the bar between indeterminate animation and a normal value display. The change
     * happens later on the event thread.
     */
    public void setPRBarIndeterminate(boolean value) {
        try{
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    bar.setIndeterminate(value);
                }
            });
        } catch (NullPointerException ne) {
            System.out.println(ne);
            ne.printStackTrace();
        }
    }
    
    /**
     * Both bounds are set inside one queued Runnable, so later queued value updates see the new
     * range. For example, a range of 0..20 followed by four advances of 5 fills the bar.
     */
    public void setPRBarMinMaxValue(int min, int max) {
        try{
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    bar.setMinimum(min);
                    bar.setMaximum(max);
                }
            });
        } catch (NullPointerException ne) {
            System.out.println(ne);
            ne.printStackTrace();
        }
    }
    
    /**
     * Reads the current value inside the Runnable rather than at call time. Queued advances
     * therefore add up in order: a value of 10 followed by two calls with delta 5 ends at 20.
     */
    public void advancePRBarValueByAmount(int delta) {
        try{
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    bar.setValue(bar.getValue() + delta); 
                }
            });
        } catch (NullPointerException ne) {
            System.out.println(ne);
            ne.printStackTrace();
        }
    }

    //Component initialization
    private void jbInit() throws Exception {
        // Builds the whole component tree and wires every listener. It runs once from the
        // constructor.
        contentPane = (JPanel) this.getContentPane();
        contentPane.setLayout(borderLayout1);
        this.setIconImage(null);
        this.setResizable(false);
        this.setSize(new Dimension(380, 250));
        this.setTitle("TorleTro");
        // Loads the icon relative to MainFrame's own package. The same image is reused later as
        // the icon in the information dialogs.
        image1 = new ImageIcon(MainFrame.class.getResource("about.png"));
        this.setIconImage(image1.getImage());

        jMenuFile.setText("File");
        jMenuHelp.setText("Help");
        jMenuHelpAbout.setText("About");
        jMenuHelpAbout.addActionListener(new MainFrame_jMenuHelpAbout_ActionAdapter(this));
        jMenuFileExit.setText("Exit");
        jMenuFileExit.addActionListener(new MainFrame_jMenuFileExit_ActionAdapter(this));
        jMenuOptions.setText("Options");
        btnCancel.setText("Cancel");
        jMenuFile.setMnemonic('F');
        jMenuOptions.setMnemonic('O');
        jMenuHelp.setMnemonic('H');

        // On Mac the Exit shortcut is Ctrl+Q, and on other systems it is Ctrl+X. Both use the
        // Control modifier.
        String OS = System.getProperty("os.name");
        if( OS.indexOf( "Mac" ) != -1 ) {
            jMenuFileExit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, KeyEvent.CTRL_MASK));
        } else {
            jMenuFileExit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_MASK));
        }
        // Each menu action gets a distinct Ctrl shortcut. Ctrl+O and Ctrl+F switch key status mode
        // on and off.
        jMenuHelpAbout.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_MASK));
        mnuSettings.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK));
        mnuLastKeyInfo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, KeyEvent.CTRL_MASK));
        mnuCurrentKeyStatusOn.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_MASK));
        mnuCurrentKeyStatusOff.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK));
        mnuLastCardInfo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK));
        mnuCabinetInfo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, KeyEvent.CTRL_MASK));
        mnuShowError.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.CTRL_MASK));
        mnuNetworkInfo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_MASK));

        // The top panel is a one-column grid of five rows (set through gridLayout1 below):
        // operation, key name, status, progress bar and the error pane.
        pnlTop.setMinimumSize(new Dimension(73, 150));
        pnlTop.setOpaque(false);
        pnlTop.setPreferredSize(new Dimension(10, 180));
        pnlTop.setLayout(gridLayout1);
        pnlBottom.setLayout(new FlowLayout(FlowLayout.LEFT));
        pnlBottom.setOpaque(false);
        pnlBottom.setPreferredSize(new Dimension(10, 25));
        pnlLeft.setOpaque(false);
        pnlLeft.setPreferredSize(new Dimension(10, 50));
        pnlRight.setOpaque(false);
        pnlRight.setPreferredSize(new Dimension(10, 50));
        txtErrors.setBackground(UIManager.getColor("PasswordField.inactiveBackground"));
        // Disabled and non-editable, so any text shown here is painted in the disabled text
        // colour, which is set to red.
        txtErrors.setEnabled(false);
        txtErrors.setForeground(SystemColor.windowText);
        txtErrors.setBorder(null);
        txtErrors.setOpaque(false);
        txtErrors.setDisabledTextColor(Color.red);
        txtErrors.setEditable(false);
        // The row count of 5 matches the five components added to pnlTop further down.
        gridLayout1.setColumns(1);
        gridLayout1.setRows(5);
        gridLayout2.setColumns(1);
        gridLayout2.setRows(2);
        lblOperation.setFont(new Font("Default", Font.BOLD, 18));
        lblOperation.setForeground(Color.white);
        lblOperation.setBorder(null);
        lblOperation.setHorizontalAlignment(SwingConstants.CENTER);
        lblStatus.setFont(new Font("Default", Font.PLAIN, 14));
        lblStatus.setForeground(Color.white);
        lblStatus.setHorizontalAlignment(SwingConstants.CENTER);
        lblKeyname.setFont(new Font("Default", Font.PLAIN, 14));
        lblKeyname.setForeground(Color.white);
        lblKeyname.setHorizontalAlignment(SwingConstants.CENTER);
        lblVoltage.setFont(new Font("Default", Font.PLAIN, 14));
        lblVoltage.setForeground(Color.white);
        lblVoltage.setBorder(null);
        lblVoltage.setHorizontalAlignment(SwingConstants.CENTER);
        lblLowVoltage.setFont(new Font("Default", Font.PLAIN, 14));
        lblLowVoltage.setForeground(Color.red);
        lblLowVoltage.setBorder(null);
        lblLowVoltage.setHorizontalAlignment(SwingConstants.CENTER);
        // Navy background. The surrounding panels are made non-opaque so this colour shows behind
        // the white labels.
        contentPane.setBackground(new Color(0, 0, 128));
        contentPane.setMinimumSize(new Dimension(58, 10));
        contentPane.setPreferredSize(new Dimension(50, 50));
        pnlCancel.setMinimumSize(new Dimension(50, 125));
        pnlCancel.setOpaque(false);
        pnlCancel.setPreferredSize(new Dimension(50, 125));
        pnlCancel.setLayout(flowLayout1);
        mnuSettings.setActionCommand("Settings...");
        mnuSettings.setText("Settings...");
        mnuSettings.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                mnuSettings_actionPerformed(e);
            }
        });
        cardScanner.setActionCommand("Card Scanner");
        cardScanner.setText("Card Scanner Mode");
        // The checkbox toggle goes to itemStateChanged instead of an ActionListener, so both
        // selecting and deselecting are reported.
        cardScanner.addItemListener(this);
        
        mnuShowError.setText("View last error message...");
        mnuShowError.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                mnuShowError_actionPerformed(e);
            }
        });
        mnuLastKeyInfo.setText("View last key information...");
        mnuLastKeyInfo.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                mnuLastKeyInfo_actionPerformed(e);
            }
        });
        mnuCurrentKeyStatusOn.setText("Turn On Key Status Mode");
        mnuCurrentKeyStatusOn.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                mnuCurrentKeyStatusOn_actionPerformed(e);
            }
        });
        mnuCurrentKeyStatusOff.setText("Turn Off Key Status Mode");
        mnuCurrentKeyStatusOff.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                mnuCurrentKeyStatusOff_actionPerformed(e);
            }
        });
        mnuNetworkInfo.setText("View webstation network info...");
        mnuNetworkInfo.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                mnuNetworkInfo_actionPerformed(e);
            }
        });
        mnuLastCardInfo.setText("View last card information...");
        mnuLastCardInfo.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                mnuLastCardInfo_actionPerformed(e);
            }
        });
        mnuCabinetInfo.setText("View cabinet information.");
        mnuCabinetInfo.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                mnuCabinetInfo_actionPerformed(e);
            }
        });
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                btnCancel_actionPerformed(e);
            }
        });

        // Menu order is File, Options, Help. Items appear within Options in the order they are
        // added below.
        jMenuBar1.add(jMenuFile);
        jMenuBar1.add(jMenuOptions);
        jMenuFile.add(jMenuFileExit);
        jMenuBar1.add(jMenuHelp);
        jMenuHelp.add(jMenuHelpAbout);
        jMenuOptions.add(mnuSettings);
        jMenuOptions.add(mnuShowError);
        jMenuOptions.add(mnuLastKeyInfo);
        jMenuOptions.add(mnuLastCardInfo);
        jMenuOptions.add(mnuCabinetInfo);
        jMenuOptions.add(cardScanner);
        jMenuOptions.add(mnuNetworkInfo);
        jMenuOptions.add(mnuCurrentKeyStatusOn);
        jMenuOptions.add(mnuCurrentKeyStatusOff);
        contentPane.add(pnlLeft, BorderLayout.WEST);
        contentPane.add(pnlRight, BorderLayout.EAST);
        pnlCancel.add(txtErrors);
        pnlTop.add(lblOperation);
        pnlTop.add(lblKeyname);
        pnlTop.add(lblStatus);
        // The bar sits in its own FlowLayout panel so it keeps its preferred size instead of
        // stretching to fill a grid cell.
        JPanel barPanel = new JPanel();
        barPanel.setOpaque(false);
        barPanel.add(bar);
        pnlTop.add(barPanel);
        pnlTop.add(pnlCancel);
        pnlBottom.add(lblVoltage);
        pnlBottom.add(lblLowVoltage);
        contentPane.add(pnlBottom, BorderLayout.SOUTH);
        // Only the NORTH, SOUTH, WEST and EAST regions are filled. The fixed 380x250 frame size
        // decides how much of each shows.
        contentPane.add(pnlTop, BorderLayout.NORTH);

        setJMenuBar(jMenuBar1);

        // iconify or exit when the window is closed
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                iconifyOrExit();
            }
        });
    }
    
    public void itemStateChanged(ItemEvent e) {
        // SELECTED turns card-scanning mode on and DESELECTED turns it off. The value is a static
        // field on TorleTro, not kept per frame.
        boolean checkedState = (e.getStateChange() == ItemEvent.SELECTED);
        TorleTro.cardScanningMode = checkedState;
    }
    
    // decide whether to exit program or iconify
    private void iconifyOrExit() {
        // Frame.getState reports only NORMAL or ICONIFIED. A close request on a visible window
        // minimizes it, and a close request on a minimized one shuts the application down.
        if (this.getState() == Frame.NORMAL) {
            iconifyFrame();
        } else {
            torleTro.shutdown();
        }
    }

    private void iconifyFrame() {
        this.setState(Frame.ICONIFIED);
    }

    // pause cabinet status reading while showing cabinet info
    void mnuCabinetInfo_actionPerformed(ActionEvent e) {
        // Sets the static pause flag and waits one second before reading the cabinet. The flag is
        // cleared only after the modal message dialog has been closed.
        SingleKeyCabinet.pauseReadStatus = true;
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ie) {
        }
        showCabinetInfo();
        SingleKeyCabinet.pauseReadStatus = false;
    }

    // shut down after choosing exit
    void jMenuFileExit_actionPerformed(ActionEvent actionEvent) {
        torleTro.shutdown();
    }

    // show about dialog
    void jMenuHelpAbout_actionPerformed(ActionEvent actionEvent) {
        MainFrame_AboutBox dlg = new MainFrame_AboutBox(this);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = getSize();
        Point loc = getLocation();
        // Centres the dialog on the frame from its preferred size. For example, a 380x250 frame at
        // (100,100) and a 300x200 dialog place the dialog at (140,125).
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setModal(true);
        dlg.pack();
        dlg.setVisible(true);
    }

    // show settings dialog
    public void mnuSettings_actionPerformed(ActionEvent e) {
        showSettingsModal();
    }

    // Show last key menu item
    public void mnuLastKeyInfo_actionPerformed(ActionEvent e) {
        showLastKeyInfo();
    }

    public void mnuCurrentKeyStatusOn_actionPerformed(ActionEvent e) {
        // Sets a static flag on KeySessionHandler, so the setting applies to the whole program,
        // not just this frame.
        KeySessionHandler.KeyStatusModeOn = true;
    }

    public void mnuCurrentKeyStatusOff_actionPerformed(ActionEvent e) {
        KeySessionHandler.KeyStatusModeOn = false;
    }

    public void mnuNetworkInfo_actionPerformed(ActionEvent e) {
        // Uses the same pause, wait and show sequence as the cabinet info action, with the flag
        // cleared once the dialog closes.
        SingleKeyCabinet.pauseReadStatus = true;
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ie) {
        }
        showNetworkInfo();
        SingleKeyCabinet.pauseReadStatus = false;
    }

    // Show last card menu item
    public void mnuLastCardInfo_actionPerformed(ActionEvent e) {
        showLastCardInfo();
    }

    // show settings dialog
    public void showSettingsModal() {
        this.showingSettings = true;
        String title = "Server and Proxy Settings";

        JDialog settingsDialog = new MainFrame_SettingsBox(this);
        settingsDialog.setTitle(title);

        // center the dialog horizontally on the MainFrame
        Dimension dlgSize = settingsDialog.getPreferredSize();
        Dimension frmSize = getSize();
        Point loc = getLocation();
        // Centres the dialog horizontally only. Its top edge lines up with the frame's top edge at
        // loc.y.
        settingsDialog.setLocation((frmSize.width - dlgSize.width)/2 + loc.x, loc.y);

        settingsDialog.setModal(true);
        settingsDialog.pack();
        settingsDialog.setVisible(true);
        this.showingSettings = false;
    }
    
    // Show the update dialog
    public void showUpdateModal(String SWV, int PID) {
        String title = "CyberKey Firmware Install";
        
        JDialog updateDialog = new UpdateDialog(this, true, SWV, PID, wt);
        updateDialog.setTitle(title);
        
        // Uses a fixed size instead of pack. Centring then uses integer division: a 380x250 frame
        // at (100,100) gives (100,132), because (250-185)/2 is 32.
        updateDialog.setSize(380, 185);
        Dimension dlgSize = updateDialog.getSize();
        Dimension frmSize = getSize();
        Point loc = getLocation();
        updateDialog.setLocation((frmSize.width - dlgSize.width)/2 + loc.x, (frmSize.height - dlgSize.height)/2 + loc.y);

        updateDialog.setVisible(true);
    }

    // dialog for showing last key info
    public void showLastKeyInfo() {
        String info = getLastKeyInfo();
        // The text area is 8 rows by 40 columns and sits inside a scroll pane, so longer text
        // scrolls.
        JTextArea text = new JTextArea(info, 8, 40);
        text.setEditable(false);
        text.setForeground(Color.BLACK);
        JOptionPane.showMessageDialog(this, new JScrollPane(text), "Last Key Information", JOptionPane.INFORMATION_MESSAGE, new ImageIcon(image1.getImage()));
    }

    /**
     * Builds a fresh CurrentKeyStatus from wt on every call and shows its text in the same dialog
     * style as the other information views.
     */
    public void showCurrentKeyStatus() {
            CurrentKeyStatus CKS = new CurrentKeyStatus(wt);
            String status = CKS.getCurrentStatus();
            JTextArea text = new JTextArea(status, 8, 40);
            text.setEditable(false);
            text.setForeground(Color.BLACK);
            JOptionPane.showMessageDialog(this, new JScrollPane(text), "Current Key Status", JOptionPane.INFORMATION_MESSAGE, new ImageIcon(image1.getImage()));
    }

    // dialog for showing last card info
    public void showLastCardInfo() {
        String info = getLastCardInfo();
        JTextArea text = new JTextArea(info, 8, 50);
        text.setEditable(false);
        text.setForeground(Color.BLACK);
        JOptionPane.showMessageDialog(this, new JScrollPane(text), "Last Card Information", JOptionPane.INFORMATION_MESSAGE, new ImageIcon(image1.getImage()));
    }

    // dialog for showing single cabinet info
    public void showCabinetInfo() {
        String info = getSingleKeyCabinetInfo();
        // This text area is 25 rows tall because the cabinet report runs to many lines of status
        // bits and network settings.
        JTextArea text = new JTextArea(info, 25, 30);
        text.setEditable(false);
        text.setForeground(Color.BLACK);
        JOptionPane.showMessageDialog(this, new JScrollPane(text), "Current Cabinet Information", JOptionPane.INFORMATION_MESSAGE, new ImageIcon(image1.getImage()));
    }
    
    // dialog for showing web station network info
    public void showNetworkInfo() {
        String info = getNetworkInfo();
        JTextArea text = new JTextArea(info, 25, 30);
        text.setEditable(false);
        text.setForeground(Color.BLACK);
        JOptionPane.showMessageDialog(this, new JScrollPane(text), "Network Information", JOptionPane.INFORMATION_MESSAGE, new ImageIcon(image1.getImage()));
    }
    

    /**
     * These visibility setters queue their change on the event thread, so callers on other threads
     * can use them.
     */
    public void setViewVaultInfoVisible(final boolean b) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() { mnuCabinetInfo.setVisible(b);} });
    }
    
    public void setCardScannerVisible(final boolean b) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() { cardScanner.setVisible(b);} });
    }

    public void setViewKeyInfoVisible(final boolean b) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() { mnuLastKeyInfo.setVisible(b);} });
    }

    public void setViewCardInfoVisible(final boolean b) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() { mnuLastCardInfo.setVisible(b);} });
    }
    
    public void setViewNetworkInfoVisible(final boolean b) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() { mnuNetworkInfo.setVisible(b);} });
    }

        public void setCurrentKeyStatusOnVisible(final boolean b) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() { mnuCurrentKeyStatusOn.setVisible(b);} });
        }
        public void setCurrentKeyStatusOffVisible(final boolean b) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() { mnuCurrentKeyStatusOff.setVisible(b);} });
        }
    
    public void setWorkerThreadReference(WorkerThread wt) {
        this.wt = wt;
    }

    /**
     * Runs on the event thread, so the labels change at once. The actual abort is left to the
     * worker through signalReset.
     */
    public void btnCancel_actionPerformed(ActionEvent e) {
        lblOperation.setText("Aborting...");
        lblStatus.setText("");
        wt.signalReset();
    }

    /**
     * Restores, shows and raises the frame, then applies an OS-specific step to bring the process
     * in front of other applications.
     */
    public void showApp() {
        this.setState(Frame.NORMAL);
        this.setVisible(true);
        this.toFront();
        String OS = System.getProperty("os.name"); 
        if( OS.indexOf( "Mac" ) != -1 ) {
            // An AppleScript run through osascript, with \r between statements, that tells System
            // Events to make every process named "java" frontmost.
            String command = "tell application \"System Events\"\rtell " +
                "(every application process whose name is \"java\")\r" +
                "set frontmost to true\r" +
                "end tell\r" +
                "end tell";
            String[] scriptArray = { "osascript", "-e", command };
            Process result = null;
            try {
                result = Runtime.getRuntime().exec( scriptArray );
                // Blocks until the script ends. Any failure is silently ignored.
                result.waitFor();
            } catch( Exception err ) {}
        } else if( OS.indexOf( "Windows" ) != -1 ) {
            // Always-on-top stays set only while the helper script runs. It is cleared after the
            // try block, even when an exception was caught.
            setAlwaysOnTop(true);
            InputStream in = null;
            File scriptFile = null;
            try {
                scriptFile = File.createTempFile("showApp", ".wsf");
                in = TorleTro.class.getResourceAsStream("showApp.wsf");
                if (in == null) {
                    System.out.println("can't read the script as resource stream");
                }
    
                byte[] b = new byte[1024];
                int numRead;
    
                FileWriter fw = new FileWriter(scriptFile);
                // The loop stops when read returns -1 at the end of the stream. Each byte is cast
                // to a single char, so ASCII content is copied unchanged.
                while ((numRead = in.read(b)) > 0) {
                    for(int k=0; k<numRead; k++) {
                        fw.write((char) b[k]);
                    }
                }
                fw.close();
                in.close();
    
                // Runs the copied script with cscript and waits for it to finish before the file
                // is deleted.
                Process result = Runtime.getRuntime().exec(new String[] { "cscript", scriptFile.getAbsolutePath() });
                result.waitFor();
    
            } catch (Exception ioe) {
                System.out.println("error "+ioe);        
            } finally {
                // The temporary file is removed whether or not the script ran.
                if (scriptFile != null) {
                    scriptFile.delete();
                }
            }
            setAlwaysOnTop(false);
        }
    }
    
    /**
     * Reads the web station's raw settings through wt and formats them as text. Any exception adds
     * a failure line after whatever text was already built.
     */
    public String getNetworkInfo() {
        StringBuilder sb = new StringBuilder();
        try {
            byte[] netsettings = wt.getWSNetworkSettings();
            NetworkSettings ns = new NetworkSettings(netsettings, false);
            sb.append("\n\nNetwork Settings\n");
            if(ns.usesDHCP) { sb.append("\nDevice uses DHCP settings"); }
            sb.append("\nDevice IP: " + ns.UnitIPStr);
            sb.append("\nSubnet: "+ ns.SubnetStr);
            sb.append("\nGateway: " + ns.GatewayStr);
            sb.append("\nDNS1: "+ns.DNSStr);
            sb.append("\nServer IP: "+ns.ServerIPStr);
            // An empty server name is shown as "None" rather than left blank.
            if(ns.ServerName.length() > 0)
                sb.append("\nServer Name: " + ns.ServerName);
            else
                sb.append("\nServer Name: None");
            sb.append("\nAccount: " + ns.Account);
            sb.append("\nRoot Directory: " + ns.RootDir);
            sb.append("\nPort: " + ns.Port);
        } catch (Exception ex) {
            System.out.println(ex.toString());
            sb.append("Failed to read network settings from Web station.\n");
        }
        return sb.toString();
    }

    /**
     * Formats the last key seen by the worker. Both branches produce five lines, so the dialog
     * keeps the same layout whether or not data exists.
     */
    public String getLastKeyInfo() {
        StringBuilder sb = new StringBuilder();
        // Null means no key has been read yet, so placeholder text is built instead of the fields.
        if (wt.lastKeyInfo != null) {
            sb.append("  Key Type: " + wt.lastKeyInfo.lastKeyType + "\n");
            sb.append("  Key ID: " + wt.lastKeyInfo.lastID + "\n");
            sb.append("  Key Name: " + wt.lastKeyInfo.lastName + "\n");
            sb.append("  Battery voltage: " + wt.lastKeyInfo.lastVoltage + "\n");
            sb.append("  " + wt.lastKeyInfo.lastLowBatt + "\n");
        } else {
            sb.append("\n");
            sb.append("\tNo information available.\n");
            sb.append("\n");
            sb.append("\n");
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Formats the last card read. The placeholder branch also produces four lines, matching the
     * data branch.
     */
    public String getLastCardInfo() {
        StringBuilder sb = new StringBuilder();
        if (wt.lastCardInfo != null) {
            String typeStr;
            // Maps card type codes 1 to 3 to format names, and any other code to "unknown". For
            // example, code 2 produces the line "Card type(2): 13.56MHz - ISO/IEC 14443 Type B
            // format".
            switch (wt.lastCardInfo.lastCardType) {
                case 1:
                    typeStr = "13.56MHz - ISO/IEC 14443 Type A format";
                    break;
                case 2:
                    typeStr = "13.56MHz - ISO/IEC 14443 Type B format";
                    break;
                case 3:
                    typeStr = "13.56MHz - ISO 15693 format";
                    break;
                default:
                    typeStr = "unknown";
                    break;
            }
            // A null RFID or null card data is printed as "None" instead of the word null.
            if (wt.lastCardInfo.lastRFID == null) {
                sb.append("  Card RFID: None\n");
            } else {
                sb.append("  Card RFID: " + wt.lastCardInfo.lastRFID + "\n");
            }
            sb.append("  Card type(" + wt.lastCardInfo.lastCardType + "): " + typeStr + "\n");
            if (wt.lastCardInfo.lastCardIDBytes == null) {
                sb.append("  Data read from card: None\n");
            } else {
                sb.append("  Data read from card: " + wt.lastCardInfo.lastCardIDBytes + "\n");
            }
            sb.append("  Reader firmware: " + wt.lastCardInfo.readerUSBVersion + " - " + wt.lastCardInfo.readerRFIDVersion + "\n");
        } else {
            sb.append("\n");
            sb.append("\tNo information available.\n");
            sb.append("\n");
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Reads the cabinet status through the worker's file manager, then the cabinet's network
     * settings. Both go into one report.
     */
    public String getSingleKeyCabinetInfo() {
        StringBuilder sb = new StringBuilder();
        try {
            KeyStatus KS = wt.fileManager.readStatus();
            sb.append("Single Key Cabinet serial: " + KS.getLinkID() + "\n");
            sb.append("RFIDFirmware version: " + KS.RFIDFirmware + "\n");
            // Card type, age and ID are included only when a card is present. Otherwise a single
            // "No card present" line takes their place.
            if (KS.isRFIDCardPresent) {
                sb.append("\nRFID card type: " + KS.RFIDCardType + "\n");
                sb.append("This card was last read " + KS.timeSinceCardLastRead + " seconds ago.\n");
                sb.append("RFID Card ID: " + KS.RFCardID + "\n");
            } else sb.append("\nNo card present.\n");
            if (KS.doorOpen) {
                sb.append("Door has been open for " + KS.timeSinceDoorStatusChange + " seconds.\n");
            } else {
                sb.append("Door has been closed for " + KS.timeSinceDoorStatusChange + " seconds.\n");
            }
            // Lists the raw status bytes and then every decoded flag, in three groups separated by
            // blank lines.
            sb.append("\n\nThe cabinet information bytes: "+KS.theSevenByteString+"\n");
            sb.append("\nKey Connected: "+KS.bitKeyConnected);
            sb.append("\nRFID Reader: "+KS.bitRFIDReader);
            sb.append("\nNetwork Connected: "+KS.bitNetwork);
            sb.append("\nHub Ready: "+KS.bitHubReady);
            sb.append("\nKey Ready: "+KS.bitKeyReady);
            sb.append("\nKey Charging: "+KS.bitKeyCharging);
            sb.append("\nKey Charge Complete: "+KS.bitChargeDone);
            sb.append("\nKey Disabled: "+KS.bitDisableKey+"\n");
            
            sb.append("\nHost Firmware: "+KS.bitHostFirmware);
            sb.append("\nConfiguration Error: "+KS.bitConfigError);
            sb.append("\nHost Parameter: "+KS.bitHostParameter);
            sb.append("\nDownload Ready: "+KS.bitDLoadReady);
            sb.append("\nResult Ready: "+KS.bitResultReady);
            sb.append("\nGot RFID: "+KS.bitGotRFID);
            sb.append("\nDoor Open: "+KS.bitDoorOpen);
            sb.append("\nSolenoid Enabled: "+KS.bitEnableSolenoid+"\n");
            
            sb.append("\nUSB Ready: "+KS.bitUSBReady);
            sb.append("\nEnable Charge: "+KS.bitEnableCharge);
            sb.append("\nStop Charge: "+KS.bitStopCharge);
            sb.append("\nControl Beeper: "+KS.bitCtrlBeep);
            sb.append("\nDisable Key: "+KS.bitHDDisableKey);
            sb.append("\nSystem Reset: "+KS.bitSystemReset);
            sb.append("\nBeeper Disabled: "+KS.bitDisableBeep);
            sb.append("\nDemo Mode: "+KS.bitDemoMode);
            sb.append("\nSecurity Mode: "+KS.bitSecurityMode+"\n");
            
            byte[] netsettings = wt.getVaultNetworkSettings();
            // The second argument is true here, while getNetworkInfo passes false for the web
            // station settings.
            NetworkSettings ns = new NetworkSettings(netsettings, true);
            sb.append("\n\nNetwork Settings\n");
            if(ns.usesDHCP) { sb.append("\nDevice uses DHCP settings"); }
            sb.append("\nDevice IP: " + ns.UnitIPStr);
            sb.append("\nSubnet: "+ ns.SubnetStr);
            sb.append("\nGateway: " + ns.GatewayStr);
            sb.append("\nDNS1: "+ns.DNSStr);
            sb.append("\nServer IP: "+ns.ServerIPStr);
            if(ns.ServerName.length() > 0)
                sb.append("\nServer Name: " + ns.ServerName);
            else
                sb.append("\nServer Name: None");
            sb.append("\nAccount: " + ns.Account);
            sb.append("\nRoot Directory: " + ns.RootDir);
            sb.append("\nPort: " + ns.Port);
        } catch (EncoderException e) {
            sb.append("Failed to read status from Cabinet.\n");
        } catch (Exception ex) {
            sb.append("Failed to read network settings from Cabinet.\n");
        }
        return sb.toString();
    }
    
    // dialog for show last error message
    public void mnuShowError_actionPerformed(ActionEvent e) {
        // When no error is stored, nothing is shown. The menu item is normally disabled in that
        // case anyway.
        if (lastError != null) {
            JTextArea text = new JTextArea(lastError, 5, 60);
            text.setEditable(false);
            text.setForeground(Color.RED);
            JOptionPane.showMessageDialog(this, new JScrollPane(text), AppRenderer.instance.render("last.error"), JOptionPane.WARNING_MESSAGE);
        }
    }
    
    /**
     * A null txt clears the stored error whatever stackTrace holds. For example, ("Timeout", ex)
     * stores "Timeout", two line separators, the rendered "last.error.info" heading, a separator
     * and ex's stack trace.
     */
    public void setLastError(String txt, Throwable stackTrace) {
        if (txt != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(txt);
            String ln = System.getProperty("line.separator");
            sb.append(ln);
            if (stackTrace != null) {
                // extract string
                StringWriter sw = new StringWriter();
                stackTrace.printStackTrace(new PrintWriter(sw));
                // append
                sb.append(ln);
                sb.append(AppRenderer.instance.render("last.error.info"));
                sb.append(ln);
                sb.append(sw.getBuffer().toString());
            }
            lastError = sb.toString();
        } else {
            lastError = null;
        }
        // The enabled state is computed when the Runnable runs, from lastError at that moment.
        // Rapid calls therefore settle on the latest value.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                mnuShowError.setEnabled(lastError != null);
            }
        });
    }
}

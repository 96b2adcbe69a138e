/*
 * Shows the current version SWV and a combo of version numbers chosen by PID, then reports the
 * user's decision to the worker. Proceed passes true and the selected version parsed to an int to
 * wt.setUpgradeValues; Cancel passes false and 0; both then dispose the dialog. Closing from the
 * title bar disposes it with neither call.
 */
package torletro;

import javax.swing.JPanel;

public class UpdateDialog extends javax.swing.JDialog {

	/**
	 * Version strings for the combo, chosen by PID in the constructor; they must be set before
	 * initComponents builds the combo model from them.
	 */
	private String serverVersions[];
	private WorkerThread wt; 
	
    /**
     * modal goes straight to JDialog; SWV becomes the current-version text and wt receives the
     * user's choice.
     */
    public UpdateDialog(java.awt.Frame parent, boolean modal, String SWV, int PID, WorkerThread wt) {
        super(parent, modal);
        
        // Firmware versions offered for each product id
        if (PID==108) {
            serverVersions=new String[] { "16", "15", "14", "12", "10", "8", "7" };
        }
        else if (PID==109) {
            serverVersions=new String[] { "16", "15", "12", "11", "10", "9", "8", "7" };
        }
        else if (PID==110) {
            serverVersions=new String[] { "19", "18", "16", "15", "14" };
        }
        else if (PID==113) {
            serverVersions=new String[] { "315", "314", "311", "310", "309", "308", "307", "305", "303", "800", "801" };
        }
        
        // Runs after serverVersions is chosen and after the panel field initializers have created
        // the panels; currentVersion only exists once this returns, so its text is set afterwards.
        initComponents();
        this.wt=wt;
        currentVersion.setText(SWV);
        // Sizes the window to the finished layout once all text is in place.
        this.pack();
    }

    private void initComponents() {
        proceedButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        titleLabel = new javax.swing.JLabel();
        versionCombo = new javax.swing.JComboBox();
        downloadVersionLabel = new javax.swing.JLabel();
        currentVersionLabel = new javax.swing.JLabel();
        currentVersion = new javax.swing.JLabel();

        // Closing from the title bar disposes the dialog without calling setUpgradeValues.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        proceedButton.setText(AppRenderer.instance.render("button.proceed"));
        proceedButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ProceedAction(evt);
            }
        });

        cancelButton.setText(AppRenderer.instance.render("button.cancel"));
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                CancelAction(evt);
            }
        });

        titleLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 14));
        titleLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        titleLabel.setText(AppRenderer.instance.render("firmware.installer.title"));

        // The combo lists the strings in array order, and the first entry starts selected.
        versionCombo.setModel(new javax.swing.DefaultComboBoxModel<>(serverVersions));

        downloadVersionLabel.setText(AppRenderer.instance.render("firmware.installer.info")+" ");

        currentVersionLabel.setText(AppRenderer.instance.render("firmware.installer.version")+" ");

        titlePanel.add(titleLabel);

        currentPanel.add(currentVersionLabel);

        currentPanel.add(currentVersion);

        installPanel.add(downloadVersionLabel);

        installPanel.add(versionCombo);

        buttonPanel.add(proceedButton);

        buttonPanel.add(cancelButton);

        javax.swing.JPanel contentPane=(JPanel) getContentPane();
        // Four equal rows, filled in add order: title, current version, version choice, buttons.
        contentPane.setLayout(new java.awt.GridLayout(4,1));

        contentPane.add(titlePanel);

        contentPane.add(currentPanel);

        contentPane.add(installPanel);

        contentPane.add(buttonPanel);

    }

    private void CancelAction(java.awt.event.ActionEvent evt) {
		// Reports no upgrade, with version 0, before closing.
		wt.setUpgradeValues(false, 0);
		this.dispose();
    }

    private void ProceedAction(java.awt.event.ActionEvent evt) {
		try {
			// The selected string becomes a number, so "315" is passed as 315; the dialog is
			// disposed only after setUpgradeValues returns.
			int version = Integer.parseInt((String)versionCombo.getSelectedItem());
			wt.setUpgradeValues(true, version);
			this.dispose();
		}
		catch (NullPointerException npe) {
			// On a NullPointerException the stack trace is printed and the dialog stays open.
			npe.printStackTrace();
		}
    }
    
    private javax.swing.JButton cancelButton;
    private javax.swing.JLabel currentVersion;
    private javax.swing.JLabel currentVersionLabel;
    private javax.swing.JLabel downloadVersionLabel;
    private javax.swing.JButton proceedButton;
    private javax.swing.JLabel titleLabel;
    private javax.swing.JComboBox versionCombo;
    
    /**
     * The four panels are field initializers, so they exist before the constructor calls
     * initComponents, which fills them.
     */
    private javax.swing.JPanel buttonPanel=new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER));
    
    private javax.swing.JPanel titlePanel=new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER));
    
    private javax.swing.JPanel currentPanel=new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER));
    
    private javax.swing.JPanel installPanel=new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER));
}

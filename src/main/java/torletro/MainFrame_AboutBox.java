/*
 * Shows a modal, fixed-size dialog with the program's image on the left, its name in the centre
 * and an OK button below. The dialog is its own listener for that button.
 */
package torletro;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/** The about box: the program's image and name, and an OK button that closes it. */
public class MainFrame_AboutBox extends JDialog implements ActionListener {

  JButton OKButton = new JButton();

  public MainFrame_AboutBox(Frame parent) {
    super(parent);
    setTitle("About");
    // Being modal, the caller's setVisible(true) does not return until the box is closed.
    setModal(true);
    setResizable(false);
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

    // The image is looked up next to MainFrame's class, not this one's.
    JLabel imageLabel = new JLabel(new ImageIcon(MainFrame.class.getResource("about.png")));
    JLabel nameLabel = new JLabel("TorleTro", SwingConstants.CENTER);
    OKButton.setText("OK");
    OKButton.addActionListener(this);
    // Setting OK as the default button lets Enter close the box too.
    getRootPane().setDefaultButton(OKButton);

    JPanel buttonPanel = new JPanel();
    buttonPanel.add(OKButton);
    JPanel panel = new JPanel(new BorderLayout(10, 10));
    panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    panel.add(imageLabel, BorderLayout.WEST);
    panel.add(nameLabel, BorderLayout.CENTER);
    panel.add(buttonPanel, BorderLayout.SOUTH);
    getContentPane().add(panel);
    pack();
  }

  public void actionPerformed(ActionEvent e) {
    // The source check keeps any other action routed here from closing the box.
    if (e.getSource() == OKButton) {
      dispose();
    }
  }
}

/*
 * Forwards the Help > About menu action unchanged to the MainFrame handler it was built with.
 */
package torletro;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Help > About. */
class MainFrame_jMenuHelpAbout_ActionAdapter implements ActionListener {
  private MainFrame adaptee;

  MainFrame_jMenuHelpAbout_ActionAdapter(MainFrame adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent actionEvent) {
    adaptee.jMenuHelpAbout_actionPerformed(actionEvent);
  }
}

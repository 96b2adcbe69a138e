/*
 * Forwards the File > Exit menu action unchanged to the MainFrame handler it was built with.
 */
package torletro;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** File > Exit. */
class MainFrame_jMenuFileExit_ActionAdapter implements ActionListener {
  private MainFrame adaptee;

  MainFrame_jMenuFileExit_ActionAdapter(MainFrame adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent actionEvent) {
    adaptee.jMenuFileExit_actionPerformed(actionEvent);
  }
}

/*
 * Base for dialogs that put a cancel button in BaseDialog's button panel and then add that panel.
 * The button's label comes from AppRenderer: the no-job text for programmer dialogs, the cancel
 * text otherwise. Activating the button sets ok to false and hides the dialog.
 */
package torletro;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;

class GenericInputDialog extends BaseDialog {
	
	private JButton CancelButton = new JButton();
	
	GenericInputDialog(String name, boolean isProgrammerDialog, boolean isPin) {
		super(name, isPin);
		if (isProgrammerDialog)
			CancelButton.setText(AppRenderer.instance.render("button.nojob"));
		else
			CancelButton.setText(AppRenderer.instance.render("button.cancel"));
		
		addCancelButton();
	}
	
	private void addCancelButton() {
		buttonPanel.add(CancelButton);
		add(buttonPanel);
		CancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				ok = false;
				dialog.setVisible(false);
			}
		});
		
		CancelButton.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent key) {
				int keyCode = key.getKeyCode();
				// The key listener sits on the button itself, so Enter cancels just as Escape does
				// while the button has focus.
				if (keyCode==KeyEvent.VK_ENTER || keyCode==KeyEvent.VK_ESCAPE) {
					ok = false;
					dialog.setVisible(false);
				}
			}
			public void keyReleased(KeyEvent key) {}
			public void	keyTyped(KeyEvent key) {}
		});
		
	}
}

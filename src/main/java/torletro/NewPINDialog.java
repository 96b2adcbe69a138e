/*
 * A modal panel that collects a PIN twice in masked fields, each capped at eight typed characters.
 * The constructor lays out a prompt row, an input row and a button row, and it attaches listeners
 * that set ok and hide the dialog. showDialog wraps the panel in a new modal JDialog and blocks
 * until one of those listeners fires. The caller reads the boolean result, then getInput and
 * getConfirm; this class never compares the two entries.
 */
package torletro;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Dialog that asks the user to input and confirm a new PIN.
 *
 */
public class NewPINDialog extends JPanel {

	/**
	 * Created anew by each showDialog call. Every listener hides it, so no listener can work until
	 * showDialog has run.
	 */
	private JDialog dialog;
	private JPanel buttonPanel = new JPanel( new FlowLayout() );
	private JPanel textPanel = new JPanel( new FlowLayout() );
	private JPanel inputPanel = new JPanel( new FlowLayout() );
	private JLabel textLabel = new JLabel( "" );
	private JLabel inputLabel = new JLabel( "Input: " );
	private JLabel confirmLabel = new JLabel( "Confirm: " );
	/**
	 * Declared as JTextField but always given a JPasswordField, which getInput and getConfirm rely
	 * on when they cast.
	 */
	private JTextField Input;
	private JTextField Confirm;
		
	private JButton OKButton = new JButton( AppRenderer.instance.render("button.ok") );
	private JButton CancelButton = new JButton( AppRenderer.instance.render("button.cancel" ) );
	
	private String title = AppRenderer.instance.render("new.pin.title");
	/**
	 * showDialog never resets this, so closing the window from its frame keeps the last value,
	 * which is false on the first showing.
	 */
	private boolean ok;
	
	NewPINDialog() {
		Input = new JPasswordField( "", 8 );
		Confirm = new JPasswordField( "", 8 );
		Font labelFont = new Font("SansSerif", Font.PLAIN, 14 );
		textLabel.setFont( labelFont );
		// Four rows are set up but only three panels are added, so the fourth row stays empty.
		setLayout( new GridLayout(4,1) );
		textPanel.add( textLabel );
		inputPanel.add( inputLabel );
		inputPanel.add( Input );
		inputPanel.add( confirmLabel );
		inputPanel.add( Confirm );
		buttonPanel.add( OKButton );
		buttonPanel.add( CancelButton );
		add( textPanel );
		add( inputPanel);
		add( buttonPanel );
		OKButton.addActionListener( new ActionListener () {
			public void actionPerformed(ActionEvent event){
				ok = true;
				dialog.setVisible( false );
			}
		});
		OKButton.addKeyListener( new KeyListener () {
			public void keyTyped(KeyEvent evt){}
			public void keyReleased(KeyEvent evt){}
			public void keyPressed(KeyEvent evt){
				int key = evt.getKeyCode();
				// On the OK button, Enter accepts and Escape cancels.
				if ( key == KeyEvent.VK_ENTER ){
					ok = true;
					dialog.setVisible( false );
				}
				if ( key == KeyEvent.VK_ESCAPE ) {
					ok = false;
					dialog.setVisible( false );
				}
			}
		});
		Input.addKeyListener( new KeyListener () {
			String lastInput;
			public void keyTyped(KeyEvent evt){
				String pin = Input.getText();
				// Consuming the typed key keeps it from being inserted once eight characters are
				// present; after "12345678", a ninth digit is dropped.
				if ( pin.length() >= 8 ){
					evt.consume();
				}
			}
			public void keyReleased(KeyEvent evt){
				String pin = Input.getText();
				if ( pin.length() >= 9 ){
					evt.consume();
				}
			}
			public void keyPressed(KeyEvent evt){
				lastInput = Input.getText();
				int key = evt.getKeyCode();
				if ( key == KeyEvent.VK_ESCAPE ) {
					ok = false;
					dialog.setVisible( false );
				}
			}
		});
		Confirm.addKeyListener( new KeyListener () {
			String lastInput;
			public void keyTyped(KeyEvent evt){
				String pin = Confirm.getText();
				if ( pin.length() >= 8 ){
					evt.consume();
				}
			}
			public void keyReleased(KeyEvent evt){
				String pin = Confirm.getText();
				if ( pin.length() >= 9 ){
					evt.consume();
				}
			}
			public void keyPressed(KeyEvent evt){
				lastInput = Input.getText();
				int key = evt.getKeyCode();
				if ( key == KeyEvent.VK_ESCAPE ) {
					ok = false;
					dialog.setVisible( false );
				}
			}
		});
		CancelButton.addActionListener( new ActionListener () {
			public void actionPerformed(ActionEvent event){
				ok = false;
				dialog.setVisible( false );
			}
		});
		CancelButton.addKeyListener( new KeyListener () {
			public void keyTyped(KeyEvent evt){}
			public void keyReleased(KeyEvent evt){}
			public void keyPressed(KeyEvent evt){
				int key = evt.getKeyCode();
				// Enter on the Cancel button cancels, so which button has focus decides what Enter
				// does.
				if ( key == KeyEvent.VK_ENTER ){
					ok = false;
					dialog.setVisible( false );
				}
				if ( key == KeyEvent.VK_ESCAPE ) {
					ok = false;
					dialog.setVisible( false );
				}
			}
		});
	}
	
	/**
	 * Displays the dialog modally.
	 * @param parent component whose frame owns the dialog
	 * @return true if the user confirmed with OK
	 */
	public boolean showDialog( Component parent ) {
		Frame frame;
		if ( parent instanceof Frame ) {
			frame = (Frame) parent;
		} else {
			// With no Frame ancestor this yields null, and JDialog then uses Swing's shared hidden
			// owner frame.
			frame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, parent );
		}
		dialog = new JDialog( frame, true );
		dialog.getContentPane().add( this );
		dialog.getRootPane().setDefaultButton( OKButton );
		dialog.setSize( 400, 150 );
		dialog.setLocationRelativeTo( frame );
		dialog.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
		dialog.setTitle( title );
		// The dialog is modal, so this blocks until a listener hides it. requestFocus, dispose and
		// the return only run afterwards.
		dialog.setVisible( true );
		dialog.requestFocus();
		dialog.dispose();
		return ok;
	}
	
	
	public void setPrompt( String text ) {
		textLabel.setText( text );
	}
	
	public String getPrompt() {
		return textLabel.getText();
	}
	
	public String getInput() {
		// getPassword returns a char array, which is copied into a new String.
		return new String( ((JPasswordField)Input).getPassword() );
	}
	
	public String getConfirm() {
		return new String( ((JPasswordField)Confirm).getPassword() );
	}
}

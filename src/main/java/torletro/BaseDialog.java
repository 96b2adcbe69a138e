/*
 * Builds a modal single-field prompt: the constructor puts a label over a text or password field
 * and wires an OK button. showDialog wraps the panel in a modal JDialog, blocks until a listener
 * hides it, then returns whether OK or Enter was chosen. Escape in either component hides it with
 * ok false. Afterwards getInput reads the typed text.
 */
package torletro;

import java.awt.Component;
import java.awt.Dimension;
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

public class BaseDialog extends JPanel
{
  protected JDialog dialog;
 
  protected JPanel buttonPanel = new JPanel(new FlowLayout());
  protected JPanel textPanel = new JPanel(new GridLayout(2,1));
  
  protected JLabel textLabel = new JLabel("");
  protected JTextField Input;
  /**
   * This field initializer reads AppRenderer.instance, so an AppRenderer must exist before any
   * dialog is built.
   */
  protected JButton OKButton = new JButton(AppRenderer.instance.render("button.ok"));
  protected String title;
  /**
   * Set true by an OK click or Enter and false by Escape; closing the window with its close button
   * leaves the previous value.
   */
  protected boolean ok;
  protected boolean isPin;
  BaseDialog(String title, boolean isPin){
    this.title = title;
    this.isPin = isPin;
    
    if(isPin)
      Input = new JPasswordField("",8);
    else
      Input = new JTextField("",8);
    Input.setPreferredSize(new Dimension(8,1));
    Font f = new Font("SansSerif",Font.PLAIN,14);
    textLabel.setFont(f);
    this.setLayout(new GridLayout(2,1));
    textPanel.add(textLabel);
    textPanel.add(Input);
    buttonPanel.add(OKButton);    
    this.add(textPanel);

    OKButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent E){
        ok = true;
        dialog.setVisible(false);
      }
    });
    
    OKButton.addKeyListener(new KeyListener(){
      
        public void keyReleased(KeyEvent K){
        }
        

        public void keyTyped(KeyEvent K){
        }
        
        
        public void keyPressed(KeyEvent K){
          int keyCode = K.getKeyCode();
          if(keyCode == KeyEvent.VK_ENTER){
            ok = true;
            dialog.setVisible(false);
          }
          if(keyCode == KeyEvent.VK_ESCAPE) {
            ok = false;
            dialog.setVisible(false);
          }          
          
        }});    
    
    Input.addKeyListener(new KeyListener(){
      String lastInput;
      
      public void keyPressed(KeyEvent K){
        lastInput = Input.getText();
        int keyCode = K.getKeyCode();        
        if(keyCode == KeyEvent.VK_ESCAPE) {
            ok = false;
            dialog.setVisible(false);
          }          
      }
      
      public void keyReleased(KeyEvent K) {
        String input = Input.getText();
        if (input.length() >= 9) {
          K.consume();
        }
      }
      
      public void keyTyped(KeyEvent K) {
        String input = Input.getText();

        // Consuming keyTyped once the field already holds 8 characters blocks a ninth typed
        // character, so typed input stops at "12345678"-length text.
        if (input.length() >= 8) {
          K.consume();

        }
      }  
    
    
    });    
  }
  
  protected boolean showDialog(Component parent)
    {
      Frame f;
      if(parent instanceof Frame)
        f = (Frame) parent;
      else
        f = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, parent);
      // The dialog is modal, so setVisible(true) below blocks until a listener hides it; dispose
      // and the return of ok run only after that.
      dialog = new JDialog(f, true);
      dialog.getContentPane().add(this);
      // The default button lets Enter anywhere in the root pane trigger OK.
      dialog.getRootPane().setDefaultButton(OKButton);
      dialog.setSize(400,125); // width, height
      dialog.setLocationRelativeTo(f);
      dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      dialog.setTitle(title);
      dialog.setVisible(true);
      dialog.requestFocus();
      dialog.dispose();
      return ok;
    }
  protected void setPrompt(String s){
    textLabel.setText(s);
  }
  protected String getPrompt(){
    return textLabel.getText();
  }
  protected String getInput(){
    // Only PinNumberDialog instances read through getPassword, and the cast needs Input to be a
    // JPasswordField, i.e. such a dialog built with isPin true.
    if(this instanceof PinNumberDialog)
      return new String(((JPasswordField) Input).getPassword());
    else 
      return Input.getText();
  }
 }

/*
 * Runs key status mode: while KeySessionHandler.KeyStatusModeOn stays true, it polls
 * FileManager.readStatus about once a second. When a key is present, it shows a dialog with the
 * key ID, product and software version, then waits until the key reads as disconnected before
 * looking again. All work starts in the constructor, which returns only when the mode is switched
 * off or an exception ends it; any such exception, including the abort flag's, is only printed.
 */
package torletro;

import java.awt.Color;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class CurrentKeyStatus {
        private FileManager FM;
        private KeyStatus KS;
        private WorkerThread WT;
        private UIHandler uiHandler;
        public CurrentKeyStatus(WorkerThread WT){
          try {
            this.WT = WT;
          FM = WT.fileManager;
          // It reuses the worker's FileManager when there is one, and otherwise creates its own.
          if(FM == null) {
            FM  = new FileManager(WT);
          }
          uiHandler = WT.uiHandler;
          processKey();
          }catch (Exception encx){
            System.out.println(encx);
          }
        }
        private void processKey() throws EncoderException {
          while (KeySessionHandler.KeyStatusModeOn) {
            WT.flag.check();
            uiHandler.postOperation(
                AppRenderer.instance.render("status.message.current.status.mode"));
            uiHandler.postStatus(
                AppRenderer.instance.render("status.message.current.status"));
            KS = waitForKey();                      
            
            // Without waiting for removal, a key left attached would reopen the report on every
            // pass.
            if (KS != null) {
              presentStatusReport();
              waitForKeyToLeave();
            }
            
            // showMessageDialog is modal, so the loop pauses until the report is dismissed.
            try {
              Thread.sleep(1000);
            } catch (InterruptedException ioe) {
            }
          }
        }
        
        
        private KeyStatus waitForKey() throws EncoderException
              {
                KeyStatus ks = FM.readStatus();
                int downloadStatus = ks.getDownloadStatus();
                // A disconnected status becomes null so that processKey treats it as no key
                // present.
                if (downloadStatus == Status.KFDISCONNECTED)
                  return null;
                return ks;
              }
        
        
        private void waitForKeyToLeave() throws EncoderException {
          uiHandler.postStatus(
              AppRenderer.instance.render("status.remove.key"));
          uiHandler.updateProgressBar(0);
          while (KeySessionHandler.KeyStatusModeOn) {
            // Checked on each pass, so an abort ends this wait within about a second through a
            // RuntimeException caught in the constructor.
            WT.flag.check();            
            KeyStatus ks = FM.readStatus();
            
            int downloadStatus = ks.getDownloadStatus();
            if (downloadStatus == Status.KFDISCONNECTED){
              return;
            }          
            try {
              Thread.sleep(1000);
            } catch (InterruptedException ioe) {
            }
          }
        }
        
        private void presentStatusReport(){
          
              String status = getCurrentStatus();
          JTextArea text = new JTextArea(status,8,40);
          text.setEditable(false);
          text.setForeground(Color.BLACK);
          MainFrame frame = WT.encoder.getFrameRef();
          ImageIcon image1 = new ImageIcon(MainFrame.class.getResource("about.png"));
          JOptionPane.showMessageDialog(
            frame,
            new JScrollPane(text),
            "Current Key Status",
            JOptionPane.INFORMATION_MESSAGE,            
            new ImageIcon(image1.getImage()));
          
        }
        
        public String getCurrentStatus(){
          StringBuilder sb = new StringBuilder();
          
          // If any KeyStatus getter fails, the lines appended before it are kept and the exception
          // is printed.
          try {
            sb.append("Key ID: " + KS.getKeyID() + "\n");
            sb.append("Product ID: " + KS.getPID() + ", " + KS.getStringType() + "\n");
            sb.append("Software Version: " + KS.getSWV() + "\n");
          }catch (Exception encx) {
            System.out.println(encx);
          }

          return sb.toString();
        }
        
}

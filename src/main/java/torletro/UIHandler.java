/*
 * Carries status, errors, progress and prompts from the calling thread to the Swing window held in
 * frame. The post and progress methods queue each change with SwingUtilities.invokeLater, so the
 * frame's components are changed on the event thread. postCardID, postError and getUserInput block
 * the caller until a pause ends or valid input arrives. A Swing Timer, shared by postVoltage,
 * startTimer and stopTimer, flashes a low-battery warning. The two error-dialog methods let the
 * user open settings, retry by returning, or stop the worker and shut the application down.
 */
package torletro;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class UIHandler {
	/**
	 * Input modes for getUserInput, each picking one dialog and one validation rule; SERVER_URL
	 * has no dialog there and is rejected.
	 */
	public static final int SERVER_URL=0;
	public static final int KEY_ISSUE_NUMBER=1;
	public static final int PIN_NUMBER=2;
	public static final int PROGRAMMER_CODE=3;
	public static final int CN_ISSUE_NUMBER=4;
	public static final int GRANDMASTER_CODE=5;
	public static final int ST_ISSUE_NUMBER=6;
	public static final int NEW_PIN_NUMBER=7;
	public static final int SKL_ISSUE_NUMBER=8;
	public static final int USBKEYCLIENT_ISSUE_NUMBER=9;
	public static final int GENERIC_ISSUE_NUMBER=10;
	
	/**
	 * Values for setKeyType; getUserInput tests only for KEYTYPE_GRANDMASTER, so any other value,
	 * including the default 0 before setKeyType runs, gets the user-key wording.
	 */
	public static final int KEYTYPE_USER=1;
	public static final int KEYTYPE_PROGRAMMER=2;
	public static final int KEYTYPE_GRANDMASTER=3;
	
	private MainFrame frame;
	private int keyType;
	/**
	 * Warning text shown on each visible flash, taken by postVoltage from the part after the dash.
	 */
	private String lowVoltage;
	private Timer timer;
	
	public UIHandler(MainFrame frame) {
		this.frame=frame;
		int delay=500;
		// flashPerformer is a field initializer, so it is already set when the constructor body
		// runs. Each 500 ms tick flips the low-voltage label, giving a one-second on/off cycle.
		timer=new Timer(delay,flashPerformer);
	}
	
	/**
	 * The running check means repeated low-battery readings leave one timer ticking rather than
	 * starting it again.
	 */
	public void startTimer() {
		if (!timer.isRunning()) {
			timer.start();
		}		
	}
	
	/**
	 * The label is cleared by a queued task, which runs after any tick already queued, so the
	 * warning ends hidden whichever phase the flash was in.
	 */
	public void stopTimer() {
		if (timer.isRunning()) {
			timer.stop();
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.lblLowVoltage.setText(null);
			}
		});
	}
	
	public void postOperation(String message) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.lblOperation.setText(message);
			}
		});
	}

	public void postStatus(String message) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.lblStatus.setText(message);
			}
		});
	}
	
	public void postKeyname(String message) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.lblKeyname.setText(message);
			}
		});
	}
	
	/**
	 * Shows the card text in the key-name label, then, for non-empty text, holds it two seconds
	 * and clears it; an empty message just clears the label with no wait. Because the label
	 * updates are queued, a call made on the event thread would sleep before the first text is
	 * even shown.
	 */
	public void postCardID(String message) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.lblKeyname.setText(message);				
			}
		});
		if (message.length() > 0) {
			smart_sleep(2000);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					frame.lblKeyname.setText("");				
				}
			});
			
		}
	}
	
	/**
	 * Sleeps in 125 ms slices and checks the worker's stop flag between them, so a shutdown cuts
	 * the wait short within about one slice; 2000 ms is sixteen slices, and a remainder under 125
	 * still costs a whole slice.
	 */
	private void smart_sleep(long millis) {
    	while (millis > 0 && !TorleTro.wt.stopping()) {
    		try {
    			Thread.sleep(125);
    			millis-=125;
    		}
    		catch (InterruptedException ex) {;}
    	}
    }
	
	/**
	 * Replaces the error text and hides the cancel button; a non-empty message then blocks the
	 * caller three seconds so it stays readable before work goes on.
	 */
	public void postError(String message) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.btnCancel.setVisible(false);
				frame.txtErrors.setText(message);
			}
		});
        if (message.length() > 0) {
            smart_sleep(3000);
        }
	}
	
	/**
	 * A reading containing LOW BATTERY must have a dash before the warning: "3.4V - LOW BATTERY"
	 * shows "3.4V" as the voltage and flashes LOW BATTERY. A normal reading only replaces the
	 * voltage text and leaves any flashing running until stopTimer is called.
	 */
	public void postVoltage(String voltage) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (voltage.contains("LOW BATTERY")) {
					String parts[] = voltage.split("-");
					frame.lblVoltage.setText(parts[0].trim());
					// Written on the event thread, where flashPerformer reads it. The leading
					// space spaces it off the neighbouring text.
					lowVoltage=" "+parts[1].trim();
					startTimer();
				}
				else {
					frame.lblVoltage.setText(voltage);
				}
			}
		});
	}
	
	/**
	 * Timer listener that alternates the low-voltage label; off starts true, so the first tick at
	 * 500 ms clears the label, the second at 1000 ms shows lowVoltage, and so on.
	 */
	ActionListener flashPerformer = new ActionListener() {
		boolean off=true;
		
	    public void actionPerformed(ActionEvent evt) {
	    	SwingUtilities.invokeLater(new Runnable() {
				public void run() {
			        // A tick queued before stopTimer leaves the warning hidden.
			        if (isOff() && timer.isRunning()) {
			        	frame.lblLowVoltage.setText(lowVoltage);
			        }
			        else {
			        	frame.lblLowVoltage.setText(null);
			        }
				}
			});
	    }	
	    
	    // Flips and returns the phase, so it must run once per tick; it is reached only from the
	    // queued task, on the event thread.
	    private boolean isOff() {
	    	off=!off;
			return off;
	    }
	};
	
	/**
	 * Adds message on a new line below the current error text; on an empty area the result starts
	 * with a newline.
	 */
	public void appendError(String message) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.txtErrors.setText(frame.txtErrors.getText()+'\n'+message);
			}
		});
	}
	
	/**
	 * Re-adding btnCancel does not duplicate it when it is already in pnlCancel, since Swing
	 * removes a component from its old parent before adding it; visibility then follows allowed.
	 */
	public void allowAbort(boolean allowed) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.pnlCancel.add(frame.btnCancel);
				frame.btnCancel.setVisible(allowed);
			}
		});
	}
	
	/**
	 * This and the following progress-bar methods only forward to frame through the event queue,
	 * so they return before the bar changes.
	 */
	public void updateProgressBar(int value) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.updateBar(value);
			}
		});
	}
	
	public void setBarColor(int value) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.setBarColor(value);
			}
		});
	}
	
	public void setPRBarIndeterminate(boolean value) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.setPRBarIndeterminate(value);
			}
		});
	}
	
	public void setPRBarMinMaxValue(int min, int max) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.setPRBarMinMaxValue(min, max);
			}
		});
	}
	
	public void advancePRBarValueByAmount(int amount) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.advancePRBarValueByAmount(amount);
			}
		});
	}
	
	/**
	 * Read only by the key-issue title and prompt choices in getUserInput.
	 */
	public void setKeyType(int keyType) {
		this.keyType=keyType;
	}
	
	/**
	 * Brings the window forward, builds one dialog for mode, then loops: show it, validate, and
	 * either return the cleaned input or set an error prompt and show the same dialog again. The
	 * starting prompt is set only while the dialog's prompt is empty, so after a failed entry the
	 * error prompt carries into the next pass; isInvalid picks the not-found or invalid wording
	 * for that first prompt. Cancelling throws InputCanceledException, and NEW_PIN_NUMBER returns
	 * null on a bad entry instead of looping.
	 */
	public String getUserInput(int mode,boolean isInvalid, boolean isPro) throws InputCanceledException {
		frame.showApp();
		BaseDialog dialog=null;
		NewPINDialog newPinDialog=null;
		switch (mode) {
			case KEY_ISSUE_NUMBER:
				if (keyType==KEYTYPE_GRANDMASTER) {
					dialog=new KeyIssueDialog(AppRenderer.instance.render("master.issue.title"));					
				}
				else {
					if (isPro) {
						dialog=new KeyIssueDialog(AppRenderer.instance.render("key.issue.title.pro"));
					}
					else {
						dialog=new KeyIssueDialog(AppRenderer.instance.render("key.issue.title"));						
					}
				}
				break;
			case PIN_NUMBER:
				dialog=new PinNumberDialog();
				break;
			case PROGRAMMER_CODE:
				dialog=new ProgrammerDialog();
				break;
			case CN_ISSUE_NUMBER:
				dialog=new IRLinkIssueDialog();
				break;
			case GRANDMASTER_CODE:
				dialog=new GrandmasterDialog();
				break;			
			case ST_ISSUE_NUMBER:
				dialog=new StationIssueDialog();
				break;
			case NEW_PIN_NUMBER:
				newPinDialog=new NewPINDialog();
				break;
			case SKL_ISSUE_NUMBER:
				dialog=new SKCabinetIssueDialog();
				break;
			case USBKEYCLIENT_ISSUE_NUMBER:
				dialog=new USBKeyClientIssueDialog();
				break;
			case GENERIC_ISSUE_NUMBER:
				dialog=new GenericIssueDialog();
				break;
			default:
				// No dialog asks for this mode (SERVER_URL among them), so no input can come.
				throw new IllegalArgumentException("No dialog for input mode " + mode);
		}
		// Each break below leaves only the inner switch, so the while shows the dialog again;
		// leaving the loop takes a return or a throw.
		while (true) {
			String text;
			boolean ok;
			switch (mode) {
				case KEY_ISSUE_NUMBER:
					if (dialog.getPrompt().equals("")) {
						if (keyType==KEYTYPE_GRANDMASTER) {
							if (isInvalid) {
								dialog.setPrompt(AppRenderer.instance.render("master.error.notfound"));					
							}
							else {
								dialog.setPrompt(AppRenderer.instance.render("master.error.unknown"));
							}
						}
						else {
							if (isInvalid) {
								dialog.setPrompt(AppRenderer.instance.render("key.error.notfound"));					
							}
							else {
								if (isPro) {
									dialog.setPrompt(AppRenderer.instance.render("key.error.unknown.pro"));
								}
								else {
									dialog.setPrompt(AppRenderer.instance.render("key.error.unknown"));
								}
							}
						}
					}
					
					ok=dialog.showDialog(frame);
					if (ok) {
						String entry = dialog.getInput();
						try {
							// An empty entry joins the format-error path so charAt(0) is never
							// reached on it.
							if (entry.length() == 0) throw new NumberFormatException();
							char c = entry.charAt(0);
							if (c=='U' || c=='u')
								entry = entry.substring(1);

							// After an optional leading U, the rest must be four to eight digits
							// with no spaces; "u00123" returns "00123", keeping leading zeros
							// since nothing is parsed.
							if (!Pattern.matches("\\p{Digit}{4,8}", entry)) {
								dialog.setPrompt(AppRenderer.instance.render("key.error.format"));
								break;
							}

							return entry;

						}
						catch (NumberFormatException ex) {
							dialog.setPrompt(AppRenderer.instance.render("key.error.format"));
						}
					}
					else {
						throw new InputCanceledException();						
					}
					break;
				case PIN_NUMBER:
					if (dialog.getPrompt().equals("")) {
						if (isInvalid) {
							dialog.setPrompt(AppRenderer.instance.render("key.error.pininvalid"));		
						}
						else {										
							dialog.setPrompt(AppRenderer.instance.render("key.error.pinrequired"));		
						}
					}
					
					ok=dialog.showDialog(frame);
					if (ok) {
						text = dialog.getInput();
						try {
							text = text.trim();
							// The parse only proves the trimmed text is numeric; the trimmed text
							// itself is returned, so "0123" comes back unchanged.
							Integer.parseInt(text);
							if ((text.length() < 4) || (text.length() > 8)) {
								dialog.setPrompt(AppRenderer.instance.render("key.error.pindigits"));
								break;
							}

							return text;

						}
						catch (NumberFormatException ex) {
							// Non numeric value 
							dialog.setPrompt(AppRenderer.instance.render("key.error.pindigits"));
						}
					}
					else {
						throw new InputCanceledException("PIN does not match");						
					}
					break;
				case PROGRAMMER_CODE:					
					if (dialog.getPrompt().equals("")) {
						if (isPro) {
							if (isInvalid) {
								dialog.setPrompt(AppRenderer.instance.render("programmer.error.pro.notfound"));
							}
							else {
								dialog.setPrompt(AppRenderer.instance.render("programmer.job.pro.prompt"));
							}
						}
						else {
							if (isInvalid) {
								dialog.setPrompt(AppRenderer.instance.render("programmer.error.notfound"));
							}
							else {
								dialog.setPrompt(AppRenderer.instance.render("programmer.job.prompt"));
							}
						}
					}
					
					ok=dialog.showDialog(frame);
					
					// The input is read even after a cancel, and cancel or an empty entry both end
					// in InputCanceledException rather than an error prompt.
					text = dialog.getInput();
					if (!ok || text.length() == 0 || text.equals("")) throw new InputCanceledException();
					
					try {
						int value = Integer.parseInt(text.trim());
						// Rebuilding the text from the parsed number drops leading zeros, so
						// "01234567" becomes "1234567", fails the eight-character test and gets
						// the format prompt.
						text = Integer.toString(value);
						if (text.length() != 8) { // If not eight numbers show error
							dialog.setPrompt(AppRenderer.instance.render("programmer.error.format"));
							break;
						}
						
						return text;
					}
					catch (NumberFormatException ex) {
						dialog.setPrompt(AppRenderer.instance.render("programmer.error.format"));
					}
					break;
					
				case CN_ISSUE_NUMBER:
					if (dialog.getPrompt().equals("")) {
						dialog.setPrompt(AppRenderer.instance.render("encoder.error.unkown"));
					}
					
					ok=dialog.showDialog(frame);
					if (ok) {
						String entry = dialog.getInput();
						try {
							if (entry.length() == 0) throw new NumberFormatException();
							// The prefix is tested before trimming, so a C is stripped only when
							// it is the very first character.
							char c = entry.charAt(0);
							if (c=='C' || c=='c')
								entry = entry.substring(1);

							String d = entry.trim();
							int value =  Integer.parseInt(d);
							entry = Integer.toString(value);
							// Accepts an eight-character number or any entry worth zero:
							// "C00000000" returns "0", "c12345678" returns "12345678", and "C123"
							// gets the format prompt.
							if ( (! (entry.length() == 8)) && (! (value == 0))) {
								dialog.setPrompt(AppRenderer.instance.render("encoder.error.format"));
								break;
							}

							return entry;

						}
						catch (NumberFormatException ex) {
							dialog.setPrompt(AppRenderer.instance.render("encoder.error.format"));
						}
					}
					else {
						throw new InputCanceledException();						
					}
					break;
					
				// Same parsing as CN_ISSUE_NUMBER but with a U prefix and the station wording for
				// errors.
				case SKL_ISSUE_NUMBER:					
					if (dialog.getPrompt().equals("")) {
						dialog.setPrompt(AppRenderer.instance.render("locker.error.unkown"));
					}
					
					ok=dialog.showDialog(frame);
					if (ok) {
						String entry = dialog.getInput();
						try {
							if (entry.length() == 0) throw new NumberFormatException();
							char c = entry.charAt(0);
							if (c=='U' || c=='u')
								entry = entry.substring(1);

							String d = entry.trim();
							int value =  Integer.parseInt(d);
							entry = Integer.toString(value);
							if ( (! (entry.length() == 8)) && (! (value == 0))) {
								dialog.setPrompt(AppRenderer.instance.render("station.error.format"));
								break;
							}

							return entry;

						}
						catch (NumberFormatException ex) {
							dialog.setPrompt(AppRenderer.instance.render("station.error.format"));
						}
					}
					else {
						throw new InputCanceledException();						
					}
					break;
					
				// Validated like PROGRAMMER_CODE, with its own starting prompts but the programmer
				// format error.
				case GRANDMASTER_CODE:					
					if (dialog.getPrompt().equals("")) {
						if (isPro) {
							if (isInvalid) {
								dialog.setPrompt(AppRenderer.instance.render("master.error.pro.jobinvalid"));
							}
							else {
								dialog.setPrompt(AppRenderer.instance.render("master.job.pro.prompt"));
							}
						}
						else {
							if (isInvalid) {
								dialog.setPrompt(AppRenderer.instance.render("master.error.jobinvalid"));
							}
							else {
								dialog.setPrompt(AppRenderer.instance.render("master.job.prompt"));
							}
						}
					}
					
					ok=dialog.showDialog(frame);
					
					text = dialog.getInput();
					if (!ok || text.length() == 0 || text.equals("")) throw new InputCanceledException();
					
					try {
						int value = Integer.parseInt(text.trim());
						text = Integer.toString(value);
						if (text.length() != 8) { // If not eight numbers show error
							dialog.setPrompt(AppRenderer.instance.render("programmer.error.format"));
							break;
						}
						
						return text;
					}
					catch (NumberFormatException ex) {
						dialog.setPrompt(AppRenderer.instance.render("programmer.error.format"));
					}
					break;
					
				case ST_ISSUE_NUMBER:
					if (dialog.getPrompt().equals("")) {
						dialog.setPrompt(AppRenderer.instance.render("station.error.unkown"));
					}
					
					ok=dialog.showDialog(frame);
					if (ok) {
						String entry = dialog.getInput();
						try {
							if (entry.length() == 0) throw new NumberFormatException();
							char c = entry.charAt(0);
							if (c=='U' || c=='u')
								entry = entry.substring(1);

							String d = entry.trim();
							int value =  Integer.parseInt(d);
							entry = Integer.toString(value);
							if ( (! (entry.length() == 8)) && (! (value == 0))) {
								dialog.setPrompt(AppRenderer.instance.render("station.error.format"));
								break;
							}

							return entry;

						}
						catch (NumberFormatException ex) {
							dialog.setPrompt(AppRenderer.instance.render("station.error.format"));
						}
					}
					else {
						throw new InputCanceledException();						
					}
					break;
				// No break follows this case because every path in it returns or throws.
				case NEW_PIN_NUMBER:
					if (newPinDialog.getPrompt().equals("")) {
						if (isInvalid) {
							newPinDialog.setPrompt(AppRenderer.instance.render("key.error.pininvalid"));		
						}
						else {										
							newPinDialog.setPrompt(AppRenderer.instance.render("key.error.new.pinrequired"));		
						}
					}
					
					ok=newPinDialog.showDialog(frame);
					if (ok) {
						String inputText = newPinDialog.getInput();
						String confirmText = newPinDialog.getConfirm();

						try {
							inputText = inputText.trim();
							Integer.parseInt(inputText);

							confirmText = confirmText.trim();
							Integer.parseInt(confirmText);

							// Both fields must be numeric, four to eight characters after trimming
							// and identical; "1234" against "01234" fails even though both parse
							// to 1234.
							if ((inputText.length() < 4) || (inputText.length() > 8) ||
									(confirmText.length() < 4) || (confirmText.length() > 8) ||
									(!inputText.equals(confirmText))) {
								newPinDialog.setPrompt(AppRenderer.instance.render("key.error.pindigits"));
								// Unlike the other modes this returns null instead of looping,
								// leaving the caller to ask again.
								return null;
							}
							return inputText;

						}
						catch (NumberFormatException ex) {
							// Non numeric value 
							newPinDialog.setPrompt(AppRenderer.instance.render("key.error.pindigits"));
							return null;
						}
					}
					else {
						throw new InputCanceledException("PIN does not match");						
					}
					
				// Same parsing as SKL_ISSUE_NUMBER; the starting prompt is the dialog's title
				// text.
				case USBKEYCLIENT_ISSUE_NUMBER:
					if (dialog.getPrompt().equals("")) {
						dialog.setPrompt(AppRenderer.instance.render("irlink.title"));
					}
					
					ok=dialog.showDialog(frame);
					if (ok) {
						String entry = dialog.getInput();
						try {
							if (entry.length() == 0) throw new NumberFormatException();
							char c = entry.charAt(0);
							if (c=='U' || c=='u')
								entry = entry.substring(1);

							String d = entry.trim();
							int value =  Integer.parseInt(d);
							entry = Integer.toString(value);
							if ( (! (entry.length() == 8)) && (! (value == 0))) {
								dialog.setPrompt(AppRenderer.instance.render("station.error.format"));
								break;
							}

							return entry;

						}
						catch (NumberFormatException ex) {
							dialog.setPrompt(AppRenderer.instance.render("station.error.format"));
						}
					}
					else {
						throw new InputCanceledException();						
					}
					break;
				case GENERIC_ISSUE_NUMBER:
					if (dialog.getPrompt().equals("")) {
						dialog.setPrompt(AppRenderer.instance.render("torletro.error.unkown"));
					}
					
					ok=dialog.showDialog(frame);
					if (ok) {
						String entry = dialog.getInput();
						try {
							if (entry.length() == 0) throw new NumberFormatException();
							char c = entry.charAt(0);
							// Either prefix letter is removed, so "U12345678" and "C12345678" both
							// return "12345678".
							if (c=='U' || c=='u' || c =='C' || c == 'c')
								entry = entry.substring(1);

							String d = entry.trim();
							int value =  Integer.parseInt(d);
							entry = Integer.toString(value);
							if ( (! (entry.length() == 8)) && (! (value == 0))) {
								dialog.setPrompt(AppRenderer.instance.render("station.error.format"));
								break;
							}

							return entry;

						}
						catch (NumberFormatException ex) {
							dialog.setPrompt(AppRenderer.instance.render("station.error.format"));
						}
					}
					else {
						throw new InputCanceledException();						
					}
					break;
			}
		}
	}
	
	/**
	 * Skipped while the settings window is open or the worker is stopping. Button indexes follow
	 * options: 0 opens settings, 2 exits, and 1 (retry) or closing the dialog, which returns -1,
	 * simply returns to the caller.
	 */
	public void connectionError(String error) {
		if (!frame.showingSettings && !frame.wt.stopping()) {
			String msg=AppRenderer.instance.render("connect.error.comm")+error;
	        Object[] options = {AppRenderer.instance.render("connect.title"), AppRenderer.instance.render("connect.retry"), AppRenderer.instance.render("connect.exit")};
	        int n = JOptionPane.showOptionDialog(frame,
	        		msg,
	        		AppRenderer.instance.render("connect.error"),
	        		JOptionPane.YES_NO_CANCEL_OPTION,
	        		JOptionPane.WARNING_MESSAGE, null,
	        		options, options[0]);
	        
	        if (n==0) {
	        	frame.showSettingsModal();
	        }
	        
	        else if(n==2) {
	        	// The worker is told to stop first; shutdown is then queued to run on the event
	        	// thread.
	        	TorleTro.wt.stopWorking();
	        	SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						frame.torleTro.shutdown();
					}
				});
	        }
		}
	}
	
	/**
	 * Two-button form of connectionError: index 1 stops the worker and queues shutdown, while
	 * retry or closing the dialog returns to the caller.
	 */
	public void linkNotFoundError() {
		if (!frame.showingSettings && !frame.wt.stopping()) {
			String msg=AppRenderer.instance.render("torletro.error.notfound");
			Object[] options = {AppRenderer.instance.render("torletro.retry"), AppRenderer.instance.render("torletro.exit")};
			int choice = JOptionPane.showOptionDialog(frame,
					msg,
					AppRenderer.instance.render("torletro.error.title"),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE, null,
					options, options[0]);
			if (choice==1) {
				TorleTro.wt.stopWorking();
	        	SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						frame.torleTro.shutdown();
					}
				});
	        }

		}
	}
}

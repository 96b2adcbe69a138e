/*
 * Runs the background loop that serves one attached link device and the keys presented to it. Each
 * pass of run opens the device through FileManager, reads server properties once (which may flash
 * new device firmware), confirms or issues the device on the server through TorleTroClient, then
 * waits for a key via KeySessionHandler and hands it to processKey for audit, optional firmware
 * upgrade, configuration, PIN check and verification. Any exception ends the pass; run turns it
 * into a UI message through translateException and then waits for the key to leave before starting
 * again. The current link ID, key ID and raw status are kept together under currentVariablesLock,
 * while KS, fileManager, webService and keySession are replaced as each pass proceeds. Static
 * fields hold the firmware thresholds and feature switches taken from the server, and the shared
 * AbortFlag is cleared at the start of every pass and checked by the retry loops.
 */
package torletro;

import java.io.IOException;
import java.util.Arrays;

import javax.net.ssl.SSLHandshakeException;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * The deprecation warnings suppressed here include the new Integer(String) calls in issueCellnode,
 * whose constructor the JDK marks deprecated.
 */
@SuppressWarnings("deprecation")
public class WorkerThread extends Thread {

	/**
	 * Product levels compared with serverProps.productLevel: PROFESSIONAL changes the prompt style
	 * in getJobOrAdminNumber and issueKey, and LITE stops issueKey from issuing keys other than
	 * grand masters.
	 */
	public static final int ENTERPRISE = 1;
	public static final int PROFESSIONAL = 2;
	public static final int LITE = 3; 
	
	public TorleTro encoder;
    public TorleTroClient webService;
    /**
     * Set only by stopWorking; run checks it at the top of each pass, so the loop ends after the
     * pass in progress and skips its error message and key-leave wait.
     */
    private boolean stop = false;
    /**
     * Last battery voltage text read from a key, shown in the UI prefixed with the rendered label.
     */
    private String voltage = "";
    /**
     * Status of the key on the link during processKey. connectToKey sets it in run and in
     * verifyUpdate, and the configuration loop rereads it. translateException,
     * getJobOrAdminNumber, initializeKey and issueKey read it, so between passes it can still hold
     * the previous key.
     */
    private KeyStatus KS;
    public KeySessionHandler keySession;
    /**
     * Read right after showUpdateModal returns in the FW_Upgrade path to decide whether to flash
     * the key; setUpgradeValues writes it, and processKey clears it after that path.
     */
    private boolean doUpdate;
    /**
     * Firmware version passed to getFirmware and checked by verifyUpdate and verifyUSBKeyUpdate.
     * For PID 0x71 it holds software and hardware digits joined as a decimal number, for example
     * 309.
     */
    private int requestedVersion;
    /**
     * Device status read at the start of initializeProperties; its type flags choose which
     * firmware components can be updated, and it is reread from a fresh FileManager after an
     * update.
     */
    private KeyStatus initialStatus;
    public String currentLinkID;
    /**
     * Derived from the raw status in setCurrentVariables, so it always matches currentKeyStatus;
     * processKey uses it as the key serial for server calls.
     */
    private String currentKeyID;
    //status block of the key currently being handled
    private byte[] currentKeyStatus;
    public NotificationManager NM;
    /**
     * Guards currentLinkID, currentKeyID and currentKeyStatus so readers on other threads never
     * see a mix of old and new values.
     */
    private Object currentVariablesLock;
    public ServerProperties serverProps;
    
    /**
     * Expected configuration bytes; processKey passes them along with each key configuration and
     * polls the key status until its config bytes equal them.
     */
    public static byte[] configBytesFromServer;
    /**
     * Counts LINK_NOT_FOUND translations; on the fourth one translateException shows
     * linkNotFoundError and resets it to 0. The constructor also resets it, through the instance.
     */
    public static int linkDiscoveryReTries;
   
    public static boolean isRFIDMode = false;

	//firmware and feature settings received from the server
    public static int FIRMWARE_108;
    public static int FIRMWARE_109;   
    public static int FIRMWARE_110;
    public static int SOFTWARE_113;
    public static int HARDWARE_113;
    /**
     * True when the server's allowKeyUpdating is 1; gates the automatic update offer for keys that
     * are not USB keys.
     */
    public static boolean ALLOWKEYUPDATING;
    /**
     * When true, issueCellnode tries once to issue the device with the key's ID, and
     * confirmTorleTroExistence returns right after issuing instead of confirming again.
     */
    public static boolean ALLOWISSUEWITHKEY;
    /**
     * True only when the server's useCopyBypass value is 1.
     */
    public static boolean USEWRITEFILEWORKAROUND;

    /**
     * Null means no device is open; run then searches again, and translateException sets it null
     * for LINK_NOT_FOUND and WRONG_LINK so the next pass runs a new search.
     */
    public FileManager fileManager;
    /**
     * Shared with KeySessionHandler and the FileManager wait calls; cleared at the start of every
     * pass, set by stopWorking and signalReset, and checked by every retry loop here.
     */
    public AbortFlag flag;
    public UIHandler uiHandler;
    public LastKeyInfo lastKeyInfo;
    /**
     * Built from the device status on each pass before waiting for a key; sendCardData posts it to
     * the server.
     */
    public LastCardInfo lastCardInfo;

    /**
     * Taken from the server's deleted flag after a configuration; while true, processKey repeats
     * the configuration loop, and run uses it to add the disabled-key status to an addkey error.
     */
    public boolean wasDisabled = false;
    /**
     * Set when a fresh device search finds a vault or WEB station, so the next cellnode
     * confirmation also downloads its web configuration once.
     */
    private boolean firstVaultContact = false;
    
    /**
     * Set after an automatic firmware update; on the next pass it suppresses the ready prompts and
     * the key-leave wait, and processKey clears it as soon as it starts.
     */
    public boolean startingOver;
    
    /**
     * Number most recently used to issue a cell node by prompt; issueKey reuses it once, without
     * prompting, and then clears it.
     */
    public String lastKnownIssueNumber = null;
    
	/**
	 * Opens no device: fileManager stays null, so the first pass of run performs the device
	 * search. NM exists only in noPrompt mode, and each use of NM below sits inside a
	 * TorleTro.noPrompt check.
	 */
	public WorkerThread(TorleTro enc)
	{
            this.encoder = enc;

            this.uiHandler = enc.getUIHandler();			
            this.flag = new AbortFlag(false);
            this.fileManager = null;
            currentVariablesLock = new Object();
            this.linkDiscoveryReTries = 0;

            if (TorleTro.noPrompt) {
                NM = new NotificationManager(enc);
            }
            
            encoder.getFrameRef().setViewVaultInfoVisible(false);
	}

	/**
	 * With a status, parses it to get the key ID and stores link ID, key ID and status as one set
	 * under the lock; with a null status, all three are cleared, even when an id is passed. After
	 * releasing the lock it wakes one thread waiting on this object's monitor.
	 */
	public void setCurrentVariables(String id, byte[] status)
	{
		synchronized(currentVariablesLock){
			if(status != null){
				KeyStatus tempKS = new KeyStatus(status);
				currentKeyID = tempKS.getKeyID();
                currentLinkID = id;
                currentKeyStatus = status;
			}
			else{
				currentKeyID = null;
                currentLinkID = null;
                currentKeyStatus = null;
			}
		}
    	// notify must be called while holding this object's monitor, otherwise Java throws
    	// IllegalMonitorStateException; it wakes at most one waiter.
    	synchronized(this){
    		this.notify();
    	}
	}
	
    /**
     * Returns the stored array itself, so callers share it with this thread.
     */
    public byte[] getCurrentVariables(){
    	synchronized(currentVariablesLock){
    		return currentKeyStatus;
    	}
    }

    /**
     * Needs fileManager and webService to be set; run calls it only while serverProps is null, so
     * a failure here is retried on the next pass.
     */
    private ServerProperties initializeProperties() throws Exception
    {
    	// Versions and link ID are captured before any update so the post-update reread can be
    	// compared with them.
    	initialStatus = this.fileManager.readStatus();
        this.uiHandler.postOperation(AppRenderer.instance.render("message.connect"));
        this.uiHandler.postStatus(AppRenderer.instance.render("message.wait"));
        int USBFWV = initialStatus.getUSBLinkFirmwareVer();
        int WEBFWV = initialStatus.getWEBLinkFirmwareVer();
        int RFIDFWV = initialStatus.getRFIDFirmwareVer();
        String oldLinkID = initialStatus.getLinkID();
        ServerProperties props = null;
        
        //check for updates from server and perform update if neccessary		        
        try{
        // Connection errors are shown through connectionError and then rethrown, so run's catch
        // handles them too.
        props = this.webService.getServerProperties(USBFWV);
        }
        catch(Exception ex)
        {
        	this.uiHandler.connectionError(this.translateException(ex));
        	throw ex;
        }
        
        // A USB station with link firmware 7 or below returns the properties without copying any
        // settings, so the static thresholds keep their earlier values, which are 0 and false on
        // the first run.
        if(this.initialStatus.isUSBStation && USBFWV<=7)
        	return props;	
                
        else
        {
	        FIRMWARE_108 = props.firmware_108;
	        FIRMWARE_109 = props.firmware_109;
	        FIRMWARE_110 = props.firmware_110;
                SOFTWARE_113 = props.software_113;
                HARDWARE_113 = props.hardware_113;
	        if(props.allowKeyUpdating == 1)
	            ALLOWKEYUPDATING = true;
	        else
	            ALLOWKEYUPDATING = false;
	        	               
	        if((props.issueWithKey == 1))
	            ALLOWISSUEWITHKEY = true;
	        else
	            ALLOWISSUEWITHKEY = false;
	        
	        if((props.useCopyBypass == 1))
	            USEWRITEFILEWORKAROUND = true;
	        else
	            USEWRITEFILEWORKAROUND = false;
	        
	        // USB keys used as the link are never firmware-updated here.
	        if(!initialStatus.isUSBKey)
	        {
		        int USBVersion = 0;
		        String USBPath = null;
		        int WEBVersion = 0;
		        String WEBPath = null;
		        int RFIDVersion = 0;
		        String RFIDPath = null;      
		        
		        // Only the matching device type fills its components; the others stay at version
		        // 0, so their newer-than test below cannot pass while the device reports a
		        // non-negative version.
		        if(this.initialStatus.isEncoder)
		        {
		        	USBVersion = props.encoderFWVer;
		        	USBPath = props.encoderFWPath;
		        }
		        
		        else if(this.initialStatus.isUSBStation)
		            {
		        	USBVersion = props.stationFWVer;
		        	USBPath = props.stationFWPath;
		            }
		        
		            else if(this.initialStatus.isWEBStation)
		            {
		        	USBVersion = props.stationFWVer;
		        	USBPath = props.stationFWPath;
		        	WEBVersion = props.webstationFWVer;
		        	WEBPath = props.webstationFWPath;
		            }
		        	
		        	else if(this.initialStatus.isVault)
		        	{
		        		USBVersion = props.vaultUSBFWVer;
		        		USBPath = props.vaultUSBFWPath;
		        		WEBVersion = props.vaultWEBFWVer;
		        		WEBPath = props.vaultWEBFWPath;
		        		RFIDVersion = props.vaultRFIDFWVer;
		        		RFIDPath = props.vaultRFIDFWPath; 
		        	}
		        	
		        	else if(this.initialStatus.isCardReader)
		        	{
		        		USBVersion = props.vaultUSBFWVer;
		        		USBPath = props.vaultUSBFWPath;
		        		RFIDVersion = props.vaultRFIDFWVer;
		        		RFIDPath = props.vaultRFIDFWPath; 
		        	}
		            
		            this.uiHandler.postStatus(AppRenderer.instance.render("message.updates"));
		            
		            // Components are updated in a fixed order: USB, then WEB, then RFID. For
		            // example, a vault reporting USB 5 against a server version of 6 gets a USB
		            // flash and a 12 second pause, after which its WEB and RFID versions are
		            // checked the same way.
		            if((USBVersion > USBFWV) || (WEBVersion > WEBFWV) || (RFIDVersion > RFIDFWV))
		            {	
		            	if(USBVersion > USBFWV)
		            	{
			        		this.performUpdate(USBPath, false);
			        		
                				// On a Mac, after a USB flash of anything except a WEB station or
                				// card reader, the user sees the exit dialog and the JVM ends
                				// after a 3 second pause.
                				if((this.fileManager.isMac) && (this.initialStatus.isWEBStation == false) && (this.initialStatus.isCardReader == false))
                				{
                					Thread.sleep(3000);
                					this.encoder.showMacExitDialog();
                					System.exit(0);
                				}
                				
                			// The pause comes before any further flash and before the status is
                			// reread from a new FileManager.
                			Thread.sleep(12000);
		            	}
			            // WEB firmware applies only to WEB stations and vaults, and both use the
			            // WEB-station writer.
			            if((this.initialStatus.isWEBStation || this.initialStatus.isVault))
                		{
                			if(WEBVersion > WEBFWV)
                			{
                				this.performUpdate(WEBPath, true);
                				
                				if((this.fileManager.isMac) && (this.initialStatus.isVault== false))
                				{
                					Thread.sleep(3000);
                					this.encoder.showMacExitDialog();
                					System.exit(0);
                				}
		
			    			Thread.sleep(30000);
		            	}
                		}
                		
                		// RFID firmware also goes through the WEB-station writer, because
                		// performUpdate is called with true.
                		if((this.initialStatus.isVault || this.initialStatus.isCardReader) && (RFIDVersion > RFIDFWV))
		    		{
		    			this.performUpdate(RFIDPath, true);
	        			
	        			if(this.fileManager.isMac)
	        			{
	        				Thread.sleep(3000);
	        				this.encoder.showMacExitDialog();
	        				System.exit(0);
	        			}
	        		
	                	Thread.sleep(30000);
	        		}

		            	// After any flash the device is opened again. The link ID must match the
		            	// one read before the update and the USB firmware must equal the target
		            	// version; any failure, including these two, is replaced with the unplug
		            	// error message.
		            	fileManager = new FileManager(this);
		            	try
		            	{
		                    this.initialStatus = this.fileManager.readStatus();
		                    String newLinkID = this.initialStatus.getLinkID();
		                    if(!oldLinkID.equals(newLinkID))
		                    {
		                        throw new Exception(AppRenderer.instance.render("error.torletro.id"));
		                    }
		                    if(this.initialStatus.getUSBLinkFirmwareVer() != USBVersion)
		                    {
		                        throw new Exception(AppRenderer.instance.render("warning.update.unplug"));
		                    }
		            	}catch(Exception ex)
		            	{
		            		ex.printStackTrace();
		            		throw new Exception(AppRenderer.instance.render("error.update.unplug"));
		            	}
		            }
		            // Clears any error left on screen by the update path.
		            this.uiHandler.postError("");
	        }
        }
        	return props;
                
    }
    
     
    /**
     * Downloads the image named by firmwarePath and writes it in one step; the flag only chooses
     * which FileManager writer receives the bytes.
     */
    private void performUpdate(String firmwarePath, boolean isWebStationUpdate) throws Exception
    {	
        this.uiHandler.postOperation(AppRenderer.instance.render("torletro.update.title"));
        this.uiHandler.postStatus(AppRenderer.instance.render("torletro.update.download"));
        byte[] newFW = this.webService.downloadCurrentEncoderFirmware(firmwarePath);
        this.uiHandler.postStatus(AppRenderer.instance.render("torletro.update.inprogress"));
        if(isWebStationUpdate)
        	this.fileManager.writeWEBStationFirmwareUpgrade(newFW);
        else
        	this.fileManager.writeFirmwareUpgrade(newFW);
    }
	
    /**
     * Resets every field a pass may have filled (bar, timer, voltage, key name, error, card ID,
     * status) so no text from the last key stays on screen.
     */
    public void initMessagesAndProgressBar() {
                this.uiHandler.setBarColor(-1);
		this.uiHandler.setPRBarIndeterminate(false);
		this.uiHandler.updateProgressBar(0);
		this.uiHandler.stopTimer();
		this.uiHandler.postVoltage("");
		this.uiHandler.postKeyname("");
		this.uiHandler.postError("");
		this.uiHandler.postCardID("");
		this.uiHandler.postStatus("");
	}   

    /**
     * Each loop pass is one full cycle: find the device, connect to the server, serve one key,
     * report any error, then wait for the key to leave. Only stop ends the loop; every other
     * exception is caught inside it.
     */
    @Override
    public void run()
    {
            
    	this.uiHandler.allowAbort(false);
    	this.uiHandler.setPRBarIndeterminate(false);

    	while(!stop)
    	{
            try
            {
                // An abort left from the previous pass must not cancel this one.
                flag.abort = false;
                // A null status clears link ID, key ID and status together, so each pass starts
                // with no current key.
                if (currentLinkID!=null){
            		setCurrentVariables(currentLinkID,null);       		
            	}
            	else{
            		setCurrentVariables(null,null);
            	}
            	
            	this.initMessagesAndProgressBar();
                
                //encoder search sequence
                if(this.fileManager == null || !this.fileManager.isDevicePresent() ) {
                	this.fileManager = null;
                	this.initMessagesAndProgressBar();

                		this.uiHandler.postStatus("");
                    	this.uiHandler.postOperation(AppRenderer.instance.render("torletro.search"));
                        this.fileManager = new FileManager(this);
                        this.firstVaultContact = false;
                        KeyStatus tempStatus = this.fileManager.readStatus();
                        
                        // Vaults and WEB stations found by a new search need their web
                        // configuration sent once after the cellnode check.
                        if(tempStatus.isVault || tempStatus.isWEBStation)
                        	this.firstVaultContact = true;
                }
                
                this.setCurrentVariables(this.fileManager.getLinkID(),null);
                // With no server URL set, the pass waits one second and starts again; continue
                // skips both the error handling and the key-leave wait.
                if(TorleTro.serverURL==null){
                	uiHandler.postOperation(AppRenderer.instance.render("status.welcome"));
                	uiHandler.postStatus(AppRenderer.instance.render("status.server.url"));
                	Thread.sleep(1000);  
                	continue;
                }
                
                //set the web service
                this.uiHandler.allowAbort(false);
	        // A new client is made on each pass, bound to the link ID of the device currently
	        // open.
	        this.webService = new TorleTroClient(this.uiHandler, this.fileManager.getLinkID());
	        
	        //retrieve properties and version numbers from server once
	        if(this.serverProps==null){	
	        	this.serverProps = this.initializeProperties();
	        }
	        
                // The status is read again because initializeProperties may have flashed the
                // device; its type flags decide which info panels are visible.
                KeyStatus currentStatus = this.fileManager.readStatus();
                this.encoder.getFrameRef().setViewVaultInfoVisible(currentStatus.isVault);
                this.encoder.getFrameRef().setCardScannerVisible(currentStatus.isVault);
                this.encoder.getFrameRef().setViewNetworkInfoVisible(currentStatus.isWEBStation);
                this.encoder.getFrameRef().setViewKeyInfoVisible((!currentStatus.isCardReader) && (!TorleTro.cardScanningMode));
                this.encoder.getFrameRef().setViewCardInfoVisible(currentStatus.isCardReader || TorleTro.cardScanningMode);                
                if(!currentStatus.isVault && !currentStatus.isCardReader && !TorleTro.cardScanningMode){
                	this.encoder.getFrameRef().setCurrentKeyStatusOnVisible(true);
                	this.encoder.getFrameRef().setCurrentKeyStatusOffVisible(false);
                }
                this.setCurrentVariables(this.fileManager.getLinkID(),currentStatus.getRawData());
                
                // Each pass gets a new key session bound to the current FileManager and shared
                // abort flag, and any key configuration left on the device is deleted first.
                keySession = new KeySessionHandler(this.fileManager, flag, this);
                this.keySession.deleteKeyConfig();                
                this.uiHandler.updateProgressBar(0);
                                 
                if (TorleTro.noPrompt) {
                    NM.setSessionHandler(keySession);
                }
                
                //Put the vault into demo mode if it is not already
                if(currentStatus.isVault && !currentStatus.bitDemoMode)
                {	
                	keySession.sendDemoModeOnCommand();
                }
                
                try {
                	//Obtain the current server address
	        	String addr = this.webService.getCurrentServerAddress();
	        	//Bypass cellnode confirmation for all firmware update and factory master command codes and Card Readers 
	        	boolean okToCheckCellnode = true;
	        	// Firmware-upgrade and factory-master server addresses, and card readers, skip the
	        	// cellnode confirmation and the first-contact web configuration.
	        	if(addr.contains("FW_Upgrade") || addr.contains("GM_Factory") || currentStatus.isCardReader) {
	        		okToCheckCellnode = false;
	        	}
	        	if(okToCheckCellnode) {	        		
	        		this.confirmTorleTroExistence(currentStatus);
		        	if(this.firstVaultContact){
		        		if(currentStatus.isVault)
		        			this.configureWebStation(this.fileManager.getLinkID(), true);
		        		else
		        			this.configureWebStation(this.fileManager.getLinkID(), false);
		        		            			
		        		this.firstVaultContact = false;
		        	}
	        	}
                }catch(InputCanceledException ice)
				{
                	throw new EncoderException(EncoderException.ErrorCode.ABORT);
				}
	            this.setCurrentVariables(this.fileManager.getLinkID(),currentStatus.getRawData());
	        
	        
                // After an automatic firmware update, startingOver keeps the recharge wait message
                // in place of the ready prompts.
                if(!startingOver )
                	if(currentStatus.isVault && TorleTro.cardScanningMode || currentStatus.isCardReader){
                		uiHandler.postOperation(AppRenderer.instance.render("status.cardreader.message.ready"));
                	}
                	else{
                		uiHandler.postOperation(AppRenderer.instance.render("status.message.ready"));
                	}	            	
                if(!startingOver)
	        {
                	if(currentStatus.isEncoder)
                		this.uiHandler.postStatus(AppRenderer.instance.render("status.encoder.presentkey"));
                	else if(currentStatus.isVault){
                		if(TorleTro.cardScanningMode){
                			this.uiHandler.postStatus(AppRenderer.instance.render("status.cardreader.presentcard"));
                		}
                		else if(TorleTro.needsDedicatedKeyForVault){
                			this.uiHandler.postStatus(AppRenderer.instance.render("status.vault.presentDedicatedkey"));
                		}
                		else{
                			this.uiHandler.postStatus(AppRenderer.instance.render("status.vault.generic.message"));
                		}
                	}
                	else if(currentStatus.isCardReader)
	            		this.uiHandler.postStatus(AppRenderer.instance.render("status.cardreader.presentcard"));
	            	else if(!currentStatus.isUSBKey)
	            		this.uiHandler.postStatus(AppRenderer.instance.render("status.station.presentkey"));
	        }
	        else
	        	this.uiHandler.postStatus(AppRenderer.instance.render("message.recharge.updatewait"));	
                
                // Card info is built from the device status, before any key is connected.
                this.lastCardInfo = new LastCardInfo(currentStatus);  
                
                // From here KS describes the presented key, not the device, and the current
                // variables are updated to its status.
                this.KS = this.keySession.connectToKey();
                this.encoder.getFrameRef().showApp();
                
                setCurrentVariables(this.fileManager.getLinkID(),KS.getRawData());
                
                this.uiHandler.postOperation(AppRenderer.instance.render("status.key.found") + " " + KS.getKeyID());
                this.uiHandler.postStatus("");
                this.uiHandler.postError("");
                
                // PIDs 108 and 109 are 0x6C and 0x6D, and 106 is 0x6A, the same values processKey
                // accepts on the firmware-upgrade and factory-master paths.
                if((TorleTro.serverURL.toString().contains("FW_Upgrade")) && (KS.getPID() == 108 || KS.getPID() == 109))
                	this.uiHandler.postStatus(AppRenderer.instance.render("status.firmware.update"));
                else if(TorleTro.serverURL.toString().contains("GM_Factory") && KS.getPID() == 106)
                	this.uiHandler.postStatus(AppRenderer.instance.render("status.master.factory"));
                else
                	this.uiHandler.postStatus(AppRenderer.instance.render("status.download.audit"));
                	
                this.voltage = KS.getVoltage();
                this.uiHandler.postVoltage(AppRenderer.instance.render("status.battery.voltage")+ " " + voltage);
                
                this.uiHandler.allowAbort(false);
                
                if (TorleTro.noPrompt){
                	NM.sendKeyIn(KS.getKeyIDBytes() ,KS.getMillivolts(), KS.isGrandMaster, KS.isProgrammer) ;
                }
                
                this.processKey();
                
            }
            catch(Exception e)
            {		
				// Four EncoderException codes get their own handling. WEB_STATION_CONFIG_NEEDED
				// configures the station and restarts the pass, falling through to the error
				// message if that fails. VAULT_NETWORK_RESPONSE restarts silently.
				// KEY_STATUS_MODE_ON opens CurrentKeyStatus and restarts. ABORT stops the thread.
				// Each continue skips the key-leave wait below.
				if(e instanceof EncoderException)
                {
                    EncoderException ex = (EncoderException)e;
                    if(ex.errorCode == EncoderException.ErrorCode.WEB_STATION_CONFIG_NEEDED)
                    {
                    	try{
							KeyStatus KS = this.fileManager.readStatus();
							this.configureWebStation(this.fileManager.getLinkID(), KS.isVault);
							continue;
                    	}
							catch(Exception exx)
							{
								exx.printStackTrace();
							}
                	}	
							else if(ex.errorCode == EncoderException.ErrorCode.VAULT_NETWORK_RESPONSE){
								continue;
							}
							else if (ex.errorCode == EncoderException.ErrorCode.KEY_STATUS_MODE_ON)
							{
								 this.encoder.getFrameRef().setCurrentKeyStatusOnVisible(false);
								 this.encoder.getFrameRef().setCurrentKeyStatusOffVisible(true);
						
								 new CurrentKeyStatus(this);	
								 continue;

							} else if(ex.errorCode == EncoderException.ErrorCode.ABORT){
								uiHandler.postOperation(AppRenderer.instance.render("input.error.cancel"));
								uiHandler.postStatus(AppRenderer.instance.render("status.client.generic.not.issued"));
								this.stopWorking();
								continue;
							}
						}
            
		        // No error is shown while stopping or after an abort.
		        if(!this.stop)
		        {
		            if(!flag.abort)
		            {
		        		// translateException also has side effects: it may clear fileManager,
		        		// count link retries, post a status or send a cellnode event.
		        		String msg = translateException(e);
		        		if(msg.equals(AppRenderer.instance.render("input.error.cancel"))){
                		this.uiHandler.postOperation(msg);
                	}
                	else if(msg.equals(AppRenderer.instance.render("message.error.vault.key.valid")) ||
                			msg.equals(AppRenderer.instance.render("message.error.vault.key.invalid")) || 
                			msg.equals(AppRenderer.instance.render("message.error.vault.key.in.active.mission"))){
                		this.uiHandler.postOperation(AppRenderer.instance.render("status.message.ready"));
						this.uiHandler.postKeyname(msg);
						this.uiHandler.postStatus(AppRenderer.instance.render("status.vault.generic.message"));
                	}
	        		else if(msg.equals(AppRenderer.instance.render("message.error.addkey"))){
	        			this.uiHandler.postError(msg);
	        			if(this.wasDisabled)
	        				this.uiHandler.postStatus(AppRenderer.instance.render("message.key.disabled"));
	        		}
	        		else if(msg.equals(AppRenderer.instance.render("message.error.dedicated.vault")))
	        		{
	        			this.uiHandler.postStatus(msg);
	        			try
	        			{
	        				Thread.sleep(2000);
	        			}catch(InterruptedException ie){}
	        		}
	        		else if(msg.equals("LINK_NOT_FOUND")){}
                else
                {
			this.uiHandler.postError(msg);
                    	this.encoder.getFrameRef().setLastError(msg,e);
                }
		            }
		        }		        
            } 
            
	        // After LINK_NOT_FOUND or WRONG_LINK, fileManager is null, so there is no device to
	        // wait on and the next pass goes straight to the search.
	        if(!this.stop && this.fileManager!=null)
	        {
                	try{
                            this.uiHandler.allowAbort(false);
                            this.uiHandler.setPRBarIndeterminate(false);
                            this.uiHandler.updateProgressBar(0);
        					
                            if(!startingOver) 
                            {
                            	// This local KS holds the device status, not the key's, and hides
                            	// the field within this block.
                            	KeyStatus KS = fileManager.readStatus();
	                            // A station serving stealth or Bluetooth keys, and any USB key
	                            // link, waits only for the charging key to leave. Every other case
	                            // asks for removal and waits for all keys to leave.
	                            if((!KS.isStation || (!KS.isStealthKey && !KS.isBluetoothKey)) && !KS.isUSBKey)
	                            {
	                            	this.uiHandler.postStatus(AppRenderer.instance.render("status.remove.key"));
	                                this.fileManager.waitForAllKeysToLeave(this.flag);
	                            }
		                    else	
	                            {
		                    	this.fileManager.waitForChargingKeyToLeave(this);
	                            }
		                    if (TorleTro.noPrompt){
		                    	NM.sendKeyOut();
		                    }
	                            // Wakes one thread waiting on this object's monitor once the key
	                            // has left.
	                            synchronized(this)
		                    {
		                    	this.notify();
		                    }
	                        }
                	}catch(InterruptedException ex){}
                    catch(EncoderException ex)
                    {
                    	ex.printStackTrace();
                    }
                    catch(Exception ex)
                    {
                    	ex.printStackTrace();
                    }                  	 
	        }
    	}// end big while loop
    }

    /**
     * Turns an exception into the text run shows, checking EncoderException,
     * SSLHandshakeException, IOException, InterruptedException, ServiceException and
     * InputCanceledException in that order, with the message or toString as the fallback.
     */
    private String translateException(Exception e)
    {
        if(e instanceof EncoderException)
        {
            EncoderException ex = (EncoderException)e;
            if(ex.errorCode == EncoderException.ErrorCode.STATUSFILE_NOT_FOUND)
            {
                return AppRenderer.instance.render("message.error.nostatusfile");
            }
            if(ex.errorCode == EncoderException.ErrorCode.EVENTFILE_NOT_FOUND)
            {
                return AppRenderer.instance.render("message.error.noeventfile");
            }
            if(ex.errorCode == EncoderException.ErrorCode.LINK_NOT_FOUND)
            {
            	// Clearing fileManager makes the next pass search for a device again.
            	this.fileManager = null;
            	this.linkDiscoveryReTries += 1;
		// The counter is not reset on success, so the dialog appears on every fourth
		// LINK_NOT_FOUND since the last reset, not only after four in a row.
		if(this.linkDiscoveryReTries == 4)
		{
                    this.uiHandler.linkNotFoundError();
                    this.linkDiscoveryReTries = 0;
		}
                if(e.getMessage() != null)
                {
                    return e.getMessage();
                }
                return e.toString();
            }
          
            if(ex.errorCode == EncoderException.ErrorCode.WRONG_LINK)
            {
            	this.fileManager = null;
                return AppRenderer.instance.render("message.error.linktype");
            }
            if(ex.errorCode == EncoderException.ErrorCode.CONFIGFILE_PROBLEM)
            {
                String line1 = AppRenderer.instance.render("message.error.config1");
                String line2 = AppRenderer.instance.render("message.error.config2");
                // Both lines are centred within 50 columns by buildMessageString.
                String message = this.buildMessageString(50, line1, line2);
                // The event is sent only when a key status exists, and any error from sending it
                // is only printed.
                if(KS != null)
                {
                    try 
                    {
                    	this.webService.addCellnodeEvent(KS.getKeyID(), 0x190);
                    } catch (Exception x) {
         			x.printStackTrace();
         		}
                }
                // Only the low byte of the status code is shown, in upper-case hex with no zero
                // padding: 0x1A5 gives "A5" and 10 gives "A".
                return (message + " - code " + Integer.toHexString(ex.statusCode & 0xFF ).toUpperCase() + "\n");
            }
            if(ex.errorCode == EncoderException.ErrorCode.INVALID_KEY)
            {
                String line1 = AppRenderer.instance.render("message.error.invalid1");
                String line2 = AppRenderer.instance.render("message.error.invalid2");
                String message = this.buildMessageString(28, line1, line2);
                return message +"\n";
            }
            if (ex.errorCode == EncoderException.ErrorCode.OLD_KEY)
            {
            	// The key's PID is placed in the message, so KS must still hold the rejected key.
            	int PID = KS.getPID();
                String line1 = AppRenderer.instance.render("message.error.invalid3", Integer.toString(PID));
                String line2 = AppRenderer.instance.render("message.error.invalid2");
                String message = this.buildMessageString(28, line1, line2);
                return message +"\n";
            }
            if(ex.errorCode == EncoderException.ErrorCode.USB_WRITE_ERROR)
            {
            	return AppRenderer.instance.render("message.error.usb_write_error");
            }
            if(ex.errorCode == EncoderException.ErrorCode.ALREADY_CONFIGURED)
            	return AppRenderer.instance.render("message.error.key.already.configured");
            // Codes with no mapped message are shown by their enum name.
            return ex.errorCode.toString();
        }


        // SSLHandshakeException is a subclass of IOException, so it must be tested first to get
        // its own message.
        if(e instanceof SSLHandshakeException)
        {
            return AppRenderer.instance.render("message.error.ssl");
        }
        if(e instanceof IOException)
        {
            IOException ioe = (IOException)e;
            
            // These compare the full exception message text, so any other wording falls to the
            // generic IO message followed by the raw text.
            if("Connection refused: connect".equals(ioe.getMessage()))
            {
                return AppRenderer.instance.render("message.error.refused");
            }
            if("No route to host: connect".equals(ioe.getMessage()))
            {
                return AppRenderer.instance.render("message.error.route");
            }
            return AppRenderer.instance.render("message.error.io") + " " + ioe.getMessage();
        }
       
        // processKey uses InterruptedException messages as codes for its timeout and
        // wrong-key-type cases; any other message, such as the update failure text from
        // upgradeFirmware, is returned as it stands.
        if(e instanceof java.lang.InterruptedException)
        {
            java.lang.InterruptedException ie = (java.lang.InterruptedException)e;
            if(ie.getMessage().equals("timeout"))
            {
                try
                {
                	// currentKeyID is used here, and any error from sending the event is only
                	// printed.
                	this.webService.addCellnodeEvent(this.currentKeyID, 0x191);
                } catch (Exception ex) {
        			ex.printStackTrace();
        		}
                return AppRenderer.instance.render("message.error.timeout");
            }
            if(ie.getMessage().equals("GM_Factory"))
            {
                return AppRenderer.instance.render("message.error.masterurl");
            }
            if(ie.getMessage().equals("FW_Upgrade"))
            {
                return AppRenderer.instance.render("message.error.firmwareup");
            }
            if(ie.getMessage().equals("FW_Upgrade_USB"))
            {
                return AppRenderer.instance.render("message.error.firmwareup.usbkey");
            }
            return ie.getMessage();
        }
      
        if(e instanceof ServiceException)
        {
            ServiceException ex = (ServiceException)e;
            // A server-supplied friendly message takes precedence over every error-code mapping.
            if(ex.friendlyMessage!=null)
            {
                return ex.friendlyMessage;
            }
            if(ex.errorCode ==  ServiceException.ErrorCode.HIGH_SECURITY_BIT_SET)
            {
                
                return AppRenderer.instance.render("message.error.differentdb");
            }
            if(ex.errorCode == ServiceException.ErrorCode.CATALOG_DOESNT_EXIST)
            {
                return  AppRenderer.instance.render("message.error.nodatabase");
            }
            if(ex.errorCode == ServiceException.ErrorCode.KEY_ADDITION_DENIED)
            {
            	
                return  AppRenderer.instance.render("message.error.addkey");
            }
            if(ex.errorCode == ServiceException.ErrorCode.USER_NOT_LOGGED_IN)
            {
                return  AppRenderer.instance.render("message.error.loginrequired");
            }
            if(ex.errorCode == ServiceException.ErrorCode.KEY_DOESNT_EXIST)
            {
                return  AppRenderer.instance.render("message.error.nokey");
            }
            if(ex.errorCode == ServiceException.ErrorCode.NEW_LOCK_ADD_DENIED)
            {
                return  AppRenderer.instance.render("message.error.addlock");
            }
            if(ex.errorCode == ServiceException.ErrorCode.IRLINK_NOT_ENABLED)
            {
            	// Link IDs starting with "V" get the encoder-disabled message; all others get the
            	// station message.
            	if(this.fileManager.getLinkID().startsWith("V"))
            		return  AppRenderer.instance.render("message.error.encoder.disabled");
                else
                	return  AppRenderer.instance.render("message.error.station.disabled");
            }
            if(ex.errorCode == ServiceException.ErrorCode.REMOTE_ACCESS_DENIED)
            {
                return  AppRenderer.instance.render("message.error.noremoteaccess");
            }
            if(ex.errorCode == ServiceException.ErrorCode.UNSECURE_ACCESS_DENIED)
            {
                return  AppRenderer.instance.render("message.error.nounsecureaccess");
            }
            if(ex.errorCode == ServiceException.ErrorCode.FIRMWARE_UPGRADE_DENIED)
            {
            	return  AppRenderer.instance.render("message.error.upgradedenied");
            }
            if(ex.errorCode == ServiceException.ErrorCode.WEBSTATION_NOT_ENABLED)
            {
                return  AppRenderer.instance.render("message.error.webstation.disabled");
            }
            if(ex.errorCode == ServiceException.ErrorCode.USBSTATION_NOT_ENABLED)
            {
                return  AppRenderer.instance.render("message.error.usbstation.disabled");
            }
            if(ex.errorCode == ServiceException.ErrorCode.VAULT1_NOT_ENABLED)
            {
                return  AppRenderer.instance.render("message.error.vault.disabled");
            }
            if(ex.errorCode == ServiceException.ErrorCode.KEY_VALID_FOR_VAULT)
            {
                return  AppRenderer.instance.render("message.error.vault.key.valid");
            }
            if(ex.errorCode == ServiceException.ErrorCode.KEY_IN_VAULT_INVALID)
            {
                return  AppRenderer.instance.render("message.error.vault.key.invalid");
            }
            if(ex.errorCode == ServiceException.ErrorCode.KEY_IN_ACTIVE_MISSION)
            {
                return  AppRenderer.instance.render("message.error.vault.key.in.active.mission");
            }
            if(ex.errorCode == ServiceException.ErrorCode.LOCKLIST_EVENTS_MISMATCH)
            {
                String line1 = AppRenderer.instance.render("message.error.config1");
                String line2 = AppRenderer.instance.render("message.error.config2");
                String message = this.buildMessageString(50, line1, line2);
                return  message;
            }
            if(ex.errorCode == ServiceException.ErrorCode.KEY_DOWNLOAD_INVALID)
            {
                return AppRenderer.instance.render("message.error.key.data.error");
            }
            if(ex.errorCode == ServiceException.ErrorCode.GENERAL_DATA_ERROR)
            {
                return AppRenderer.instance.render("message.error.general.data.error");
            }	            
            if(ex.errorCode == ServiceException.ErrorCode.RETURN_TO_DEDICATED_VAULT)
            {
                return AppRenderer.instance.render("message.error.dedicated.vault");
            }  
            if(ex.errorCode == ServiceException.ErrorCode.NO_SERVER_URL)
            {
                return AppRenderer.instance.render("message.error.no.server.url");
            } 
            if(ex.errorCode == ServiceException.ErrorCode.LOCKLIST_TOO_LARGE)
            {
                return AppRenderer.instance.render("message.error.locklist.too.large");
            }   
            if(ex.errorCode == ServiceException.ErrorCode.NO_OWNER_ISSUE_DENIED)
            {
                return AppRenderer.instance.render("message.error.system.key.issue.denied");
        	}   
            return (ex.toString());
            
        }
        // Every cancellation returns the generic cancel text, which run posts as the operation
        // line; a missing login number also posts a status, and a PIN mismatch also sends a
        // cellnode event.
        if(e instanceof InputCanceledException)
        {
        	if(e.getMessage().equals("LOGIN_NUMBER_REQUIRED"))
        	{
        		this.uiHandler.postStatus(AppRenderer.instance.render("message.grandmaster.login.required"));
        	}
        	if(e.getMessage().equals("PIN does not match"))
        	{
                try 
                {
                	this.webService.addCellnodeEvent(KS.getKeyID(), 0x192);
                } catch (Exception ex) {
        			ex.printStackTrace();
        		} 
        	}
            return AppRenderer.instance.render("input.error.cancel");
        }	                    
        	
        e.printStackTrace();
        
        if(e.getMessage() != null)
        {
            return e.getMessage();
        }else
        {
            return e.toString();
        }
    }

    /**
     * Centres each line within the given width by prefixing half the shortfall as spaces, rounded
     * down; lines already at or over the width stay as they are. With width 28, a 21-character
     * line gets 7/2 = 3 spaces.
     */
    private String buildMessageString(int space, String line1, String line2)
    {
        if(line1.length() < space)
        {
            int pad = space - line1.length();
            StringBuilder line = new StringBuilder();
            pad = pad/2;
            for(int loop = 0; loop < pad; loop++)
            {
                line.append(" ");
            }
            line.append(line1);
            line1 = line.toString();
        }
        if(line2.length() < space)
        {
            int pad = space - line2.length();
            StringBuilder line = new StringBuilder();
            pad = pad/2;
            for(int loop = 0; loop < pad; loop++)
            {
                line.append(" ");
            }
            line.append(line2);
            line2 = line.toString();
        }
        return (line1 + "\n" + line2);
    }

    /**
     * Needs KS to hold the connected key and webService, keySession and serverProps to be set. It
     * returns normally after a completed or deliberately stopped step, and throws for errors and
     * for rejected keys, leaving run to report them.
     */
    public void processKey() throws Exception
    {
        //short pause before handling the key
        Thread.sleep(250);
        // Cleared here, so the suppression after an automatic update lasts exactly one pass.
        startingOver = false;
                
        int PID = KS.getPID();
        int SWV = KS.getSWV();
        int HWV = KS.getHWV();
        // Any PID below 0x66 is rejected as OLD_KEY before the key is touched.
        if(PID < 0x66 )
        {
            throw new EncoderException(EncoderException.ErrorCode.OLD_KEY);
        }
        // Keys flagged isInvalidGMKey are rejected the same way as these two PIDs.
        if(PID == 0x42 || PID == 0x72 || KS.isInvalidGMKey)  // 66 or 114
        {
            throw new EncoderException(EncoderException.ErrorCode.INVALID_KEY);
        }
                
        byte[] keyStatus = KS.getRawData();
        uiHandler.setPRBarIndeterminate(true);

		if (KS.isGrandMaster) {
			uiHandler.setKeyType( UIHandler.KEYTYPE_GRANDMASTER );
		} else if (KS.isProgrammer) {
			uiHandler.setKeyType( UIHandler.KEYTYPE_PROGRAMMER );
		} else {
			uiHandler.setKeyType( UIHandler.KEYTYPE_USER );
		}
        
        this.wasDisabled = false;
        // The estimated wait runs before the event file is read.
        this.doProgressBar();
        byte[] events = KeySessionHandler.getEventFileWithConfirmation(null);
        // For a vault, a network-response event file restarts key handling and ends the pass; run
        // discards that code without a message.
        if(KS.isVault && events != null && this.isVaultNetworkResponse(events)){
        	this.keySession.getRestartKeyHandling();
        	throw new EncoderException(EncoderException.ErrorCode.VAULT_NETWORK_RESPONSE);

        }
        
        // When no events arrive, processKey stops only if the key has also left; otherwise it
        // carries on with null events, which skips the synchronization step below.
        if(events == null)
        {
			this.uiHandler.postStatus(AppRenderer.instance.render("message.key.remove5"));
			this.uiHandler.postError(AppRenderer.instance.render("message.key.commproblem"));
            if(KS.isStation)
            {
                KeySessionHandler.sendKeyReady();
            }
            if(this.keySession.isKeyGone())
            {
                return;
            }
        }
        
        //Check for GM_Factory URL and get GrandMaster bytes for remote master reset
        if(TorleTro.serverURL.toString().contains("GM_Factory"))
        {
        	if(PID!= 0x6A)
            {
                this.uiHandler.postStatus(AppRenderer.instance.render("message.master.resetremove"));
                throw new java.lang.InterruptedException("GM_Factory");
            }
        	
        	this.doGrandMasterFactorySettings(keyStatus);
            if(KS.isStation)
            {
                KeySessionHandler.sendKeyReady();
            }
        	return;
        }    
       
        // Only programmer, configure and grand master keys have their lock list read before the
        // firmware and configuration steps.
        byte[] lockListBytes = null;
        if(KS.isProgrammer || KS.isConfigureKey || KS.isGrandMaster)
        {
            byte[] lockListRequestCommand = this.getLockListRequestCommand(currentKeyID, keyStatus);
			lockListBytes = this.keySession.sendLocklistCommand(lockListRequestCommand);
        }
        
        // In firmware-upgrade mode only PIDs 0x6C, 0x6D, 0x6E and 0x71 are accepted, and a USB key
        // must also be one with a cable.
        if(TorleTro.serverURL.toString().contains("FW_Upgrade"))
        {
        		if(!(PID==0x6C || PID==0x6D || PID==0x6E || PID==0x71))
                {
                    this.uiHandler.postStatus(AppRenderer.instance.render("message.key.updateremove"));
                    throw new java.lang.InterruptedException("FW_Upgrade");
                }
                if(KS.isUSBKey){
                	
                	//Check if this is a cable or non-cable Key
                	if(!isUSBKeyWithCable(KS)){
	                	this.uiHandler.postStatus(AppRenderer.instance.render("message.key.updateremove"));
	                	throw new java.lang.InterruptedException("FW_Upgrade_USB");
                	}
                }          	                    	

                // For PID 0x71 the shown version joins the SWV with a two-digit hardware byte, so
                // SWV 3 and hardware 8 give "308"; other keys show the SWV alone.
                String version = Integer.toString(KS.getSWV());
                if(PID==0x71){
                	String swv = Integer.toString(KS.getSWV());
                	String hwv = Integer.toString(KS.getHardwareByte());
                	if(hwv.length()==1)
                		hwv = "0"+hwv;
                	version = swv+hwv;
                }
                this.encoder.frame.showUpdateModal(version, PID);
                // doUpdate is read after showUpdateModal returns; a declined update shows the
                // cancel messages and leaves the key unchanged.
                if(this.doUpdate)
                {
                    this.upgradeFirmware(KS, events, lockListBytes, false);
                    
                    if(KS.isProgrammer)
                    {
                    	byte[] progConfig = this.webService.getProgConfig(KS.getRawData(), false);
                    	this.keySession.sendKeyConfigOnly(progConfig);
                    }
                }
                else
                {
        			this.uiHandler.postOperation(AppRenderer.instance.render("message.key.cancel"));
        			this.uiHandler.postStatus(AppRenderer.instance.render("message.key.cancelremove"));
                }
                // Both values are cleared so the next key's update does not inherit this choice.
                this.doUpdate = false;
                this.requestedVersion = 0;
                if(KS.isStation)
                {
                    KeySessionHandler.sendKeyReady();
                }
                return;
        }
            
        // USB keys qualify only with a cable, whatever ALLOWKEYUPDATING says. For example, PID
        // 0x6D with SWV 20 and FIRMWARE_109 at 22 qualifies, and PID 0x71 qualifies if either its
        // SWV or its HWV is below the server value.
        if((((ALLOWKEYUPDATING) && (!KS.isUSBKey)) || (isUSBKeyWithCable(KS)))
            && ((PID == 0x6C && SWV < FIRMWARE_108) ||
            (PID == 0x6D && SWV < FIRMWARE_109) ||
            (PID == 0x6E && SWV < FIRMWARE_110) ||
            (PID == 0x71 && SWV < SOFTWARE_113) ||
            (PID == 0x71 && HWV < HARDWARE_113)))
                        {

            // The target comes from the server thresholds; for 0x71, software 3 and hardware 9
            // give 309, which getUSBKeyRequestedVersions splits again when verifying.
            switch(PID)
            {
            	case 0x6C :
                                this.requestedVersion = FIRMWARE_108;
                				break ;
				case 0x6D :
                                this.requestedVersion = FIRMWARE_109;
								break;
				case 0x6E :
                                this.requestedVersion = FIRMWARE_110;
								break;
                                case 0x71:
                                                this.requestedVersion = this.getUSBKeyFirmwareVersion(SOFTWARE_113,HARDWARE_113);
                                                break;
                                        
            }
			String title = AppRenderer.instance.render("firmware.update.title");
			String[] message = new String[4];
			message[0] = AppRenderer.instance.render("firmware.update.firstline");
			message[1] = " ";
			message[2] = AppRenderer.instance.render("firmware.update.secondline");
			message[3] = " ";
			int result = JOptionPane.showConfirmDialog(this.encoder.getFrameRef(), message, title, JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, new ImageIcon(MainFrame.class.getResource("about.png")));
			switch(result)
			{
		            case JOptionPane.YES_OPTION:
                        {
                            // A missing cellnode or key is issued and the upgrade tried again; any
                            // other service error ends the pass. After a successful upgrade a
                            // programmer gets its config back, the firmware config is deleted, and
                            // startingOver makes the whole cycle run again for the updated key.
                            // The YES case never reaches default.
                            while(true)
                            {
		                try 
                                {
                                    this.upgradeFirmware(KS, events, lockListBytes, true);
		                } catch (ServiceException ex) {
		                    if(ex.errorCode == ServiceException.ErrorCode.CELLNODE_DOESNT_EXIST)
		                    {
		                    	this.issueCellnode(this.webService, keyStatus);
                                    }
		                    else if(ex.errorCode == ServiceException.ErrorCode.KEY_DOESNT_EXIST)
		                    {
		                        this.issueKey(this.webService, keyStatus, KS.getKeyID());
                                    }
		                    else
		                    {        	
		                        throw ex;
                                    }
                               if(!flag.abort)
		               {
                                    continue;
                                }
                            }	                            
                                if(KS.isProgrammer)
                                {
                                    byte[] progConfig = this.webService.getProgConfig(KS.getRawData(), true);
                                    this.keySession.sendKeyConfigOnly(progConfig);
                                }
                                this.keySession.deleteFirmwareConfig();
                                            
                                this.uiHandler.postOperation(AppRenderer.instance.render("firmware.update.start.over"));
                                this.uiHandler.postStatus(AppRenderer.instance.render("message.recharge.updatewait"));
                                startingOver = true;
                                return;
                            }
                    }
                    // A declined or closed dialog clears requestedVersion and goes on with the
                    // normal configuration.
                    default:
                    {
                        this.requestedVersion = 0;
                        break;
                    }
                    }
            }

            // Loops until the server permits access to this key, issuing the cellnode or key first
            // when either is missing.
            this.checkCanTouchKey(keyStatus, KS.getKeyID());
            // MIN_VALUE means no code has been asked for yet, and -1 means the prompt was
            // cancelled.
            int programmerCode = Integer.MIN_VALUE;
            
            boolean configNeeded = true;
            // Repeats while the server reports the key as deleted, so a disabled key is configured
            // again with its status reread each time.
            while(configNeeded)
            {
            	KS = this.fileManager.readStatus();
	        	this.flag.check();
	        	
	        	// A programmer is asked for its code on every pass of the loop; a grand master
	        	// only until a code or -1 has been stored.
	        	if(KS.isProgrammer ||
	        			(KS.isGrandMaster && programmerCode==Integer.MIN_VALUE)){
	        		try{
	                     programmerCode = this.getJobOrAdminNumber(false);
	        		}catch(InputCanceledException exx)
					{
	        			programmerCode = -1;	        			
					}
	        	}
	        	
        		if(events != null)
        		{
        			while(true){
        				this.flag.check();
        				try{
        					// On success, events and lock list are cleared so later passes skip
        					// synchronization. PROG_JOB_NOT_FOUND asks again with the invalid
        					// hint. An invalid download on a key other than a cable USB key resets
        					// the key and stops when the reason is below 8, or retries otherwise;
        					// the abort flag is checked each time.
        					this.synchronizeKey(this.currentKeyID, events, lockListBytes, keyStatus, this.keySession.expectedEventTime, programmerCode);
        					events = null;
        					lockListBytes = null;
        					break;
        					}
        				catch(ServiceException se)
        				{
        	        		if (se.errorCode == ServiceException.ErrorCode.PROG_JOB_NOT_FOUND){
        	        			programmerCode = this.getJobOrAdminNumber(true);	        			
        	        			continue;
        	        		}
        	                else if(se.errorCode == ServiceException.ErrorCode.KEY_DOWNLOAD_INVALID &&
        	                		!isUSBKeyWithCable(KS)){
        	                	int reason = se.invalid_reason;	        	        				
        	                	if(reason<8)
        	                	{
        	                		this.keySession.resetKey();
        	                		Thread.sleep(2000);
                                    this.uiHandler.postError(AppRenderer.instance.render("message.error.keycommfail"));
        	                		return;
        	                	}
        	                	else{
        	                		continue;
        	                	}
        	        				
        	        			}
        	        			else
        	        			{
        	        				throw se;
        	                }        		   
        				}
        			}
        		}//end synch section

        			// After a 750 ms pause the key configuration is requested; a cancelled job
        			// prompt ends processing quietly, and a cancel while the key is disabled
        			// leaves the loop.
        			Thread.sleep(750);
        			this.flag.check();
        			ConfigInfo extraInfo;
        			byte[] keyConfigFile;
					try {
						extraInfo = new ConfigInfo();
						keyConfigFile = this.getKeyConfig(currentKeyID, KS, programmerCode, extraInfo);
					} catch (InputCanceledException ice) {
						if(ice.getMessage().equals("PROG_JOB_NOT_FOUND")){
							if(KS.isStation)
                    	       		{
                        				KeySessionHandler.sendKeyReady();
                               		}
							return;
						}
						else if(this.wasDisabled)
						{
							break;
						}
						else
						{
							throw ice;
						}
					}
        			this.uiHandler.postKeyname(extraInfo.getKeyName());
        			if(extraInfo.pinRequired())
        			{
        				// On a station the key is disabled before asking for the PIN, which must
        				// match the PIN bytes returned with the configuration.
        				if(KS.isStation)
        				{
                            this.keySession.sendKeyDisable();
        				}

        				try
        				{
                            this.processPIN(extraInfo.getPINBytes());
        				}catch(InputCanceledException ice)
        				{
				            this.uiHandler.postStatus(AppRenderer.instance.render("message.key.pincancel"));
        					throw ice;
        				}
                    }
                                    this.uiHandler.postStatus(AppRenderer.instance.render("message.key.sendconfig"));
                                    this.flag.check();
                                    // The configuration is sent with configBytesFromServer, and
                                    // the key's events come back; without events the pass reports
                                    // a communication problem and stops.
                                    events = this.keySession.sendKeyConfigGetEvents(keyConfigFile, this.configBytesFromServer);
                                    if(events == null)
                                    {
                                        this.uiHandler.postStatus(AppRenderer.instance.render("message.key.remove5"));
                                        this.uiHandler.postError(AppRenderer.instance.render("message.key.commproblem"));
                                        if(KS.isStation)
                                        {
                                            KeySessionHandler.sendKeyReady();
                                        }
                                        return;
                                    }
		            // The returned events are saved before the deleted flag decides whether the
		            // loop runs again.
		            this.webService.saveKeyEvents(events, null, currentKeyID);
                                    events = null;
                                    this.wasDisabled = extraInfo.getDeletedFlag();
                                    configNeeded = this.wasDisabled;
                                    this.lastKeyInfo = new LastKeyInfo(KS, extraInfo.getKeyName());
            } 

            // Keys with SWV above 0x16 (ignoring bit 7) or PID from 0x6A are verified by polling
            // their status until its config bytes equal configBytesFromServer. The first check
            // comes after 2 s, and after each mismatch it waits 1 s; once more than 15 s have
            // passed since the start, it throws the timeout code.
            if((KS.getSWV() & 0x7F) > 0x16 || KS.getPID() >=0x6A){
	            this.uiHandler.postStatus(AppRenderer.instance.render("message.key.verify"));
	                
	            long start = System.currentTimeMillis();
	            Thread.sleep(2000);
	            while(true)
	            {
                    this.flag.check();
                    KS = this.fileManager.readStatus();
                    byte[] configBytesFromStatus = KS.getFileConfigBytes();
                    if(!Arrays.equals(configBytesFromStatus, this.configBytesFromServer))
                    {
                    	Thread.sleep(1000);                
                        if(System.currentTimeMillis()-start>15000)
		            {
                            throw new java.lang.InterruptedException("timeout");
                        }
                    }
                    else
                    {
                        // The matched config bytes are stored as a big-endian int, written to
                        // preferences and used as the last config ID.
                        TorleTro.lastConfigID = Util.BEBytesToInt(this.configBytesFromServer);
                        TorleTro.writePrefs();
                        break;
                    }
                }
            }
	    
            if(KS.isStation)
            {
                KeySessionHandler.sendKeyReady();
            } 
            this.uiHandler.setPRBarIndeterminate(false);
            this.uiHandler.postOperation(AppRenderer.instance.render("message.key.configured"));
            this.uiHandler.postStatus("");
            if(TorleTro.noPrompt){
            	this.NM.sendKeyVerify();
            }
	            
            if(this.wasDisabled)
            {
                if(KS.isGrandMaster)
                {
                    this.uiHandler.postStatus(AppRenderer.instance.render("message.master.reset"));
                }else
                {
                    this.uiHandler.postStatus(AppRenderer.instance.render("message.key.disabled"));
                }	                
            }
            else
            {
                this.uiHandler.updateProgressBar(0);
                // The removal prompt depends on the key: old keys (SWV at most 0xC ignoring bit 7,
                // and PID below 0x6A) get one message, normal keys get the remove prompt, and
                // station stealth or Bluetooth keys and USB keys get the recharge status.
                if(((KS.getSWV() & 0x7F) <= 0xC) && (KS.getPID() < 0x6A))
                {
	        		this.uiHandler.postStatus(AppRenderer.instance.render("message.key.remove8"));
                }
                else if(!KS.isStealthKey && !KS.isUSBKey && !KS.isBluetoothKey){
                	this.uiHandler.postStatus(AppRenderer.instance.render("status.key.remove"));
                }
                else if((KS.isStation && (KS.isStealthKey || KS.isBluetoothKey)) || KS.isUSBKey){
                	this.uiHandler.postStatus(AppRenderer.instance.render("message.recharge.status"));
                }
                else
                {
	        		this.uiHandler.postStatus(AppRenderer.instance.render("status.key.remove"));
                }
            }
            return;
        }
    
    
    /**
     * True only for a USB key whose link ID starts with "Z".
     */
    private boolean isUSBKeyWithCable(KeyStatus KS) {
    	if(KS.isUSBKey){
    		if(KS.getLinkID().startsWith("Z"))
    			return true;
    		else
    			return false;
    	}
    	else
    		return false;
	}

    /**
     * Joins the decimal software version with the hardware version padded to two digits: 3 and 5
     * give 305, 3 and 12 give 312, and 8 and 0 give 800.
     */
    private int getUSBKeyFirmwareVersion(int swv, int hwv) {
    	
    	String swPart = Integer.toString(swv);
    	String hwPart = Integer.toString(hwv);		
		if(hwPart.length()==1)
			hwPart="0"+hwPart;
		
		return Integer.parseInt(swPart+hwPart);
	}
    
    /**
     * Splits requestedVersion back into software and hardware parts for the listed values only;
     * for example 309 gives {3, 9}, and any value not listed gives {0, 0}.
     */
    private int[] getUSBKeyRequestedVersions() {
    	int[] arr = new int[2];
    	switch(this.requestedVersion)
		{
		case 208:
			arr[0]=2;
			arr[1]=8;
			break;
		case 203:
			arr[0]=2;
			arr[1]=3;
			break;
		case 303:
			arr[0]=3;
			arr[1]=3;
			break;
                case 305:
			arr[0]=3;
			arr[1]=5;
			break;
                case 307:
			arr[0]=3;
			arr[1]=7;
			break;
                case 308:
			arr[0]=3;
			arr[1]=8;
			break;
		case 309:
			arr[0]=3;
			arr[1]=9;
			break;
		case 310:
			arr[0]=3;
			arr[1]=10;
			break;
                case 311:
			arr[0]=3;
			arr[1]=11;
			break;
                case 312:
 			arr[0]=3;
 			arr[1]=12;
 			break;
                case 314:
  			arr[0]=3;
  			arr[1]=14;
  			break;
		case 315:
  			arr[0]=3;
  			arr[1]=15;
  			break;
		case 800:
			arr[0]=8;
			arr[1]=0;
			break;
		case 801:
			arr[0]=8;
			arr[1]=1;
			break;
		}
		return arr;		
	}

	/**
	 * Loops until the server permits access, issuing the cellnode or key when either is reported
	 * missing; any other service error ends the call.
	 */
	private void checkCanTouchKey(byte[] keyStatus, String keySerial) throws Exception
    {
        while(true)
        {
			try
			{
                            this.webService.checkCanTouchKey(keyStatus);
                            return;
			} catch (ServiceException ex) {
			    if(ex.errorCode == ServiceException.ErrorCode.CELLNODE_DOESNT_EXIST)
		            {
		            	this.issueCellnode(this.webService, keyStatus);
		            }
		            else if(ex.errorCode == ServiceException.ErrorCode.KEY_DOESNT_EXIST)
		        {
		        	System.out.println("ISSUE GM KEY");
		        	this.issueKey(this.webService, keyStatus, keySerial);
		        }
				else
				{
				    throw ex;
				}
			}
        }
    }

    /**
     * Gets a synchronization command from the server for the events and lock list and sends it to
     * the key. The first uninitialized, mismatch or bad-file error initializes the key and retries
     * after 500 ms, and a second one is thrown. A login request prompts again with the invalid
     * hint; the new code is used only within this call, since Java passes it by value.
     */
    private void synchronizeKey(String keySerial, byte[] events, byte[] lockListBytes, byte[] keyStatus, int expTime, int programmerCode) throws Exception
    {
        this.uiHandler.postStatus(AppRenderer.instance.render("message.key.audit"));
       
        int mismatchCount = 0;
        while(true)
        {
            this.flag.check();
            try
            {
                	byte[] cmd = this.webService.getSynchronizationCmd(keySerial, events, lockListBytes, keyStatus, expTime, programmerCode);
                	this.uiHandler.postStatus(AppRenderer.instance.render("message.key.sync"));
                	this.keySession.sendKeyConfigGetEvents(cmd);
                	return;
            }catch(ServiceException ex)
            {
                if(ex.errorCode == ServiceException.ErrorCode.KEY_UNINITIALIZED || 
                        ex.errorCode == ServiceException.ErrorCode.KEY_DATA_MISMATCH || 
                        ex.errorCode == ServiceException.ErrorCode.BAD_DATA_FILE )
                {
                	//count number of mismatches
                    mismatchCount+=1;
                    if(mismatchCount==1){
                    	this.initializeKey(this.webService, keySerial,keyStatus);
                    	Thread.sleep(500);
                		continue;
                	}                	
	            	
                	throw ex;
                    
                }else if(ex.errorCode == ServiceException.ErrorCode.NEED_LOGIN_NUM_4_EVENTS){
	            	this.uiHandler.postError(AppRenderer.instance.render("message.grandmaster.login.required"));
	            	try
	            	{
		            	programmerCode = this.getJobOrAdminNumber(true);
		            	this.uiHandler.postError("");
		            	continue;	
	            	}
	            	catch(InputCanceledException ice)
	            	{
	            		// The cancel is renamed so translateException also posts the
	            		// login-required status.
	            		throw new InputCanceledException("LOGIN_NUMBER_REQUIRED");
	            	}
                }else
                {
            		throw ex;
                }
            }
        }
    }
    
    /**
     * Estimates how long the key needs: 5 s plus 5 ms per event for an encoder, otherwise 4 s plus
     * 1 ms per event, minus the time already passed since expectedEventTime, which is scaled by
     * 1000 and so treated as seconds. For example 1000 events on a station with 2 s gone gives
     * 3000 ms: eleven 250 ms steps, then a final 250 ms. Links whose ID starts with "Z" count no
     * events.
     */
    public void doProgressBar() throws InterruptedException
    {
    	int eventCount = this.KS.getNumEvents();
    	int now = Util.getVidexTime();
    	int elapsedTimeInSeconds = now - this.keySession.expectedEventTime;
    	if(this.KS.getLinkID().startsWith("Z"))
    		eventCount = 0;
    	int sleepTime;     	
		if(this.KS.isEncoder){
	     	   sleepTime=new Double( (1000*( ((eventCount*.005)+5 )) ) ).intValue(); //2800 events = 19 seconds, 253 events = 6.3 seconds
		}else{
	    	   sleepTime=new Double( (1000*( ((eventCount*.001)+4) )) ).intValue();		  //2800 events = 6.8 seconds, 253 events = 4.3 seconds
		}
    	sleepTime -= (1000*elapsedTimeInSeconds);
		if(sleepTime>0){
			this.uiHandler.setPRBarMinMaxValue(0,sleepTime);
			this.uiHandler.setPRBarIndeterminate(false);
			this.uiHandler.updateProgressBar(0);
			int sleepIncrement = 250;   //250ms
			while(sleepTime > sleepIncrement){
				if(this.flag.abort)
                                    break;
				Thread.sleep(sleepIncrement);
				sleepTime -= sleepIncrement;
				this.uiHandler.advancePRBarValueByAmount(sleepIncrement);
			}			
			if(sleepTime > 0)
			{
			 	Thread.sleep(sleepTime);
                this.uiHandler.advancePRBarValueByAmount(sleepTime);
			}
		}	
		this.uiHandler.setPRBarIndeterminate(true);
    }

    /**
     * Both getters only pass the call to the key session created by the current pass of run.
     */
    public byte[] getVaultNetworkSettings() throws Exception
	{
		return this.keySession.getNetworkSettings();
	}
    
    public byte[] getWSNetworkSettings() throws Exception
	{
		return this.keySession.getWSNetworkSettings();
	}
    
	/**
	 * Gets the info request command from the server, sends it to the key to read its grand master
	 * data, then gets and sends the factory configuration built from that data, and shows the
	 * reset result for two seconds.
	 */
	private void doGrandMasterFactorySettings(byte[] keyStatus) throws Exception
    {
		byte[] GMInfoCommand = getGMInfoCommand(this.webService, keyStatus, this.currentKeyID);
        byte[] GMInfo = this.keySession.sendKeyConfigGetEvents(GMInfoCommand);
        byte[] GMFactoryConfig = this.webService.getGMFactoryConfig(this.currentKeyID, keyStatus, GMInfo);
        this.keySession.sendKeyConfigOnly(GMFactoryConfig);
        
        //Show that Grandmaster has been reset
        this.uiHandler.setPRBarIndeterminate(false);
        this.uiHandler.updateProgressBar(100);
        this.uiHandler.postOperation(AppRenderer.instance.render("message.master.reset"));
        this.uiHandler.postStatus(AppRenderer.instance.render("message.master.remove"));
        Thread.sleep(2000);
    }
    
    /**
     * Supplies the user's update choice and version; processKey reads both after showUpdateModal
     * and then clears them.
     */
    public void setUpgradeValues(boolean doUpdate, int version)
	{
        this.doUpdate = doUpdate;
        this.requestedVersion = version;
	}
	
    /**
     * Makes at most two attempts. Each one fetches firmware for requestedVersion (or the latest
     * when doLatestFirmware), waits 2 s, writes it, waits 16 s, deletes the firmware and key
     * configs, and verifies. After two failed checks it throws an InterruptedException whose
     * message translateException shows as it stands.
     */
    private void upgradeFirmware(KeyStatus ks, byte[] events, byte[] locklist, boolean doLatestFirmware) throws Exception
	{
    	int tries = 2;
    	while(tries>0)
    	{
	    	flag.check();
	        byte[] FWBytes = this.webService.getFirmware( this.requestedVersion, ks.getRawData(), events, locklist, doLatestFirmware);
                Thread.sleep(2000);
	        this.fileManager.writeFirmware(FWBytes);
	                
	        this.uiHandler.postOperation(AppRenderer.instance.render("message.recharge.update"));
	        this.uiHandler.postStatus(AppRenderer.instance.render("message.recharge.updatewait"));
	        Thread.sleep(16000);                
	        this.fileManager.deleteFirmwareConfig();
	        this.fileManager.deleteKeyConfig();
	        boolean success;
	        if(ks.isUSBKey){
	        	success = this.verifyUSBKeyUpdate();
	        }
	        else {
	        	success = this.verifyUpdate() ;
	        }
	        if(success)
	        {
	            this.uiHandler.postOperation(AppRenderer.instance.render("message.recharge.updatefinish"));
	            this.uiHandler.postStatus("");
                    break;
	        }
	    	tries-=1;
    	}
    	    	
        if(tries==0){
	        throw new InterruptedException(AppRenderer.instance.render("message.recharge.updatefail"));
        }   	
	}


	/**
	 * Reconnects, which replaces KS, and succeeds only if the new SWV equals both requestedVersion
	 * and byte 1 of the key config.
	 */
	private boolean verifyUpdate() throws Exception
    {
        this.KS = this.keySession.connectToKey();
        return ((KS.getSWV() == this.requestedVersion) && (KS.getSWV() == KS.getKeyConfigBytes()[1]));
    }
    
	/**
	 * After a 6 second wait, compares the status SWV and HWV with the parts of requestedVersion;
	 * this local status does not replace the KS field.
	 */
	private boolean verifyUSBKeyUpdate() throws Exception
    {
        Thread.sleep(6000);
        KeyStatus KS = this.fileManager.readStatus();
        int[] versions = this.getUSBKeyRequestedVersions();
        return ((KS.getSWV() == versions[0]) &&
                (KS.getHWV() == versions[1]));                	
    }
    
    /**
     * True only when byte 0 is non-zero and byte 48 is 0x7F, so the event file must be at least 49
     * bytes long.
     */
    private boolean isVaultNetworkResponse(byte[]eventFile)
    {
    	if(eventFile[0] != 0)
    	{
    		if(eventFile[48] == 0x7F)
    			return true;
    	}
    	return false;
    }

	/**
	 * Asks for a programmer code when KS is a programmer and a grand master code otherwise. In
	 * noPrompt mode the notification server is asked first, and -1 falls back to the dialog.
	 * Dialog input goes through Integer.parseInt, so it must be a decimal integer; a cancel
	 * reaches the caller as InputCanceledException.
	 */
	private int getJobOrAdminNumber(boolean isInvalid) throws InputCanceledException
	{
		
        boolean isPro = serverProps.productLevel == PROFESSIONAL;
		
		int jobOrAdminNumber = 0;
		int codeType = 0;
		if(this.KS.isProgrammer){
			codeType = UIHandler.PROGRAMMER_CODE;
		}else{
			codeType = UIHandler.GRANDMASTER_CODE;
		}
		try{
			if(TorleTro.noPrompt){
				jobOrAdminNumber = NM.sendPromptRequest(NotificationManager.promptType.JOBADMIN,isInvalid);
				if(jobOrAdminNumber == -1){
					jobOrAdminNumber = Integer.parseInt(this.uiHandler.getUserInput(codeType, isInvalid, isPro));
				}
			}
			else{
				jobOrAdminNumber = Integer.parseInt(this.uiHandler.getUserInput(codeType, isInvalid, isPro));
			}
			return jobOrAdminNumber;
		}
		catch(InputCanceledException e)
		{
			throw e;
		}
	}
    
    /**
     * Gets the web configuration for the link, sends it to the device, and confirms it with the
     * event file returned, then clears both static web-config flags. A missing cellnode is issued
     * from KS's status and the loop tries again unless aborted.
     */
    private void configureWebStation(String linkID, boolean isVault) throws Exception
    {
    	while(true)
    	{
	    	try {
				byte[] webConfig = this.webService.getWebStationConfig(linkID);
				if(isVault)
					this.uiHandler.postOperation(AppRenderer.instance.render("message.vault.configure"));
				else
					this.uiHandler.postOperation(AppRenderer.instance.render("message.web.configure"));
				this.uiHandler.postStatus(AppRenderer.instance.render("message.wait"));
				byte[] eventFile = this.keySession.sendKeyConfigGetEvents(webConfig);
				this.webService.sendWebStationConfigConfirm(linkID, eventFile);
				KeySessionHandler.needsWebConfig = false;
				StatusProcessor.pausingForWebConfig = false;
				break;
			} catch (ServiceException ex) {
			    if(ex.errorCode == ServiceException.ErrorCode.CELLNODE_DOESNT_EXIST)
		            {
		            	this.issueCellnode(this.webService, this.KS.getRawData());
		            }
					else
					{
				    throw ex;
				}
				if(flag.abort)
				{
				    throw new Exception("aborted");
				} 
			}
		}
    }
        
    private byte[] getEventRequest(TorleTroClient webService, String keySerial, byte[] keyStatus) throws Exception
    {
        for(;;)
        {
            try
            {
                return webService.getEventRequest(keySerial, keyStatus);
            }catch(ServiceException ex)
            {
                if(ex.errorCode == ServiceException.ErrorCode.CELLNODE_DOESNT_EXIST)
                {
                    this.issueCellnode(webService, keyStatus);
                }else if(ex.errorCode == ServiceException.ErrorCode.KEY_DOESNT_EXIST)
                {
                    this.issueKey(webService, keyStatus, keySerial);
                }else if(ex.errorCode ==  ServiceException.ErrorCode.KEY_UNINITIALIZED)
                {
                    this.initializeKey(webService, keySerial, keyStatus);
                }
                else
                {        	
                    throw ex;
                }
                if(flag.abort)
                {
                    throw new Exception("aborted");
                }
            }
        }
    }
 
    /**
     * Retries until the server gives the lock list command, issuing the cellnode or key or
     * initializing the key as reported; it pauses 500 ms after initializing and checks the abort
     * flag after each fix.
     */
    private byte[] getLockListRequestCommand(String keySerial, byte[] keyStatus) throws Exception
    {
        while(true)
        {
            try
            {
                return this.webService.getLockListRequestCommand(keySerial, keyStatus);
            } catch (ServiceException ex) {
                if(ex.errorCode == ServiceException.ErrorCode.CELLNODE_DOESNT_EXIST)
                {
                    this.issueCellnode(this.webService, keyStatus);
                }
                else if(ex.errorCode == ServiceException.ErrorCode.KEY_DOESNT_EXIST)
                {
                    this.issueKey(this.webService, keyStatus, keySerial);
                }
                else if(ex.errorCode ==  ServiceException.ErrorCode.KEY_UNINITIALIZED)
                {
                	this.initializeKey(this.webService, keySerial, keyStatus);
                    Thread.sleep(500);
                }
                else
                {        	
                    throw ex;
                }
                if(flag.abort)
                {
                    throw new Exception("aborted");
                }
            }
        }
    }
    
    /**
     * The first request has no PIN; when the server asks for one, getNewPIN supplies it and the
     * request is repeated. A missing key is issued from the cable USB key's own status or, for
     * other keys, from a fresh status read; a cancelled PIN becomes NEW_PIN_REQUIRED.
     */
    private byte[] getKeyConfig(String keySerial, KeyStatus KS, int programmerCode, ConfigInfo extraInfo) throws Exception
    {
        String PIN = null;
    	while(true)
        {
            try
            {
                this.uiHandler.postOperation(AppRenderer.instance.render("message.key.process") + " " + keySerial);
                this.uiHandler.postStatus(AppRenderer.instance.render("message.status.server_comm"));
                return this.webService.getKeyConfig2(KS.getRawData(), programmerCode, extraInfo, PIN);
            } catch (ServiceException ex) {
                if(ex.errorCode == ServiceException.ErrorCode.CELLNODE_DOESNT_EXIST)
                {
                    this.issueCellnode(this.webService, KS.getRawData());
                }
                else if(ex.errorCode == ServiceException.ErrorCode.KEY_DOESNT_EXIST)
                {
                	byte[] freshStatus;
                	if(isUSBKeyWithCable(KS)){
                		freshStatus = KS.getRawData();
                	}
                	else{
                		KeyStatus keyStatus = KeySessionHandler.getFreshStatusFile();
                		freshStatus = keyStatus.getRawData();
                	}
                	this.issueKey(this.webService, freshStatus, keySerial);
                }else if(ex.errorCode ==  ServiceException.ErrorCode.PIN_INPUT_REQUIRED)
                {
                    try
                    {
                    	PIN = this.getNewPIN();
                    	this.uiHandler.postError("");
                    }catch(InputCanceledException ice)
                    {
                    	throw new InputCanceledException("NEW_PIN_REQUIRED");
                    }
                }
                else{
                    throw ex;
                }
                if(this.flag.abort)
                {
                    throw new Exception("aborted");
                }
            }
        }
    }

    /**
     * Grand master keys first have their info read through a server-supplied command, which is
     * passed along; other keys send null. A missing cellnode is issued and the call repeated
     * unless aborted.
     */
    private void initializeKey(TorleTroClient webService,String currentKey,byte[] status) throws Exception, ServiceException
	{
		byte[] GMInfo = null; 
		for(;;)
		{
			try
			{
	            if(KS.isGrandMaster)
	            {
					byte[] GMInfoCommand = getGMInfoCommand(webService, status, currentKey);
					this.uiHandler.postStatus(AppRenderer.instance.render("message.master.inspect"));
					GMInfo = this.keySession.sendKeyConfigGetEvents(GMInfoCommand);
	            }
                webService.initializeKey( currentKey,  status, GMInfo);
                return;
			} catch (ServiceException ex){
				if(ex.errorCode == ServiceException.ErrorCode.CELLNODE_DOESNT_EXIST){
					this.issueCellnode(webService, status);
				}
				else{
					throw ex;
				}
				if(flag.abort){
					throw new Exception("aborted");
				}
			}
		}
		
	}
    
	/**
	 * Retries until the server returns the grand master info command, issuing the cellnode when it
	 * is missing.
	 */
	private byte[] getGMInfoCommand(TorleTroClient webService,byte[] status, String currentKey) throws Exception {
		while(true){
			try{
				return webService.getGMBytesRequestCommand(currentKey);					
			}catch (ServiceException ex){
				if(ex.errorCode == ServiceException.ErrorCode.CELLNODE_DOESNT_EXIST){
					this.issueCellnode(webService, status);
				}
				else{
					throw ex;
				}
				if(flag.abort){
					throw new Exception("aborted");
				}
			}					
		}
	}

    public void sendCardData() throws IOException
    {
    	this.webService.sendCardData(this.lastCardInfo);
    }
    
    /**
     * Tries these sources in order: the issuePassword or jnlp.issuePassword system property when
     * not blank; a prompted number for vaults and WEB stations; one attempt with the key's own ID
     * when ALLOWISSUEWITHKEY; otherwise a prompted number. In noPrompt mode the notification
     * server is asked first and -1 falls back to the dialog.
     */
    private void issueCellnode(TorleTroClient webService, byte[] status) throws Exception
	{
		boolean isInvalid = false;
		boolean triedAutoIssueWithKey = false;
		KeyStatus KS = new KeyStatus(status);
		for(;;)
		{
			try{
				String issuePassword = System.getProperty("issuePassword");
				if(issuePassword == null)
					issuePassword = System.getProperty("jnlp.issuePassword");
	            if(issuePassword != null && issuePassword.trim().length() > 0)
	            {	            
	            	webService.issueCellNode(issuePassword, status);
	            	return;
	            }
	            else{
	            	if(KS.isVault || KS.isWEBStation){
	            		String numberStr;
		            	if(TorleTro.noPrompt){
		            		int temp = NM.sendPromptRequest(NotificationManager.promptType.CELLISSUE,isInvalid);
		            		if(temp==-1){
		                		numberStr = this.uiHandler.getUserInput(UIHandler.GENERIC_ISSUE_NUMBER, true, false);
		                		webService.issueCellNode(new Integer(numberStr), status);
		                	}
		                	else{
		                		numberStr = Integer.toString(temp);
		                		isInvalid = true;
		                		webService.issueCellNode(new Integer(numberStr), status);
		                	}
		            	}
		            	else{
	                		numberStr = this.uiHandler.getUserInput(UIHandler.GENERIC_ISSUE_NUMBER, true, false);
	                		webService.issueCellNode(new Integer(numberStr), status);
		            	}
	            		// A number entered here is kept so issueKey can reuse it once without
	            		// prompting.
	            		lastKnownIssueNumber = numberStr;
	            		return;
	            	}
	            	else if(ALLOWISSUEWITHKEY && !triedAutoIssueWithKey)
		            	{
	            		// Marked before the attempt, so if the server rejects it the next loop
	            		// pass prompts for a number instead.
	            		triedAutoIssueWithKey = true;
	            		if (!KS.getKeyID().equals("K00000000"))
	            		{
	            			webService.issueCellNode(KS.getKeyID(), status);
	            		}
	            		return;	            	
	            	}
	            	else
	            	{
	            		String numberStr;
		            	if(TorleTro.noPrompt){
		            		int temp = NM.sendPromptRequest(NotificationManager.promptType.CELLISSUE,isInvalid);
		            		if(temp==-1){
		                		numberStr = this.uiHandler.getUserInput(UIHandler.GENERIC_ISSUE_NUMBER, true, false);
		                		webService.issueCellNode(new Integer(numberStr), status);
		                	}
		                	else{
		                		numberStr = Integer.toString(temp);
		                		isInvalid = true;
		                		webService.issueCellNode(new Integer(numberStr), status);
		                	}
		            	}
		            	else{
	                		numberStr = this.uiHandler.getUserInput(UIHandler.GENERIC_ISSUE_NUMBER, true, false);
	                		webService.issueCellNode(new Integer(numberStr), status);
		            	}
	            		lastKnownIssueNumber = numberStr;
	            		return;
	            	}
	            }
	            }catch(ServiceException ex){
		        // An unknown number or denied auto-issue clears the issuePassword property and
		        // tries again, checking the abort flag first; any other error is thrown.
		        if((ex.errorCode == ServiceException.ErrorCode.UNKNOWN_ISSUE_NUMBER) || (ex.errorCode == ServiceException.ErrorCode.AUTO_ISSUE_DENIED))
		            {
		        	System.clearProperty("issuePassword");
		        }
		        else
		            {
		                throw ex;
		            }              
		        if(this.flag.abort)
		            {
		              throw new Exception("aborted");
		            }
	        }
	    }
	}
	
	/**
	 * Loops until the server confirms the device status. When the cellnode is missing it is
	 * issued; with ALLOWISSUEWITHKEY the method then returns without confirming, and otherwise it
	 * shows the issued message for two seconds and confirms again unless aborted.
	 */
	public void confirmTorleTroExistence(KeyStatus status) throws Exception
    {
        for(;;)
        {
            try
            {
                this.webService.confirmStatus(status.getRawData());
                return;
            }catch(ServiceException ex)
            {
                if(ex.errorCode == ServiceException.ErrorCode.CELLNODE_DOESNT_EXIST)
                {
                        this.issueCellnode(this.webService, status.getRawData());
                        if(!ALLOWISSUEWITHKEY)
						{
							this.uiHandler.postStatus(AppRenderer.instance.render("message.torletro.issued"));
                            Thread.sleep(2000);
						}
                        if(this.flag.abort || ALLOWISSUEWITHKEY)
		                {
		                    if(ALLOWISSUEWITHKEY)
		                	return;
		                	
		                	throw new Exception("aborted");
		                }
                }
                else
                {        	
                    throw ex;
                }
                
            }
        }
    }
	
    /**
     * Grand masters first have their info read from the key; other keys on a LITE server fail at
     * once with KEY_DOESNT_EXIST. The first attempt sends "-1" as the issue number. Each
     * UNKNOWN_ISSUE_NUMBER gets a new number from the notification server, from
     * lastKnownIssueNumber once, or from the dialog, with the invalid hint set after the first
     * prompt.
     */
    private void issueKey(TorleTroClient webService, byte[] keyStatus, String keySerial) throws Exception
	{
		boolean isInvalid = false;
		String numberStr = "-1";
		
		byte[] GMInfo = null;
		if(KS.isGrandMaster) {
			byte[] GMInfoCommand = this.getGMInfoCommand(webService, keyStatus, keySerial);
			this.uiHandler.postStatus(AppRenderer.instance.render("message.master.inspect"));
			GMInfo = this.keySession.sendKeyConfigGetEvents(GMInfoCommand);
		}
		else if(this.serverProps.productLevel == LITE)
			throw new ServiceException(ServiceException.ErrorCode.KEY_DOESNT_EXIST);
		
        while(true)
        {
		    	try{	    		
					webService.issueKey( numberStr, keyStatus, keySerial, GMInfo);
					return;
	        }catch(ServiceException ex){
		        	if(ex.errorCode == ServiceException.ErrorCode.UNKNOWN_ISSUE_NUMBER){
		        		if(TorleTro.noPrompt){
		                	int temp = NM.sendPromptRequest(NotificationManager.promptType.KEYMISSIONISSUE,isInvalid);
		                	if(temp==-1){
		                		numberStr = this.uiHandler.getUserInput(UIHandler.KEY_ISSUE_NUMBER, isInvalid, (this.serverProps.productLevel == PROFESSIONAL));
		                		isInvalid = true;
		                	}
		                	else{
		                		numberStr = Integer.toString(temp);
		                		isInvalid = true;
		                	}
		                }
		                else if(lastKnownIssueNumber != null){
		                	numberStr = this.lastKnownIssueNumber;
		                	this.lastKnownIssueNumber = null;
		                	isInvalid = false;
		                }
		                else{
		                	numberStr = this.uiHandler.getUserInput(UIHandler.KEY_ISSUE_NUMBER, isInvalid, (this.serverProps.productLevel == PROFESSIONAL));
		                	isInvalid = true;//for additional passes through loop
		                }
		            }else{
	                throw ex;
	            }
        	}
	    if(this.flag.abort)
	    {
	        throw new Exception("aborted");
	    } 
	}
	}
    
	/**
	 * Prompts until the entered PIN, turned into bytes, equals the required bytes; after the first
	 * mismatch prompts show the invalid hint, and a cancelled prompt propagates to processKey.
	 */
	private void processPIN(byte[] requiredPIN) throws Exception
    {
		boolean isInvalid = false;
        while(true)
        {
			String pinStr;
			if(TorleTro.noPrompt){
				int temp = NM.sendPromptRequest(NotificationManager.promptType.PIN,isInvalid);
				if(temp==-1){
					pinStr = this.uiHandler.getUserInput(UIHandler.PIN_NUMBER, isInvalid, false);
				}
				else{
					pinStr = Integer.toString(temp);
				}
			}else{
				pinStr = this.uiHandler.getUserInput(UIHandler.PIN_NUMBER, isInvalid, false);
			}
			
			byte[] pin = Util.stringPinToBytes(pinStr);
                      
            if(Arrays.equals(pin, requiredPIN))
            {
            	return;
            }else
            {
                isInvalid = true;
            }
            if(this.flag.abort)
            {
                throw new Exception("aborted");
            } 
        }
    }

	/**
	 * Returns the first non-null entry; a null entry asks again with the invalid hint, checking
	 * the abort flag in between.
	 */
	private String getNewPIN() throws Exception
	{
		boolean isInvalid = false;
		for(;;)
		{
			// The notification server has no prompt for a new PIN, so the program's own dialog
			// asks for it in either mode.
			String pinStr = this.uiHandler.getUserInput(UIHandler.NEW_PIN_NUMBER, isInvalid, false);
			
			if(pinStr!=null)
				return pinStr;
				isInvalid = true;
			
			if(this.flag.abort)
				throw new Exception("aborted");
		}
	}

	/**
	 * Ends run after its current pass, and raising abort lets flag checks inside that pass stop it
	 * early.
	 */
	public void stopWorking()
    {
        stop = true;
        flag.abort = true;
    }
    
    /**
     * Raises abort only, so the current pass ends while run keeps looping, and the flag is cleared
     * again at the start of the next pass.
     */
    public void signalReset()
    {
    	flag.abort = true;
    }

	/**
	 * Returns the open device's link ID, or null while no device is open, such as during a search.
	 */
	public String getConnectedEncoderID() {
		if(this.fileManager!=null){
			return this.fileManager.getLinkID();
		}
		return null;
	}
	
	public boolean stopping(){
		return this.stop;	
	}
}

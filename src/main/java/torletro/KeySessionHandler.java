/*
 * Runs a session with a key or reader through files held by a FileManager. Each command builds a
 * byte frame, passes it through Util.makeCRC16, writes it with writeConfigFile and sleeps. Replies
 * are then polled from the status file (readStatus) or the event file (getEventFile). connectToKey
 * or connectToRFID must run first, because the accessors read the KeyStatus they store. The
 * FileManager and AbortFlag are static: the constructor sets them, and every instance and the
 * static command methods share them, so a newly built handler replaces them for all.
 */
package torletro;

public class KeySessionHandler {
  /**
   * Static so that the static command methods can reach it. It stays null until a handler is
   * constructed, and each new handler overwrites it.
   */
  private static FileManager fileManager;
  private String keySerial;  //temp in case key in session changes
  /**
   * Latest status returned by connectToKey or connectToRFID. The byte and programmer accessors
   * read it and throw NullPointerException if neither has returned yet.
   */
  private KeyStatus KS;
  /**
   * Shared abort flag, also static. getEventFile sets abort to true itself when the event file
   * reports KFDISCONNECTED.
   */
  private static AbortFlag flag;
  private WorkerThread wt;
  /**
   * Public. It is set to Util.getVidexTime() when a key connects and after each key config or
   * lock-list file is sent.
   */
  public int expectedEventTime;
  /**
   * Static switches that connectToKey checks while it waits with no key present. Either one turns
   * the wait into an EncoderException.
   */
  public static boolean needsWebConfig = false;
  public static boolean KeyStatusModeOn = false;
  /**
   * Last door state seen by doDoorStatus. Because it starts false, a first vault status with the
   * door open counts as a change and a closed one does not.
   */
  private boolean lastDoorOpen = false;
  
  public KeySessionHandler(FileManager fileManager, AbortFlag flag, WorkerThread wt) {
    this.fileManager = fileManager;

    // Starts null so that the first successful connectToKey pins the key ID. Nothing in this class
    // clears it afterwards.
    keySerial = null;
    this.flag = flag;
    expectedEventTime = Integer.MIN_VALUE; //force full event update
    this.wt = wt;
  }
  
  public FileManager getFileManager() {
    return fileManager;
  }

  /**
   * Loops until a status file with a valid checksum arrives while a key is present, then returns
   * it. wt.flag.check() runs on every pass. While SingleKeyCabinet.pauseReadStatus is set, the
   * file is not read and the loop only sleeps 500 ms. Vault statuses go to doDoorStatus before the
   * download status is examined, so door changes are reported even while no key is present.
   */
  public KeyStatus connectToKey() throws Exception {   //throws if key in session changes (status file parse passes excceptions)
    while (true) {
      wt.flag.check();
      if (!SingleKeyCabinet.pauseReadStatus) {
        KS = fileManager.readStatus();
        if (KS.isVault) {
          this.doDoorStatus(KS);
        }
        int status = KS.getDownloadStatus();
        // KFDISCONNECTED is the status isKeyGone waits for. Here it means keep waiting, unless abort,
        // needsWebConfig or KeyStatusModeOn ends the wait with an exception.
        if (status==Status.KFDISCONNECTED) {
          if (flag.abort)
            throw new InterruptedException("aborted");
  				if (needsWebConfig) {
  					throw new EncoderException(EncoderException.ErrorCode.WEB_STATION_CONFIG_NEEDED);
  				}
          if (KeyStatusModeOn) {
            throw new EncoderException(EncoderException.ErrorCode.KEY_STATUS_MODE_ON);
          }
          Thread.sleep(500);
          continue;
        }
        if (!KS.validateFile()) { //retry if checksum on status file does not pass
          if (flag.abort)
            throw new InterruptedException("aborted");
          Thread.sleep(500);
          continue;
        }        
        // The first valid ID is kept. A later connect that reads a different ID throws, so a
        // swapped key ends the session rather than continuing under the old serial.
        String tempID = KS.getKeyID();
        if (keySerial==null) {
          keySerial = tempID;
        } else if (!keySerial.equals(tempID)) {
          throw new Exception("different key in session, aborting.");
        }
        expectedEventTime = Util.getVidexTime();
        return KS;
      } else {
        Thread.sleep(500);
      }
    }    
  }

  /**
   * Passes the link ID and raw status to the worker thread only when doorOpen differs from the
   * last value seen. Repeated reads of an unchanged door therefore send nothing.
   */
  private void doDoorStatus(KeyStatus KS) {
    if (lastDoorOpen != KS.doorOpen) {
      lastDoorOpen = KS.doorOpen;
      wt.setCurrentVariables(fileManager.getLinkID(), KS.getRawData());
    }
  }
  
  /**
   * Returns as soon as a vault status shows a card present. A vault status without a card loops
   * straight back to readStatus with no sleep, stopped only by wt.flag.check(). A non-vault status
   * throws on abort or waits 500 ms.
   */
  public KeyStatus connectToRFID() throws Exception {
  	while (true) {
  		wt.flag.check();
  		KS = fileManager.readStatus(); //read reader status file
  		if (KS.isVault) {
  			if (KS.isRFIDCardPresent) {
  				return KS;
  			} else {
  				continue;
  			}
  		} else {
  			if (flag.abort) {
  				throw new InterruptedException("aborted");
  			}
  			Thread.sleep(500);
  		}
  	}    
  }

  /**
   * These accessors read the KeyStatus stored by the last connect; they do not read the device
   * again.
   */
  public byte[] getStatusBytes() {
    return KS.getRawData();
  }

  public byte[] getKeyConfigBytes() {
    return KS.getKeyConfigBytes();
  }

  public byte[] getFileConfigBytes() {
    return KS.getFileConfigBytes();
  }

  public boolean isProgrammer() {
    return KS.isProgrammer;
  }

  public void deleteKeyConfig() {
    fileManager.deleteKeyConfig();
  }

  public void deleteFirmwareConfig() {
    fileManager.deleteFirmwareConfig();
  }

  /**
   * The parsed status is discarded, and an EncoderException is printed rather than thrown.
   */
  public void readStatusFile() {
    try {
      fileManager.readStatus();
    } catch (EncoderException e) {
      System.out.println(e.toString());
    }
  }
  
  /**
   * Polls every 200 ms until status KFDISCONNECTED or abort, ignoring interrupts, then waits one more
   * second. It never returns false, because abort throws instead.
   */
  public boolean isKeyGone() throws Exception {//a little more aggresive to minimize time
    KeyStatus ks = null;
    int downloadStatus = 0;
    do {
      ks = fileManager.readStatus();
      downloadStatus = ks.getDownloadStatus();
      if (downloadStatus==Status.KFDISCONNECTED) break;
      try {
        Thread.sleep(200);
      } catch (InterruptedException ex) {
      }
    } while (!flag.abort);
    if (!flag.abort) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException ex) {
      }
      return true;
    } else {
      throw new InterruptedException("aborted");
    }
  }

  /**
   * One status read with no waiting or abort check; it returns true only for KFDISCONNECTED.
   */
  public boolean isKeyGoneAskOnce() throws Exception {
    KeyStatus ks = fileManager.readStatus();
    int downloadStatus = ks.getDownloadStatus();
    if (downloadStatus==Status.KFDISCONNECTED) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Polls the event file every 1.5 s until FileManager reports it ready. If offset 0x30 of a reply
   * equals Status.KFDISCONNECTED, the link operation is aborted and the shared abort flag is set,
   * which also trips later abort checks in this class. On disconnect or abort the returned array
   * is not a ready file. The body runs once even if abort was already set.
   */
  public static byte[] getEventFile() throws Exception {
    byte[] response;
    do {
      response = fileManager.readEventFile();
      if (fileManager.isDownloadFileReady(response)) {
        return response;
      }
      if (response[0x30] == Status.KFDISCONNECTED) {
        fileManager.abortLinkOperation();
        flag.abort = true; //force user out
        return response;
      }
      try {
        Thread.sleep(1500);  //1.5 SECONDS!
      } catch (InterruptedException ex) {
      }
    } while (!flag.abort);
    return response;
  }
  /**
   * Waits the same way as getEventFile but tests abort after the sleep. Whatever ends the loop,
   * the last reply goes to FileManager.getEventFileWithConfirmation together with the server's
   * config bytes, and that result is returned.
   */
  public static byte[] getEventFileWithConfirmation(byte[] configBytesFromServer) throws Exception {
    byte[] response;
    do{
      response = fileManager.readEventFile();
      if (fileManager.isDownloadFileReady(response)) {
        break;
      }
      else if (response[0x30] == Status.KFDISCONNECTED) {
        fileManager.abortLinkOperation();
        flag.abort = true; //force user out
        break;
      }
      else{
        try {
          Thread.sleep(1500);  //1.5 SECONDS!
        } catch (InterruptedException ex) {
        }
        if(flag.abort)
          break;
      }         
    } while (true);
    response = fileManager.getEventFileWithConfirmation(response, configBytesFromServer);    
    return response;
  }
  
  /**
   * Fixed 44-byte frame: byte 0 is 51, byte 1 selects the command, byte 5 is 46 and bytes 16-19
   * are 0xff, the layout the next several methods reuse. After the write, the thread sleeps
   * TorleTro.fileTransferWait ms, so any following read comes at least that long after the write.
   */
  public void sendKeyDisable() throws Exception {
    byte[] data = new byte[44];
    data[0] = (byte) 51;
    data[1] = (byte) 0x61;
    data[5] = (byte) 46;
    data[16] = (byte) 0xff;
    data[17] = (byte) 0xff;
    data[18] = (byte) 0xff;
    data[19] = (byte) 0xff;
    byte[] dataCrc16 = Util.makeCRC16(data, data.length);
    fileManager.writeConfigFile(dataCrc16);
    Thread.sleep(TorleTro.fileTransferWait);
  }

  /**
   * Same frame as sendKeyDisable with a different byte 1. Being static, it relies on the shared
   * fileManager having been set.
   */
  public static void sendKeyReady() throws Exception {
    byte[] data = new byte[44];
    data[0] = (byte) 51;
    data[1] = (byte) 0x60;
    data[5] = (byte) 46;
    data[16] = (byte) 0xff;
    data[17] = (byte) 0xff;
    data[18] = (byte) 0xff;
    data[19] = (byte) 0xff;
    byte[] dataCrc16 = Util.makeCRC16(data, data.length);
    fileManager.writeConfigFile(dataCrc16);
    Thread.sleep(TorleTro.fileTransferWait);
  }

  /**
   * Adds bytes 2, 3 and 12 to the common 44-byte header; no reply is read here.
   */
  public static void sendRefreshStatus() throws Exception {
    byte[] data = new byte[44];
    data[0] = (byte) 51;
    data[1] = (byte) 0x01;
    data[2] = (byte) 0x05;
    data[3] = (byte) 0x01;
    data[5] = (byte) 46;
    data[12] = (byte) 0x01;
    data[13] = (byte) 0;
    data[14] = (byte) 0;
    data[15] = (byte) 0;
    data[16] = (byte) 0xff;
    data[17] = (byte) 0xff;
    data[18] = (byte) 0xff;
    data[19] = (byte) 0xff;
    byte[] dataCrc16 = Util.makeCRC16(data, data.length);
    fileManager.writeConfigFile(dataCrc16);
    Thread.sleep(TorleTro.fileTransferWait);
  }

  /**
   * Sends the same request bytes as getFreshStatusFile but reads the event file. The byte is
   * sign-extended, so values above 0x7F come back negative.
   */
  public static int readBatteryByte() throws Exception {
    byte[] data = new byte[52];
    data[0] = (byte) 51;
    data[1] = (byte) 0x40;
    data[5] = (byte) 54; //len
    data[16] = (byte) 0xff;
    data[17] = (byte) 0xff;
    data[18] = (byte) 0xff;
    data[19] = (byte) 0xff; //eventid

    data[44] = (byte) 5;
    data[45] = (byte) 1;
    data[46] = 0;
    data[47] = 0;
    //time
    data[48] = (byte) 1;
    data[49] = (byte) 1; //fat table
    data[50] = (byte) 0;
    data[51] = (byte)0x22; //data file

    byte[] dataCrc16 = Util.makeCRC16(data, data.length);
    fileManager.writeConfigFile(dataCrc16);
    Thread.sleep(TorleTro.fileTransferWait);
    // The byte at 0x55 is taken from whatever getEventFile returns, including a not-ready reply
    // after a disconnect or abort.
    byte[] bytes = getEventFile();
    return bytes[0x55];
  }

  /**
   * 52-byte frame: the 44-byte header with bytes 2 and 3 zero, followed by an 8-byte tail at 44-51
   * whose last two bytes stay zero. It only writes; no reply is read.
   */
  public void resetKey() throws Exception {
    byte[] data = new byte[52];
    data[0] = (byte) 51;
    data[1] = (byte) 0x40;
    data[2] = (byte) 0;
    data[3] = (byte) 0;
    data[5] = (byte) 52; //len
    data[16] = (byte) 0xff;
    data[17] = (byte) 0xff;
    data[18] = (byte) 0xff;
    data[19] = (byte) 0xff; //eventid

    data[44] = (byte) 4;
    data[45] = (byte) 2;
    data[46] = 0;
    data[47] = 24;
    //time    
    data[48] = (byte) 0;
    data[49] = (byte) 0; //fat table    

    byte[] dataCrc16 = Util.makeCRC16(data, data.length);
    fileManager.writeConfigFile(dataCrc16);
    Thread.sleep(TorleTro.fileTransferWait);
  }

  /**
   * Sends the same 52-byte request as readBatteryByte but parses the status file afterwards
   * instead of the event file. It returns a new KeyStatus and leaves the KS field untouched.
   */
  public static KeyStatus getFreshStatusFile() throws Exception {
    byte[] data = new byte[52];
    data[0] = (byte) 51;
    data[1] = (byte) 0x40;
    data[5] = (byte) 54; //len
    data[16] = (byte) 0xff;
    data[17] = (byte) 0xff;
    data[18] = (byte) 0xff;
    data[19] = (byte) 0xff; //eventid

    data[44] = (byte) 5;
    data[45] = (byte) 1;
    data[46] = 0;
    data[47] = 0;
    //time
    data[48] = (byte) 1;
    data[49] = (byte) 1; //fat table
    data[50] = (byte) 0;
    data[51] = (byte)0x22; //data file

    byte[] dataCrc16 = Util.makeCRC16(data, data.length);
    fileManager.writeConfigFile(dataCrc16);
    Thread.sleep(TorleTro.fileTransferWait);
    return fileManager.readStatus();
  }

  /**
   * Bytes 30-37 carry a sub-command after the 0x63 header. sendFreeUpLEDs sends the same header
   * with those eight bytes zero.
   */
  public static void sendChargeComplete() throws Exception {
    byte[] data = new byte[44];
    data[0] = (byte) 51;
    data[1] = (byte) 0x63;
    data[5] = (byte) 46;
    data[16] = (byte) 0xff;
    data[17] = (byte) 0xff;
    data[18] = (byte) 0xff;
    data[19] = (byte) 0xff;
    data[30] = 0x0d;			// batt voltage command
    data[31] = 0;
    data[32] = 8;
    data[33] = 0;
    data[34] = (byte)0xff;
    data[35] = (byte)0xff;
    data[36] = 1;				// cmd
    data[37] = 0;				// voltage-increase channel
    byte[] dataCrc16 = Util.makeCRC16(data, data.length);
    fileManager.writeConfigFile(dataCrc16);
    Thread.sleep(TorleTro.fileTransferWait);
  }
  
  public static void sendFreeUpLEDs() throws Exception {
    byte[] data = new byte[44];
    data[0] = (byte) 51;
    data[1] = (byte) 0x63;
    data[5] = (byte) 46;
    data[16] = (byte) 0xff;
    data[17] = (byte) 0xff;
    data[18] = (byte) 0xff;
    data[19] = (byte) 0xff;
    // These explicit zeros equal a new array's defaults; they only spell out the cleared fields.
    data[30] = 0;
    data[31] = 0;
    data[32] = 0;
    data[33] = 0;
    data[34] = 0;
    data[35] = 0;
    data[36] = 0;
    data[37] = 0;
    byte[] dataCrc16 = Util.makeCRC16(data, data.length);
    fileManager.writeConfigFile(dataCrc16);
    Thread.sleep(TorleTro.fileTransferWait);
  }

  /**
   * Frames with byte 1 set to 0x7f put the command code in byte 12 and leave bytes 16-19 zero,
   * unlike the 0xff-filled header above. This method and getCabinetDoorStatus only write; their
   * replies are not read here.
   */
  public void getRFID_ID() throws Exception {
    byte[] data = new byte[44];
    data[0] = (byte) 51;
    data[1] = (byte) 0x7f;
    data[5] = (byte) 46;
    
    data[12] = 0x69; //command
    byte[] dataCrc16 = Util.makeCRC16(data,data.length);
    fileManager.writeConfigFile(dataCrc16);
    Thread.sleep(TorleTro.fileTransferWait);
  }

  public void getCabinetDoorStatus() throws Exception {
    byte[] data = new byte[44];
    data[0] = (byte) 51;
    data[1] = (byte) 0x7f;
    data[5] = (byte) 46;
    
    data[12] = 0x6a; //command
    byte[] dataCrc16 = Util.makeCRC16(data,data.length);
    fileManager.writeConfigFile(dataCrc16);
    Thread.sleep(TorleTro.fileTransferWait);
  }
  
  public void makeMusic() throws Exception {
    // 66 bytes: the 44-byte header plus a 22-byte payload at offsets 44-65, laid out in the
    // commented groups.
    byte[] data = new byte[44+22];
    data[0] = (byte) 51;
    data[1] = (byte) 0x7f;
    data[5] = (byte) 62;
    
    data[12] = 0x6b; //command play music
    data[13] = 3; //speaker
    
    data[44] = 0x01;
    data[45] = 0x00;
    data[46] = 9; //time
    data[47] = 0;

    data[48] = 2; //silence
    data[49] = 2;
    data[50] = 9;
    data[51] = 2;
    data[52] = 0; //0 volume
    data[53] = 18;

    data[54] = 9;
    data[55] = 2;
    data[56] = 2;  //silence
    data[57] = 2;  //repeat last setting
    data[58] = 0; //0 volume
    data[59] = 18;

    data[60] = 9;
    data[61] = 2;
    data[62] = 2;  //silence
    data[63] = 2;  //repeat last setting
    data[64] = 9;
    data[65] = 2;
    
    byte[] dataCrc16 = Util.makeCRC16(data,data.length);
    fileManager.writeConfigFile(dataCrc16);
    Thread.sleep(TorleTro.fileTransferWait);
  }
  
  /**
   * getWSNetworkSettings puts 0x73 in byte 1, while this method sends it as the byte-12 command of
   * a 0x7f frame. Both then block in getEventFile for the reply.
   */
  public byte[] getNetworkSettings() throws Exception {
    byte[] data = new byte[44];
    data[0] = (byte) 51;
    data[1] = (byte) 0x7f;
    data[5] = (byte) 46;
    
    data[12] = 0x73; //command get network settings
    byte[] dataCrc16 = Util.makeCRC16(data,data.length);
    fileManager.writeConfigFile(dataCrc16);
    Thread.sleep(TorleTro.fileTransferWait);
    return getEventFile();
  }

  public byte[] getWSNetworkSettings() throws Exception {
    byte[] data = new byte[44];
    data[0] = (byte) 51;
    data[1] = (byte) 0x73;
    data[5] = (byte) 46;
    
    byte[] dataCrc16 = Util.makeCRC16(data,data.length);
    fileManager.writeConfigFile(dataCrc16);
    Thread.sleep(TorleTro.fileTransferWait);
    return getEventFile();
  }
	
	/**
	 * Shares the byte-12 command with getRestartKeyHandling and differs from it only in byte 13
	 * and in setting byte 30.
	 */
	public void sendDemoModeOnCommand() throws Exception {
    byte[] data = new byte[44];
    data[0] = (byte) 51;
    data[1] = (byte) 0x7f;
    data[5] = (byte) 46;
    
    data[12] = 0x6b; //command
    data[13] = 0x21;
		data[30] = 2;

    byte[] dataCrc16 = Util.makeCRC16(data,data.length);
    fileManager.writeConfigFile(dataCrc16);
    Thread.sleep(TorleTro.fileTransferWait);

	}

  public void getRestartKeyHandling() throws Exception {
    byte[] data = new byte[44];
    data[0] = (byte) 51;
    data[1] = (byte) 0x7f;
    data[5] = (byte) 46;
    
    data[12] = 0x6b; //command
    data[13] = 0x0d;
    byte[] dataCrc16 = Util.makeCRC16(data,data.length);
    fileManager.writeConfigFile(dataCrc16);
    Thread.sleep(TorleTro.fileTransferWait);
  }
  
  // return event file from getLinkConfig command
  public byte[] sendLocklistCommand(byte[] configBytes) throws Exception {
    // The sleep scales with the lock count from the last connect. Under 440 locks it is 4000 ms;
    // otherwise it is one second per whole 110 locks, so 880 locks give 8000 ms. The count is
    // capped at 4000, so the longest wait is 36000 ms.
    int sleepTime;
    int numberOfLocks = Math.min(KS.getNumLocks(), 4000);
    if(numberOfLocks < 440)
      sleepTime = 4000;
    else
      sleepTime = (numberOfLocks / 110) * 1000;
    fileManager.writeConfigFile(configBytes);
    Thread.sleep(sleepTime);
    expectedEventTime = Util.getVidexTime();
    return getEventFile();
  }

  // return event file from getLinkEvents command
  public byte[] sendEventRequestCommand(byte[] configBytes) throws Exception {
    // Fixed 4 s wait before polling, whatever the config size.
    fileManager.writeConfigFile(configBytes);
    Thread.sleep(4000);
    return getEventFile();
  }

  // return event file from a key config command that prompts for a report.
  // skip confirmation of ability to open
  public byte[] sendKeyConfigGetEvents(byte[] configBytes) throws Exception {
    // Under 4000 bytes the standard fileTransferWait is used. From 4000 bytes up, the wait is 3 s
    // plus 0.64 ms per byte, so 4000 bytes give about 5.56 s and 10000 bytes about 9.4 s. Both
    // sendKeyConfigGetEvents overloads and sendKeyConfigOnly share this rule.
    int sleepTime;
    if (configBytes.length < 4000) {    
      sleepTime = TorleTro.fileTransferWait;
    } else {
      sleepTime = (int) ( (0.00064 * configBytes.length + 3) * 1000);
      //est. add 3 seconds, plus .64 mS per byte.
    }
    fileManager.writeConfigFile(configBytes);
    Thread.sleep(sleepTime);
    expectedEventTime = Util.getVidexTime();
    return getEventFile();
  }

  // return event file from a key config command that prompts for a report.
  // confirm each lock event by matching the configBytesFromServer
  public byte[] sendKeyConfigGetEvents(byte[] configBytes, byte[] configBytesFromServer) throws Exception {
    // Same timing as the other overload, but the reply goes through getEventFileWithConfirmation
    // so it is checked against configBytesFromServer.
    int sleepTime;
    if (configBytes.length < 4000) {
      sleepTime = TorleTro.fileTransferWait;
    } else {
      sleepTime = (int) ( (0.00064 * configBytes.length + 3) * 1000);
      //est. add 3 seconds, plus .64 mS per byte.
    }
    fileManager.writeConfigFile(configBytes);
    Thread.sleep(sleepTime);
    expectedEventTime = Util.getVidexTime();
    return getEventFileWithConfirmation(configBytesFromServer);
  }
  
  // does not expect an event file
  public void sendKeyConfigOnly(byte[] configBytes) throws Exception {
    int sleepTime;
    if (configBytes.length < 4000) {
      sleepTime = TorleTro.fileTransferWait;
    } else {
      sleepTime = (int) ( (0.00064 * configBytes.length + 3) * 1000);
      //est. add 3 seconds, plus .64 mS per byte.
    }
    fileManager.writeConfigFile(configBytes);
    Thread.sleep(sleepTime);
    // expectedEventTime still advances even though no event file is read.
    expectedEventTime = Util.getVidexTime();
  }
}

package torletro;

import java.util.GregorianCalendar;
import java.util.Random;
import java.util.TimeZone;

// Holds information about a key from the key status query
public class KeyStatus
{
 /**
  * Holds the whole status, 89 bytes for a key or 120 for a cabinet. Every other field is derived
  * from it once, in the constructor.
  */
 private byte[] rawData;  //whole thing
 private short PID, HWV, SWV;                   //Product ID, Hardware Version, Software Version
 private byte[] keyIDBytes;
 private String keyID;                          // the small ID that is shown as K00000000
 public byte[] RFIDFirmwareBytes;
 public String RFIDFirmware;
 public boolean isRFIDCardPresent;
 public int      RFIDCardType;
 public int      timeSinceCardLastRead;
 private int     USBFirmwareVer;
 private int     WEBFirmwareVer;
 private int     RFIDFirmwareVer;
 private String   linkID;
 private int     keyTime;                       //the time the key was set to
 private short   Offset;                        //-1 if an index is used instead
 private short   Index;
 private short   keyType;                       //packet 2 byte 8
 private byte[] fileConfigBytes;                //packet 2 bytes 9-12, reversed
 private long    currentKeySettingID;           //Setting ID from fileConfigBytes
 private int     numEvents;                     //number of events - packet 2 bytes 21-22
 private int     eventAddr;                     //start address of first event - packet 2 bytes 23-24
 private short   downloadStatus;
 private int     realNumEvents;
 private String voltage;                       //battery voltage
 private String millivolts;
 private int charged;
 private byte[] keyConfig;
 private int numLocks;                         //number of locks
 private long downloadFileID;                  //ID of file being downloaded
 private int fileStartAddr;                    //start address of file being downloaded
 private int fileBytesRemaining;               //file bytes remaining
 private short numberOfFiles;                  //number of external files downloaded
 private short numberOfDownloads;              //number of downloads
 private short currentFileIndex;               //current file index
 private short currentFileOPMode;              //current file operation mode
 private int fileCRC;                          //file CRC

 public boolean isGrandMaster;                 //if it's a grandMaster
 public boolean isProgrammer;
 public boolean isConfigureKey;
 public boolean isEncoder;
 public boolean isStation;
 public boolean isUSBStation;
 public boolean isWEBStation;
 public boolean fromAuthorizer;
 public boolean isStealthKey;
 public boolean isInvalidGMKey;
 public boolean isRolloverSet;
 public boolean isLowBattery;
 public boolean isBluetoothKey;
 public boolean isVault;
 public boolean isCardReader;
 public boolean isHighSecurityBitSet;
 public boolean isUSBKey;

   public byte[] RFCardIDBytes;
   public byte RFIDStatusByte;
   public String RFCardID;
   public String rawRFIDField;
   public byte[]   doorStatusBytes;
   public boolean  doorOpen;
   public int timeSinceDoorStatusChange;
   public byte[]   theSevenBytes;                   //the system status bytes
   public String   theSevenByteString;
   public boolean bitKeyConnected              ;
   public boolean bitRFIDReader                ;
   public boolean bitNetwork                   ;
   public boolean bitHubReady                  ;
   public boolean bitKeyReady                  ;
   public boolean bitKeyCharging               ;
   public boolean bitChargeDone                ;
   public boolean bitDisableKey                ;
   public boolean bitHostFirmware              ;
   public boolean bitConfigError               ;
   public boolean bitHostParameter             ;
   public boolean bitDLoadReady                ;
   public boolean bitResultReady               ;
   public boolean bitGotRFID                   ;  // device went from no card present to a card present
   public boolean bitDoorOpen                  ;
   public boolean bitEnableSolenoid            ;
   public boolean bitUSBReady                  ;
   public boolean bitEnableCharge              ;
   public boolean bitStopCharge                ;
   public boolean bitCtrlBeep                  ;
   public boolean bitHDDisableKey              ;
   public boolean bitSystemReset               ;
   public boolean bitDisableBeep               ;
   public boolean bitDemoMode                  ;
   public boolean bitSecurityMode              ;

 /**
  * Parses at once and keeps the passed array itself, not a copy, and getRawData returns that same
  * array. An array shorter than 89 bytes throws ArrayIndexOutOfBoundsException here, before
  * validateFile can reject it.
  */
 public KeyStatus(byte[] status)
 {
  rawData = status;
  processStatus();
 }

 /**
  * Returns the raw signed byte; HWV holds the same byte after Util.ByteToShort.
  */
 public byte getHardwareByte()
 {
  return rawData[2];
 }

 public String getLinkID()
 {
  return linkID;
 }

 public int getUSBLinkFirmwareVer()
 {
  return USBFirmwareVer;
 }

 public int getWEBLinkFirmwareVer()
 {
  return WEBFirmwareVer;
 }

 public int getRFIDFirmwareVer()
 {
  return RFIDFirmwareVer;
 }

 public short getDownloadStatus()
 {
  return downloadStatus;
 }

 public String getKeyID()
 {
  return keyID;
 }

 public byte[] getRawData()
 {
  return rawData;
 }

 public byte[] getKeyConfigBytes()
 {
 return keyConfig;
 }

 public byte[] getFileConfigBytes()
 {
  return fileConfigBytes;
 }

public int getRealNumEvents()
{
 return realNumEvents;
}

public int getNumEvents()
{
 return numEvents;
}

public int getNumLocks()
{
 return numLocks;
}

public long getCurrentKeySetting()
{
 return currentKeySettingID;
}

public short getSWV()
{
 return SWV;
}

public short getHWV()
{
 return HWV;
}

public short getPID()
{
 return PID;
}

public String getVoltage()
{
 return voltage;
}

public String getMillivolts()
{
 return millivolts;
}

public int chargeStatus()
{
 return charged;
}

public byte[] getKeyIDBytes()
{
  return keyIDBytes;
}

  /**
   * Splits rawData into slices at 0-23, 24-48, 49-74 and 75-88. A vault or card reader status is
   * also read up to index 117.
   */
  private void processStatus()
 {
  byte[] packet1 = new byte[24]; //status identification header packet: key ID, mfg ID, etc.
  byte[] packet2 = new byte[25]; //key setting status packet: time, date, etc.
  byte[] packet3 = new byte[26]; //key config data packet: number of locks...
  byte[] packet4 = new byte[14]; //file status packet: file information

  for (int k = 0; k< 24; k++) { packet1[k] = rawData[k];}  //assign packets
  for (int k = 24; k< 49; k++){ packet2[k-24] = rawData[k];}
  for (int k = 49; k< 75; k++){ packet3[k-49] = rawData[k];}
  for (int k = 75; k< 89; k++){ packet4[k-75] = rawData[k];}

  // Order matters. Packet three reads keyIDBytes and PID from packet one and numEvents from packet
  // two, and its charge check uses isStealthKey and isBluetoothKey. determineGrandMaster reads
  // keyConfig, which packet three sets.
  processPacketOne(packet1);
  processPacketTwo(packet2);
  processPacketThree(packet3);
  processPacketFour(packet4);

  determineGrandMaster();  //determine if it's a GM or not
 }


public boolean validateFile()
{
 boolean isValidFile = true;
 if(rawData.length != 89 && rawData.length != 120)
  {
   isValidFile = false;
  }
 else if(keyID.equals("K00000000"))
  {
   isValidFile = false;
  }
 //check if packets are equal
 else if(rawData[0] ==  0x71) //packet 1 has header 0x71
 {
  // Byte 49 is keyConfig[0], the first byte of the third slice, and it must repeat the product ID
  // in byte 0. For a 0x71 header this branch decides the result, so the CRC checks below run only
  // for other headers.
  if(rawData[49] != rawData[0]) //compare packet 1 with packet 2
  {
   isValidFile = false;
  }
 }
 else if(rawData[0] !=  0x71 && (rawData[49] != rawData[0] || (rawData[50] & 0x7F) != (rawData[1]&0x7F)) ) //compare packet 1 with packet 2
 {
   // Other headers also need the low seven bits of bytes 1 and 50 to match. Bit 7 of byte 1 is a
   // flag and is ignored.
   isValidFile = false;
 }
 else if( !Util.checkIrDaCRC16(rawData, rawData.length) ) //if crc is bad
 {
  isValidFile = false;
 }
 //do crc check on keyid in byte 8
 else if (keyIDBytes[7] != Util.CRC8(keyIDBytes, keyIDBytes.length-1))
 {
  // The eighth key ID byte must equal the CRC8 of the first seven.
  isValidFile = false;
 }

 return isValidFile;
}

 /**
  * Accepts 120-byte cabinet statuses only. Both byte pairs 0/49 and 1/50 (low seven bits) must
  * match, then CRC16 and CRC8 apply for every header.
  */
 public boolean validateCabinetFile()
{
 boolean isValidFile = true;
 if(rawData.length != 120)
 {
   isValidFile = false;
 }
 else if(keyID.equals("K00000000"))
 {
   isValidFile = false;
 }
 //check if packets are equal
 else if(rawData[49] == rawData[0] && (rawData[50] & 0x7F) == (rawData[1]&0x7F) ) //compare packet 1 with packet 2
 {
  if( !Util.checkIrDaCRC16(rawData, rawData.length) ) //if crc is bad
  {
   isValidFile = false;
  }
  //do crc check on keyid in byte 8
  else if (keyIDBytes[7] != Util.CRC8(keyIDBytes, keyIDBytes.length-1))
  {
   isValidFile = false;
  }
 }
 else
 {
   isValidFile = false;
 }

 return isValidFile;
}

 private void processPacketOne(byte[] packet1)
 {
  isEncoder = false;
  isUSBStation = false;
  isWEBStation = false;
  isVault = false;
  keyIDBytes = new byte[8];                     //set keyIDBytes, required for validation
   for (int k = 0; k< 8; k++) { keyIDBytes[k] = packet1[k];}
  PID = Util.ByteToShort(packet1[0]);
  // Bit 7 of byte 1 is a flag, not part of the version. With PID 0x6A it marks an invalid
  // GrandMaster; otherwise it marks a programmer.
  SWV = Util.ByteToShort((byte) (packet1[1] & 0x7F));
  HWV = Util.ByteToShort(packet1[2]);
  // 0x6C is 108 and 0x71 is 113; calculateVoltage tests the same PIDs in decimal.
  if (PID == 0x6c)
   isStealthKey = true;
  else
   isStealthKey = false;
  if (PID == 0x6a && ((packet1[1] & 0x80) > 0) )
   isInvalidGMKey = true;
  else
   isInvalidGMKey = false;
  if (PID == 110)
    isBluetoothKey = true;
  else
    isBluetoothKey = false;
  if (PID == 0x71)
   isUSBKey = true;
  else
    isUSBKey = false;
  byte[] keyIDPart = new byte[4];
  keyIDPart[0] = packet1[3];
  keyIDPart[1] = packet1[4];
  keyIDPart[2] = packet1[5];
  keyIDPart[3] = packet1[6];
  keyID = Util.makeStringID("K", keyIDPart);
  byte [] hexAsciiBytes = new byte[16];
  for (int k = 8; k < 24; k++)
  {
    hexAsciiBytes[k-8] = packet1[k];
  }
  byte[] tempBinaryBytes = new byte[8];
  for (int k = 8; k < 16; k++)
  {
    tempBinaryBytes[k-8] = packet1[k];
  }
  byte[] binaryBytes;

  isCardReader = tempBinaryBytes[0] == (byte) 0x63;
  
  isVault = checkForSingleKeyLocker(tempBinaryBytes);
  // Vault and card reader bytes 8-15 are already binary. Other statuses carry 16 hex ASCII
  // characters, which are decoded to binary.
  if(isVault || isCardReader)
    binaryBytes = tempBinaryBytes;
  else
    binaryBytes = Util.hexAsciiToBinary(hexAsciiBytes);//convert byte[] from hex ascii to binary

  // binaryBytes is read at indices 0 to 6.
  USBFirmwareVer = binaryBytes[1];    //assign USBFirmwareVer
  byte[] encoderIDBytes = new byte[4];
  for (int k = 3; k < 7; k++)
  {  encoderIDBytes[k-3] = binaryBytes[k];  } //assign encoderIDBytes

  //build the link ID for a USB key
  if (isUSBKey)
  {
    // Zero means the ID was never generated. The new random value is persisted, so later runs
    // build the same link ID.
    if(TorleTro.usbKeyCommId == 0)
    {
      //if usbKeyCommId is zero , generate it , and write it to prefs
      Random rnd = new Random();
      TorleTro.usbKeyCommId = rnd.nextLong();
      TorleTro.writePrefs();
    }
    //generate linkId
    String userHome = System.getProperty("user.home");
    String userName = System.getProperty("user.name");
    String userInfo = userHome + userName;
    // The link ID is this random value plus the hash of home directory and user name, so it
    // differs per account. The long addition wraps on overflow.
    long temp = userInfo.hashCode();
    temp += TorleTro.usbKeyCommId;
    String linkIDString = Util.bytesToHexString(Util.longToEightBEBytes(temp));
    linkID = "Z";
    linkID += linkIDString;
  }


  // These prefixes overwrite the USB key link ID built above. A vault also starts with 'W' but
  // only gets WEBFirmwareVer, not isWEBStation. A card reader's first byte 0x63 is 'c'.
  if (binaryBytes[0] == 'V') { linkID = Util.makeStringID("V", encoderIDBytes); isEncoder = true; } //Encoder
  else if (binaryBytes[0] == 'c') { linkID = Util.makeStringID("c", encoderIDBytes);  } //Vault
  else if (binaryBytes[0] == 'v') { linkID = Util.makeStringID("v", encoderIDBytes); isUSBStation = true; } //usb station
  else if (binaryBytes[0] == 'W') { linkID = Util.makeStringID("W", encoderIDBytes); WEBFirmwareVer = binaryBytes[2]; if(!isVault){isWEBStation = true;} } //web station
  // isStation is never cleared here; it relies on the false default of a new object.
  if(isUSBStation || isWEBStation){isStation = true;}

  if(isVault || isCardReader)//dealing with a vault
  {
    RFIDFirmwareBytes = new byte[4];
    for(int k = 16; k < 20; k++){RFIDFirmwareBytes[k-16] = packet1[k];}

    // Hex digits are not zero-padded, so bytes 01 0A 03 give "c1a3". Byte 0 of the slice is not
    // used.
    RFIDFirmware = "c" + Integer.toHexString(RFIDFirmwareBytes[1] & 0xFF)
                + Integer.toHexString(RFIDFirmwareBytes[2] & 0xFF)
                + Integer.toHexString(RFIDFirmwareBytes[3] & 0xFF);

    RFIDFirmwareVer = RFIDFirmwareBytes[1];
    // read 7 system status bytes beginning at index 87
    theSevenBytes = new byte[7];
    // Bytes 87-93 overlap the end of packet four (87-88). These reads and those up to index 117
    // need a 120-byte status.
    for (int k = 0; k < 7; k++)
    {
     theSevenBytes[k] = rawData[k+87];
    }

 //create a string representation...
 StringBuilder sbb = new StringBuilder();
 String tempSevenByte;
 for (int k = 0; k < 7; k++)
 {
   tempSevenByte = Integer.toHexString(theSevenBytes[k] & 0xFF).toUpperCase();
   if (tempSevenByte.length() == 1)
   {
     tempSevenByte = "0" + tempSevenByte;
   }
   sbb.append(tempSevenByte);
   if (k < 6)
   {
     sbb.append(" ");
   }
 }
 theSevenByteString = sbb.toString();

//////// Key Status Data -- Bit-level ///////////
  bitKeyConnected      	= (theSevenBytes[0] & 1) > 0;
  bitRFIDReader        	= (theSevenBytes[0] & 2) > 0;
  bitNetwork           	= (theSevenBytes[0] & 4) > 0;
  bitHubReady          	= (theSevenBytes[0] & 8) > 0;
  bitKeyReady          	= (theSevenBytes[0] & 16) > 0;
  bitKeyCharging       	= (theSevenBytes[0] & 32) > 0;
  bitChargeDone        	= (theSevenBytes[0] & 64) > 0;
  bitDisableKey        	= (theSevenBytes[0] & 128) > 0;
  bitHostFirmware      	= (theSevenBytes[1] & 1) > 0;
  bitConfigError       	= (theSevenBytes[1] & 2) > 0;
  bitHostParameter     	= (theSevenBytes[1] & 4) > 0;
  bitDLoadReady        	= (theSevenBytes[1] & 8) > 0;
  bitResultReady       	= (theSevenBytes[1] & 16) > 0;
  bitGotRFID           	= (theSevenBytes[1] & 32) > 0;
  bitDoorOpen          	= (theSevenBytes[1] & 64) > 0;
  bitEnableSolenoid    	= (theSevenBytes[1] & 128) > 0;
  bitUSBReady          	= (theSevenBytes[2] & 1) > 0;
  bitEnableCharge      	= (theSevenBytes[2] & 2) > 0;
  bitStopCharge        	= (theSevenBytes[2] & 4) > 0;
  bitCtrlBeep          	= (theSevenBytes[2] & 8) > 0;
  bitHDDisableKey      	= (theSevenBytes[2] & 16) > 0;
  bitSystemReset       	= (theSevenBytes[2] & 32) > 0;
  bitDisableBeep       	= (theSevenBytes[4] & 1) > 0;
  bitDemoMode          	= (theSevenBytes[4] & 2) > 0;
  bitSecurityMode      	= (theSevenBytes[4] & 4) > 0;

 // parse the door status string.
 doorStatusBytes = new byte[4];
 for (int k = 0; k < 4; k++)
   {
    doorStatusBytes[k] = rawData[k+94];
   }

 // Only exactly 1 means open; any other value reads as closed.
 if (doorStatusBytes[0] == 1)
  {
   doorOpen = true;
  }
 else
  {
   doorOpen = false;
  }

 // Bytes 2-3 count eighths of a second, so 80 becomes 10 seconds.
 int temp = Util.LEBytesToInt(doorStatusBytes[2],doorStatusBytes[3]);
 timeSinceDoorStatusChange = temp/8;

 RFCardIDBytes = new byte[20];

 for(int k = 0; k < 20; k++)
  {RFCardIDBytes[k] = rawData[k+98];}

 // A zero card type means no card. The return below then leaves RFIDCardType, RFCardID,
 // rawRFIDField and timeSinceCardLastRead at 0 or null.
 if (RFCardIDBytes[0] == 0)
  isRFIDCardPresent = false;
 else
  isRFIDCardPresent = true;

 if (! isRFIDCardPresent)
    return;

 //continue to build the info otherwise ...

 RFIDCardType = RFCardIDBytes[0];

 RFIDStatusByte = RFCardIDBytes[1];

 temp = Util.LEBytesToInt(RFCardIDBytes[2],RFCardIDBytes[3]);
 timeSinceCardLastRead = temp/8;

 StringBuilder sb = new StringBuilder();
 int numBytes;
 String tempByte;
 int blockCount;

 // RFIDCardType comes from a signed byte, so types 0x80 and above are negative and fall to
 // default.
 switch(RFIDCardType)
 {
  case(0x02):	// Proximity Cards - FeliCa
   for (int k = 0; k < 4; k++)
   {
    tempByte = Integer.toHexString(RFCardIDBytes[5+k] & 0xFF).toUpperCase();
   if (tempByte.length() == 1)
      {
       tempByte = "0" + tempByte;
      }
   sb.append(tempByte);
   }
   break;
  case(0x03):	//TIRIS Gen 2 Cards
   for (int k = 0; k < 6; k++)
   {
    tempByte = Integer.toHexString(RFCardIDBytes[6+k] & 0xFF).toUpperCase();
   if (tempByte.length() == 1)
      {
       tempByte = "0" + tempByte;
      }
   sb.append(tempByte);
   }
   break;
  case (0x01):   //DID Paxton Cards
   // The top two bits of RFCardIDBytes[4] give 0 to 3 blocks of 3 bytes beyond the first 4, so
   // the ID has 4, 7, 10 or 13 bytes. The widest read ends at index 18.
   blockCount = (RFCardIDBytes[4] & 0xFF) / 64;
   numBytes = 4 + (blockCount * 3);
   for (int k = 0; k < numBytes; k++)
   {
    tempByte = Integer.toHexString(RFCardIDBytes[6+k] & 0xFF).toUpperCase();
   if (tempByte.length() == 1)
      {
       tempByte = "0" + tempByte;
   }
      sb.append(tempByte);
   }
   break;
  default:
   //print everything from byte 4 to byte 19
   for (int k = 4; k < 20; k++)
   {
    tempByte = Integer.toHexString(RFCardIDBytes[k] & 0xFF).toUpperCase();
   if (tempByte.length() == 1)
      {
       tempByte = "0" + tempByte;
   }
      sb.append(tempByte);
   }
 }
 RFCardID = sb.toString();

 StringBuilder ssb = new StringBuilder();

  // Leaving out the timer bytes keeps the string the same across repeated reads of one card: 18
  // bytes, 36 hex characters.
  for(int k = 0; k < 20; k++)	//skip the timer bytes 2 and 3
  {
   if (!(k == 2 || k == 3))
   {
    tempByte = Integer.toHexString(RFCardIDBytes[k] & 0xFF).toUpperCase();
    if (tempByte.length() == 1)
    {
     tempByte = "0" + tempByte;
    }
    ssb.append(tempByte);
   }
  }
  rawRFIDField = ssb.toString();
 }
 }

 /**
  * Bytes 0-4 are seconds times four, minutes, hours, day and month; byte 6 counts years after
  * 1996. Byte 5 is not read.
  */
 private void processPacketTwo(byte[] packet2)
 {
  //build date/time
  short secs = (short) (Util.ByteToShort(packet2[0]) / 4);
  short mins = Util.ByteToShort(packet2[1]);
  short hours = Util.ByteToShort(packet2[2]);
  short day = Util.ByteToShort(packet2[3]);
  short month = Util.ByteToShort(packet2[4]);
  short year = (short) ( Util.ByteToShort(packet2[6]) + 1996 );

  //build calendar, and get the seconds
  GregorianCalendar KeyCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
  // Calendar months are zero-based. Fields are set in GMT, so keyTime is UTC.
  KeyCalendar.set(year, month-1, day, hours, mins, secs);       // set to GMT

  keyTime = Util.secondsUTCFromUTCGC(KeyCalendar);  // time of the key in seconds
  // With bit 7 set, the low seven bits are a 15-minute offset code from 0 to 96, and codes 97-127
  // leave Offset at 0. With bit 7 clear, 1-72 is a table index with Offset -1, and 0 or 73-127
  // leave both fields at 0.
  if ( (packet2[7] & 0xFF & 0x80) > 0) //using offset from EEConfigTable
  {
     short min15 = Util.ByteToShort( (byte) (packet2[7] ^ 0x80));     //flip bit and get range 0->96
     if(min15 >= 0 && min15 <= 96)
     {
       Offset = (short) Util.decodeOffset(min15);             //take decoded offset value
     }
  }
  else if (packet2[7] >= 1 && packet2[7] <= 72) //store if non-zero
  {  Index = packet2[7]; Offset = -1; }              //mini24tablet index, 1->72

  keyType = Util.ByteToShort( (byte) (packet2[8] & 0x7F) ); //keyType
  // The mask gives 0-127; anything above 8 falls back to type 2.
  if(keyType < 0 || keyType > 8){ keyType = 2;}

  if ( (packet2[8] & 0x80) > 0)
  {
   fromAuthorizer = false;
  }
  else
  {
   fromAuthorizer = true;
  }

  //getting file config information

  fileConfigBytes = new byte[4];
  // Bytes 9-12 are reversed so byte 12 becomes most significant: 01 02 03 04 reads as 0x04030201.
  fileConfigBytes[0] = packet2[12];
  fileConfigBytes[1] = packet2[11];
  fileConfigBytes[2] = packet2[10];
  fileConfigBytes[3] = packet2[9];

  currentKeySettingID = Util.fourBEBytesToLong(fileConfigBytes);
  // 0xFFFFFFFF marks no setting ID and is replaced by a value from Util.
  if (currentKeySettingID == 4294967295L)
  {
   currentKeySettingID = Util.getVidexTime();
  }

  byte[] temp = new byte[2];
  temp[0] = packet2[20];
  temp[1] = packet2[21];
  numEvents = Util.BEBytesToShort(temp);

  temp = new byte[2];
  temp[0] = packet2[22];
  temp[1] = packet2[23];
  eventAddr = Util.BEBytesToShort(temp);

  downloadStatus = Util.ByteToShort(packet2[24]);
 }

 /**
  * keyConfig is this slice array itself, which getKeyConfigBytes exposes. isProgrammer reuses the
  * byte 1 high bit from packet one but excludes PID 0x6A.
  */
 private void processPacketThree(byte[] packet3)
 {
  keyConfig = packet3; //grab keyConfig - need lock numbers: bytes 11-12
  //programmer if the high bit of the firmware byte is set and it's not a GM
      isProgrammer = ( (keyIDBytes[1] & 0x80) > 0 && (PID != 0x6A) );
  //**** Keyconfig *****  bit 0 is configure key, key works as programmer and configure device
      isConfigureKey = ( ((keyConfig[14] & 0xFF & 0x01) > 0) && ((keyConfig[15] & 0xFF & 0x08) == 0));
  //bit 6 is 8 digit passwords - KeyPF
      isHighSecurityBitSet = (keyConfig[14] & 0x40) > 0;
  //calculate the real number of events stored
      calculateRealNumEvents(); //uses keyConfig[15] & numEvents
  //calculate voltage
        calculateVoltage();

      calculateChargeStatus(keyConfig[23]);
  //find out if rollover bit is set - KeyPF
      isRolloverSet = (keyConfig[14] & 0x10) > 0;
  //get # of locks
      byte[] lockBytes = new byte[2];
      lockBytes[0] = keyConfig[11];
      lockBytes[1] = keyConfig[12];
      // The lock count is big-endian in bytes 11-12.
      numLocks = Util.BEBytesToShort(lockBytes);
 }

 /**
  * A single-key locker has 'W' at byte 0, 'c' at byte 6, and the CRC8 of bytes 0-6 in byte 7.
  */
 private boolean checkForSingleKeyLocker(byte[] bytes)
 {
  return ((bytes[0] == (byte) 0x57) &&                      //check for W
          (bytes[6] == (byte) 0x63) &&                      //check for c
          (bytes[7] == Util.CRC8(bytes, 7)) );
 }

 /**
  * Returns -1 while charging, 1 when charged, 0 for neither. The in-progress bit wins when both
  * are set, and Bluetooth keys use the higher bit for in-progress.
  */
 private void calculateChargeStatus(byte chargeStatusByte)//in progress status is in key config byte 24
 {                   // mask always has charge in progress as lower bit and batt full as upper bit
  byte mask1, mask2;

  if (isStealthKey)
  {
   mask1 = (byte) 0x04;
   mask2 = (byte) 0x08;
  }
  else if (isBluetoothKey)
  {
   mask1 = (byte) 0x20;
   mask2 = (byte) 0x10;
  }
  else
  {
   mask1 = (byte) 0x01;
   mask2 = (byte) 0x02;
  }

  if ((chargeStatusByte & 0xFF & mask1) == 0)
  {
   if ((chargeStatusByte & 0xFF & mask2) == 0)	//check charge done bit
   {
    charged = 0;                              // not charging
   }
   else
   {
    charged = 1;                              // charged and ready to go
   }
  }
  else
  {
   charged = -1;                                // charge in progress
  }
 }

  /**
   * keyConfig[0] is the byte validateFile compares with the product ID, so on a status that passes
   * it, this matches PID 0x6A.
   */
  private void determineGrandMaster()
 {
  if (keyConfig[0] == (byte) 0x6A){isGrandMaster = true;} else {isGrandMaster = false;}
 }

 /**
  * Bit 5 of keyConfig[15] selects a capacity of 4000 events, otherwise 1916, and the count is
  * clamped to it.
  */
 private void calculateRealNumEvents()
 {
  int max;
   if ((keyConfig[15] & 0x20) > 0)
   {
    max = 4000;
   }
   else
   {
    max = 1916;
   }

   if(numEvents > max)
   {
    realNumEvents = max;
   }
   else
   {
    realNumEvents = numEvents;
   }
 }

 private void calculateVoltage() //from keyConfig[10] (keyConfig[24] for PID 6D), low battery threshold from keyConfig[24] or keyConfig[10]
 {
  // PID 0 leaves voltage and millivolts null and isLowBattery false.
  if (PID == 0) return;
  int voltageByte = 0;
  double battery = (double) 0;
  // PIDs outside these branches leave battery at 0, so voltage reads 0.00 and the low-battery
  // check never fires.
  if (PID < 108)
  {
   voltageByte = keyConfig[10];
   // Uses the upper nibble of byte 10, giving 1250-3593 mV: 0xA0 gives 160*5000/512 = 1562, plus
   // 1250 = 2812.
   battery = (double) (((voltageByte & 0xF0) * 5000) / 512) + 1250; //not from 0 within range to 0-512 within range
  }
  else if (PID == 108) //stealth key
  {
   voltageByte = keyConfig[10];
   if(voltageByte < 0) voltageByte = 256 + voltageByte; //fix byte value
   // Integer division happens before the cast: 153 gives 765000/255 = 3000 mV.
   battery = (double) ((5000 * voltageByte)/255);
  }
  else if (PID == 109) //IR7 key
  {
   voltageByte = keyConfig[24];
   if(voltageByte < 0) voltageByte = 256 + voltageByte; //fix byte value
   battery = (double) ((5000 * voltageByte)/255);
  }
  else if (PID == 110 || PID == 113) //bluetooth or usb key
  {
   voltageByte = keyConfig[10];
   if(voltageByte < 0) voltageByte = 256 + voltageByte; //fix byte value
   // Full scale is 6600 mV, so 255 gives 6600.
   battery = (double) ((6600 * voltageByte)/255);
  }
 //calculate the voltage from millivolts
  if (voltageByte == 0)
  {
   voltage = "0.00";
  }
  else
  {
   millivolts = Integer.toString((int) battery);
   // Formats millivolts as volts by keeping the first three of four digits: 3210 gives "3.21".
   // Fewer digits are padded with zeros first, so 392 gives "0392" and "0.39".
   while (millivolts.length() < 4) millivolts = "0" + millivolts;
   voltage = millivolts.substring(0,1) + "." + millivolts.substring(1,3);
  }
  //get low_battery threshold from key config, and determine if battery is low
  double lowBattery = 0;
  // For PID below 108 and for 109, the threshold is the lower nibble of byte 10: nibble 4 gives
  // 5000*(4/32+0.25) = 1875 mV. PID 109 reads its level from byte 24 and its threshold from byte
  // 10, while stealth, Bluetooth and USB keys do the reverse.
  if (PID < 108  || PID == 109)
  {
   voltageByte = keyConfig[10];
   lowBattery = (double) (5000 * ((voltageByte & 0x0F) / 32.0 + 0.25));
  }
  else if (PID == 108) //stealth key type
  {
   voltageByte = keyConfig[24];
   if(voltageByte < 0) voltageByte = 256 + voltageByte; //fix byte value
   lowBattery = (double) ((5000 * voltageByte)/255);
  }
  else if (PID == 110 || PID == 113) //bluetooth or USB key type
  {
   voltageByte = keyConfig[24];
   if(voltageByte < 0) voltageByte = 256 + voltageByte;  //fix byte value
   lowBattery = (double) ((6600 * voltageByte)/255);
  }
  //actually determine
  // The threshold is truncated to whole millivolts before the comparison.
  lowBattery = (int) lowBattery;
  if (battery < lowBattery)
  {
   // Appends the text rendered for message.low.battery, so voltage is no longer a plain number
   // once the battery is low.
   voltage = voltage + AppRenderer.instance.render("message.low.battery");
   isLowBattery = true;
  }
 }

 /**
  * Big-endian fields: bytes 0-3 file ID, 4-5 start address, 6-7 bytes remaining, 8-11 single-byte
  * counters, 12-13 CRC.
  */
 private void processPacketFour(byte[] packet4)
 {
     byte[] temp = new byte[4];
     for (int k=0; k<4; k++)         //process download file ID
     {
       temp[k] = packet4[k];
     }
     downloadFileID = Util.fourBEBytesToLong(temp);
     temp = new byte[2];             //process start address
     temp[0] = packet4[4];
     temp[1] = packet4[5];
     fileStartAddr = Util.twoBEBytesToInt(temp);
     temp[0] = packet4[6];           //process fileBytesRemaining
     temp[1] = packet4[7];
     fileBytesRemaining = Util.twoBEBytesToInt(temp);
     numberOfFiles = Util.ByteToShort(packet4[8]);     //num files
     numberOfDownloads = Util.ByteToShort(packet4[9]);     //num downloads
     currentFileIndex = Util.ByteToShort(packet4[10]);     //current file index
     currentFileOPMode = Util.ByteToShort(packet4[11]);     //current file op mode
     temp[0] = packet4[12];
     temp[1] = packet4[13];
     fileCRC = Util.twoBEBytesToInt(temp);

 }

 /**
  * PID 106 returns early with no role suffix, and the byte 1 high bit marks it invalid; unknown
  * PIDs also return early. Configure takes precedence over programmer.
  */
 public String getStringType()
 {
  String keyType;
  switch (PID)
  {
    case (105 ): keyType =  "IR6" ;
    	break;
    case (106 ):
                if ((keyIDBytes[1] & 0x80) > 0)
                {
                  return "Invalid GrandMaster Key" ;
                }
                else
                {
                  return "GrandMaster Key" ;
                }
    case (0x6c): keyType = "Stealth";
    	break;
    case (109 ): keyType = "IR7";
    	break;
    case (110 ): keyType = "Bluetooth" ;
                break;
    case (0x71): keyType = "USB";
    	break;
    default   : return "Unknown Key Type" ;
  }

  if (isConfigureKey)
    return keyType + " Configure Key";
  else if (isProgrammer)
    return keyType + " Programmer Key";
  else
    return keyType + " Standard Key";
 }

 /**
  * Cabinet fields are set only for a vault or card reader status; for other keys RFIDFirmware
  * prints null and the door line reports defaults.
  */
 public void printSingleKeyCabinetInfo()
 {
  System.out.println("status bytes:");
  Util.printHexBytes(rawData);
  System.out.println("");
  System.out.println("cabinet id:   " + linkID);
  System.out.println("RFIDFirmware: " + RFIDFirmware);
  if (isRFIDCardPresent)
  {
   System.out.println("card type:    " + RFIDCardType);
   System.out.println("last read:    " + timeSinceCardLastRead + " seconds ago");
   System.out.println("RFCardID:     " + RFCardID          );
  }
  else
  {
   System.out.println("no card present");
  }

  if (doorOpen)
  {
   System.out.println("door has been open for   " + timeSinceDoorStatusChange + " seconds");
  }
  else
  {
   System.out.println("door has been closed for " + timeSinceDoorStatusChange + " seconds");
  }
 }

public void printStatus()
 {
  System.out.println("***** Status Info: *****");
  System.out.println("PID                 = " + PID);
  System.out.println("SWV                 = " + SWV);
  System.out.println("HWV                 = " + HWV);
  System.out.println("keyID               = " + keyID);
  System.out.println("linkID             = " + linkID);
  System.out.println("keyTime             = " + keyTime);
  System.out.println("Index               = " + Index);
  System.out.println("Offset              = " + Offset);
  System.out.println("keyType             = " + keyType);
  System.out.println("currentKeySettingID = " + currentKeySettingID);
  System.out.println("number of events    = " + numEvents);
  System.out.println("event start address = " + eventAddr);
  System.out.println("downloadStatus      = " + downloadStatus);
  System.out.println("fileStartAddr       = " + fileStartAddr);
  System.out.println("fileBytesRemaining  = " + fileBytesRemaining);
  System.out.println("numberOfFiles       = " + numberOfFiles);
  System.out.println("numberOfDownloads   = " + numberOfDownloads);
  System.out.println("currentFileIndex    = " + currentFileIndex);
  System.out.println("currentFileOPMode   = " + currentFileOPMode);
  System.out.println("downloadFileID      = " + downloadFileID);
  System.out.println("fileCRC             = " + fileCRC);
  System.out.println("voltage             = " + voltage);
  System.out.print("KeyConfig-> ");
  Util.printHexBytes(keyConfig);
 }

} //--- end of KeyStatus class

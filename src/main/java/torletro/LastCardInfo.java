/*
 * Copies a KeyStatus's RFID card fields and reader firmware versions when constructed. cardIDBytes
 * holds the same array reference as the status's RFCardIDBytes.
 */
package torletro;

public class LastCardInfo {
  
  public String lastRFID;
  public int lastCardType;
  public String lastCardIDBytes;  
  public int readerUSBVersion;
  public int readerRFIDVersion;

  public byte[] cardIDBytes;
  
  LastCardInfo(KeyStatus KS) {
		lastRFID = KS.RFCardID;
		lastCardType = KS.RFIDCardType;
		lastCardIDBytes = KS.rawRFIDField;
    readerUSBVersion = KS.getUSBLinkFirmwareVer();
    readerRFIDVersion = KS.getRFIDFirmwareVer();
		
		cardIDBytes = KS.RFCardIDBytes;
  }
}

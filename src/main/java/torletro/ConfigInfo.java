/*
 * Parses a configuration message header and strips it from the payload. extractExtraInfo reads
 * big-endian fields, the key name and an optional 20-byte PIN block. extractConfiguration then
 * uses the size and pinFlag it recorded to return only the bytes after the header, so the two
 * calls must run in that order on the same instance.
 */
package torletro;

import java.io.UnsupportedEncodingException;

public class ConfigInfo {
    private byte[] sizeBytes;
    private int size;
    private byte[] fileExpBytes;
    private int fileExpTime;
    private byte[] configIDBytes;
    private int configID;
    private byte[] numLockBytes;
    private int numLocks; //NUmber of Locks for a Config
    private byte Recurring;
    private boolean Disabled; //Deleted
    
    private byte[] PINBytes;
    private boolean pinFlag = false;
    
    private byte[] trimmedMessage;
    private byte[] incomingMessage;
    private String keyName;
    ConfigInfo(){
      sizeBytes = new byte[4];
      fileExpBytes = new byte[4];
      configIDBytes = new byte[4];
      numLockBytes = new byte[4];
      PINBytes = new byte[20];
    }

    /**
     * The layout read here is: bytes 0-3 size, 4-7 file expiry, 8-11 config ID and 12-15 lock
     * count, each big-endian through Util. Byte 16 is recurring, a nonzero byte 17 means disabled,
     * and byte 23 holds the key-name length, with the name starting at byte 24.
     */
    public void extractExtraInfo(byte[] message){
      int k;      
      if (message == null || message.length < 24)
        throw new IllegalArgumentException("configuration header too short");
      incomingMessage = message;
      for(k = 0;k < 4;k++)
        sizeBytes[k] = message[k];
      size = (int) Util.fourBEBytesToLong(sizeBytes);
      
      for (k = 4;k < 8;k++){
        fileExpBytes[k - 4] = message[k];
        fileExpTime = (int) Util.fourBEBytesToLong(fileExpBytes);
      }
      
      for(k = 8;k < 12;k++){
        configIDBytes[k - 8] = message[k];
        configID = (int) Util.fourBEBytesToLong(configIDBytes);
      }
      
      for(k = 12;k < 16;k++){
        numLockBytes[k - 12] = message[k];
        numLocks = (int) Util.fourBEBytesToLong(numLockBytes);
      }
      
      Recurring = message[16];
      Disabled = (message[17] != 0);

      // The byte is signed, so a length of 0x80 or more reads as negative and is rejected below.
      int nameSize = message[23];
      // The name must fit after offset 24; for example, a 30-byte message allows a name of at most
      // 6 bytes.
      if (nameSize < 0 || nameSize > message.length - 24)
        throw new IllegalArgumentException("invalid key name length");
      byte[] nameBytes = new byte[nameSize];
      for (k = 0; k < nameSize; k++) {
        nameBytes[k] = message[k + 24];
      }
      try {
        keyName = new String(nameBytes,"UTF-8");
      }catch (UnsupportedEncodingException ex) {
        throw new RuntimeException(ex);
      }
      
      if (size < 0 || size >= message.length)
        throw new IllegalArgumentException("invalid configuration size");
      // The byte at offset size marks a PIN. When it is 0xff, the 20 bytes after it are the PIN,
      // so size+21 bytes form the header.
      if(message[size] == (byte)0xff){
        if (message.length - (size + 1) < 20)
          throw new IllegalArgumentException("configuration PIN data too short");
        pinFlag = true;
        System.arraycopy(message,size+1,PINBytes, 0, 20);              }
      else{
        pinFlag = false;
        // With no PIN, getPINBytes returns null.
        PINBytes = null;
      }    
    }
    public byte[] extractConfiguration(byte[] incoming){
      int length = incoming.length;
      int numBytes;
      // This is the header length to skip: with size 40 and a PIN, 61 bytes are skipped; without a
      // PIN, 40 are skipped.
      if(pinFlag)
        numBytes = size + 21;
      else
        numBytes = size;
      
      if (numBytes < 0 || numBytes > length)
        throw new IllegalArgumentException("invalid configuration size");
      // A fresh array is returned each time; an incoming array exactly numBytes long yields an
      // empty one.
      trimmedMessage = new byte[length-(numBytes)];
      
      for(int k = 0;k < trimmedMessage.length;k++){
        trimmedMessage[k] = incoming[k + numBytes];
      }
      return trimmedMessage;
    }    
    public int getNumLocks(){
      return numLocks;
    }
    public int getFileExpireTime(){
      return fileExpTime;
    }
    
    public int configID(){
      return configID;
    }
    public byte[] getPINBytes(){
      return PINBytes;
    }
    public byte[] getConfigIDBytes(){
      return configIDBytes;
    }
    public boolean getDeletedFlag(){
      return Disabled;
    }
    public boolean pinRequired(){
      return pinFlag;
    }
    public String getKeyName(){
      return keyName;
    }
    public void printInfo(){
        System.out.println("\nincoming message-> ");
        Util.printHexBytes(incomingMessage);
        System.out.println("\ntrimmed message-> ");
        Util.printHexBytes(trimmedMessage);
        System.out.print("fileExpireBytes-> ");
        Util.printHexBytes(fileExpBytes);
        System.out.println("fileExpireTime-> " + fileExpTime);
        System.out.print("configIDBytes-> ");
        Util.printHexBytes(configIDBytes);
        System.out.println("configID-> " + configID);
        System.out.print("numLockBytes-> ");
        Util.printHexBytes(numLockBytes);
        System.out.println("numLocks-> " + numLocks);
        System.out.println("Recurring-> " + Recurring);
        System.out.println("Disabled-> " + Disabled);
        System.out.println("keyName-> " + keyName);
        if(pinFlag){
          System.out.print("PINBytes-> ");
          Util.printHexBytes(PINBytes);
        } else System.out.println("no PIN required");
    }
}

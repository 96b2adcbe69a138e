/*
 * Checked exception carrying an ErrorCode, whose name becomes the message, and a numeric
 * statusCode that stays -1 when the one-argument constructor is used.
 */
package torletro;

public class EncoderException extends Exception    
{

  /**
   * The trailing numbers are each constant's ordinal.
   */
  public static enum ErrorCode 
  {
    LINK_NOT_FOUND, //0 
    STATUSFILE_NOT_FOUND, //1
    EVENTFILE_NOT_FOUND, //2
    CONFIGFILE_PROBLEM, //3
    WRONG_LINK, // 4
    INVALID_KEY, // 5
    WEB_STATION_CONFIG_NEEDED, // 6
    OLD_KEY, // 7
    VAULT_NETWORK_RESPONSE, // 8
    USB_WRITE_ERROR, //9
    KEY_STATUS_MODE_ON, // 10
    ABORT, // 11
    ALREADY_CONFIGURED // 12

  }
  public ErrorCode errorCode;
  public int statusCode;

  public EncoderException(ErrorCode errorCode) {
    super(errorCode.toString());
    this.errorCode = errorCode;
    statusCode = -1;
  }

  public EncoderException(ErrorCode errorCode,int statusCode){
    super(errorCode.toString());
    this.errorCode = errorCode;
    this.statusCode = statusCode;
  }

}

/*
 * An exception that carries one ErrorCode, whose enum name also becomes the exception message.
 * Depending on the constructor used, it also carries a friendly text or a numeric reason. The
 * fields are public, so handlers read errorCode, friendlyMessage or invalid_reason directly.
 */
package torletro;

public class ServiceException extends Exception {
    
    /**
     * toString on each constant returns its name, such as "KEY_COMM_FAIL", and the constructors
     * pass that name as the message.
     */
    public enum ErrorCode {
        CELLNODE_ALREADY_EXISTS,
        CELLNODE_DOESNT_EXIST,
        KEY_DOESNT_EXIST,
        BAD_DATA_FILE,
        SERVER_ERROR,
        KEY_DOWNLOAD_INVALID,
        VALID_PIN_REQUIRED,
        PROG_JOB_NUMBER_REQD,
        PROG_JOB_NOT_FOUND,
        KEY_DATA_MISMATCH,
        KEY_ADDITION_DENIED,
        KEY_ALREADY_EXISTS,
        UNKNOWN_ISSUE_NUMBER,
        HIGH_SECURITY_BIT_SET,
        CATALOG_DOESNT_EXIST,
        KEY_UNINITIALIZED,
        USER_NOT_LOGGED_IN,
        AUTO_ISSUE_DENIED,
        GM_INFO_REQUIRED,
        MISSION_NOT_CACHED,
        LOCKLIST_EVENTS_MISMATCH,
        KEY_TYPE_MISMATCH,
        FW_UPDATE_NEEDED,
        NEW_LOCK_ADD_DENIED,
        NEED_LOGIN_NUM_4_EVENTS,
        IRLINK_NOT_ENABLED,
        REMOTE_ACCESS_DENIED,
        UNSECURE_ACCESS_DENIED,
        FIRMWARE_UPGRADE_DENIED,
        WEBSTATION_NOT_ENABLED,
        USBSTATION_NOT_ENABLED,
        PIN_INPUT_REQUIRED,
        KEY_VALID_FOR_VAULT,
        KEY_IN_VAULT_INVALID,
        KEY_IN_ACTIVE_MISSION,
        GENERAL_DATA_ERROR,
        VAULT1_NOT_ENABLED,
        RETURN_TO_DEDICATED_VAULT,
        NO_SERVER_URL,
        UNKNOWN_KEYRING,
        ACTIVE_MISSION_EXISTS,
        LOCKLIST_TOO_LARGE,
        NO_OWNER_ISSUE_DENIED,
        GLOBALCATALOG_INSTANCE_NULL,
        KEY_COMM_FAIL
    }
    
    /**
     * Only the int constructor sets this; otherwise it stays 0.
     */
    public int invalid_reason;
    public ErrorCode errorCode;
    /**
     * Null unless the constructor that takes a String supplied it.
     */
    public String friendlyMessage;

    /**
    * Set the error code.
    *
    * @param errorCode
    */
    public ServiceException( ErrorCode errorCode ) {
        // A null errorCode throws NullPointerException here, before any field is set.
        super( errorCode.toString() );
        this.errorCode = errorCode;
    }

    /**
    * Set the error code and friendlyMessage.
    *
    * @param errorCode
    * @param friendlyMessage
    */
    public ServiceException( ErrorCode errorCode, String friendlyMessage ) {
        super( errorCode.toString() );
        this.errorCode = errorCode;
        this.friendlyMessage = friendlyMessage;
    }

    public ServiceException( ErrorCode errorCode, int reason ) {
        super( errorCode.toString() );
        this.errorCode = errorCode;
        invalid_reason = reason;
    }
}

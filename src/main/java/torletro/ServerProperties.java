/*
 * A plain holder of public server settings with no behaviour. Its ints read 0 and its strings read
 * null until they are assigned.
 */
package torletro;

/**
 * Server properties such as the product level, firmware versions and paths,
 * and feature flags.
 *
 */
public class ServerProperties {
    
    public int productLevel;
    public int encoderFWVer;
    public String encoderFWPath;
    public int stationFWVer;
    public String stationFWPath;
    public int webstationFWVer;
    public String webstationFWPath;
    public int vaultWEBFWVer;
    public String vaultWEBFWPath;
    public int vaultUSBFWVer;
    public String vaultUSBFWPath;
    public int vaultRFIDFWVer;
    public String vaultRFIDFWPath;

    /**
     * These flags are plain ints, and no range is enforced on them here.
     */
    public int firmware_108;
    public int firmware_109;
    public int firmware_110;
    public int software_113;
    public int hardware_113;
    public int allowKeyUpdating;
    public int issueWithKey;
    public int useCopyBypass;
}

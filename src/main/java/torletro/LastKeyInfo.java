/*
 * Copies a key's ID, caller-given name, voltage and type into strings. The battery text is empty
 * unless the battery is low. Programmer is checked before grand master, so a status with both
 * flags reads as a programmer.
 */
package torletro;

public class LastKeyInfo {

  public String lastID;
  public String lastName;
  public String lastVoltage;
  public String lastLowBatt;
  public String lastKeyType;

  LastKeyInfo(KeyStatus KS, String name) {
    lastID = KS.getKeyID();
    lastName = name;
    lastVoltage = KS.getVoltage();
    if (KS.isLowBattery)
      lastLowBatt = "low battery";
    else
      lastLowBatt = "";
    if (KS.isProgrammer)
      lastKeyType = "CyberLock Programmer";
    else if (KS.isGrandMaster)
      lastKeyType = "Grand Master";
    else
      lastKeyType = "Standard CyberKey";
  }
}

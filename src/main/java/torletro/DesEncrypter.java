package torletro;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Keeps a text unreadable in the settings file: DES keyed by the pass phrase, the cipher text
 * kept as Base64. Either method returns null when the text cannot be processed.
 */
public class DesEncrypter {

  private SecretKey key;

  public DesEncrypter(String passPhrase) {
    try {
      DESKeySpec spec = new DESKeySpec(passPhrase.getBytes(StandardCharsets.UTF_8));
      key = SecretKeyFactory.getInstance("DES").generateSecret(spec);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public String encrypt(String str) {
    try {
      Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, key);
      byte[] enc = cipher.doFinal(str.getBytes(StandardCharsets.UTF_8));
      return Base64.getEncoder().encodeToString(enc);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public String decrypt(String str) {
    try {
      Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, key);
      byte[] dec = cipher.doFinal(Base64.getDecoder().decode(str));
      return new String(dec, StandardCharsets.UTF_8);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }
}

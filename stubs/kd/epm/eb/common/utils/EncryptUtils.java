// Stand-in, not the real class: only what this project calls; AES with the stand-in's own key, the cipher text in hex,
// so that aesDecrypt undoes aesEncrypt.
package kd.epm.eb.common.utils;

import java.nio.charset.StandardCharsets;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.apache.commons.codec.binary.Hex;

public class EncryptUtils {

    private static final SecretKeySpec KEY = new SecretKeySpec("runner-stand-in!".getBytes(StandardCharsets.UTF_8), "AES");

    public static Object aesDecrypt(Object text) {
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, KEY);
            return new String(cipher.doFinal(Hex.decodeHex(text.toString())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static Object aesEncrypt(Object text) {
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, KEY);
            return Hex.encodeHexString(cipher.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}

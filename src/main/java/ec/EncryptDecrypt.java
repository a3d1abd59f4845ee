package ec;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the stored user data: Base64 of a 12-byte IV followed by the AES-GCM ciphertext and tag.
 */
public class EncryptDecrypt {
    public EncryptDecrypt(Context context) {
    }

    public String decrypt(String encrypted, byte[] key) throws Exception {
        byte[] data = Base64.decode(encrypted, Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The first 12 bytes are the IV. The 128-bit tag is checked in doFinal, which throws on a
        // wrong key or changed data.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, 12));
        // Input shorter than 12 bytes fails at the IV already.
        return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    }
}

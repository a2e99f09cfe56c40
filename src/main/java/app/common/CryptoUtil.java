package app.common;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers only; the class is abstract so it is not instantiated.
 */
public abstract class CryptoUtil {

    /**
     * AES/CBC/PKCS5Padding of the text's UTF-8 bytes. The key's UTF-8 bytes, cut or zero-padded to
     * 16, are both the AES key and the IV. The result is Base64 with line breaks (callers remove
     * the "\n").
     */
    public static String encrypt(String text, String key) throws UnsupportedEncodingException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {
        // Arrays.copyOf pads a short key with zero bytes and cuts a long one, so AES-128 always
        // gets exactly 16 bytes; a 20-byte key loses its last 4.
        byte[] keyBytes = Arrays.copyOf(key.getBytes("UTF-8"), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes));
        // Base64.DEFAULT breaks lines every 76 characters and ends with a line break.
        return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.DEFAULT);
    }
}

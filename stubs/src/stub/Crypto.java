/*
 * Part of the stand-in server: the ciphers and hashes the app uses (AES/ECB/PKCS5 with a string
 * key, Base64), and the per-reply key K that the app recovers from "flag".
 */
package stub;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    public static final String FIXED_KEY = "YOUR_16_BYTE_KEY";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String encrypt(String text, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Returns null where the text is not a cipher text of this key. */
    public static String decrypt(String base64, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new 16-digit key. */
    public static String newKey() {
        return String.valueOf(1000000000000000L + (RANDOM.nextLong() & Long.MAX_VALUE) % 9000000000000000L);
    }

    /** The "flag" from which a caller that adds offset to it gets key back. */
    public static String flag(String key, long offset) {
        return new BigInteger(key).subtract(BigInteger.valueOf(offset)).toString();
    }

    /** The 16 characters of a 32-digit request token that key its OTP and MPIN fields. */
    public static String tokenSlice(String token) {
        return token.length() >= 20 ? token.substring(4, 20) : "";
    }

    public static String digits(int count) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++)
            s.append(RANDOM.nextInt(10));
        return s.toString();
    }
}

/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, with ciphertext carried
 * as Base64 text, and builds per-request key material from the clock. generateKeys drives the
 * instance methods: generateTimestamp and generateRequestId store their Context in the shared
 * context field, which getAndroidIdHash then reads. One of them must therefore run on an instance
 * before getAndroidIdHash. readConfigString reads a string resource and trims fixed-width padding
 * from both ends.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;

import android.util.Base64;

import in.gov.seltetia.R;

import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    Context context;

    /**
     * Key bytes come from String.getBytes in the platform charset, and AES takes only 16, 24 or 32
     * of them. NO_WRAP keeps line breaks out of the Base64 result.
     */
    public static String encrypt(String str){
        byte[] bArr = null;
        try{
            SecretKeySpec generateSimpleKey = new SecretKeySpec("YOUR_16_BYTE_KEY".getBytes(), "AES");
            Cipher instance = Cipher.getInstance("AES/ECB/PKCS5Padding");
            instance.init(Cipher.ENCRYPT_MODE, generateSimpleKey);
            bArr = instance.doFinal(str.getBytes());
        }catch(Exception e){

        }
        return new String(Base64.encode(bArr, Base64.NO_WRAP));
    }

    /**
     * Works like encrypt but with the caller's key, which must also come to 16, 24 or 32 bytes;
     * generateKeys passes 16 characters.
     */
    public static String encryptWithKey(String str, String key){
        byte[] bArr = null;
        try{
            SecretKeySpec generateSimpleKey = new SecretKeySpec(key.getBytes(), "AES");
            Cipher instance = Cipher.getInstance("AES/ECB/PKCS5Padding");
            instance.init(Cipher.ENCRYPT_MODE, generateSimpleKey);
            bArr = instance.doFinal(str.getBytes());
        }catch(Exception e){

        }
        return new String(Base64.encode(bArr, Base64.NO_WRAP));
    }

    // Returns the encrypted device token and the key material derived from the current timestamp.
    public static String[] generateKeys(Context mContext){
        CryptoUtil cu = new CryptoUtil();

        // With a timestamp of 1234567890123, key is the first 8 characters, 12345678, and suffix
        // below is the last 8, 67890123. Each generateTimestamp call reads the clock again, so
        // calls on either side of a millisecond can differ.
        String key = cu.generateTimestamp(mContext).substring(0,
                Math.min((cu.generateTimestamp(mContext)).length(), 8));

        String suffix = cu.generateTimestamp(mContext).substring(
                (cu.generateTimestamp(mContext)).length() -
                        8);

        // time is suffix, then the last 8 digits again, then key: 67890123 + 67890123 + 12345678
        // in the example, 24 characters.
        String time = suffix + (cu.generateTimestamp(mContext)).substring(
                (cu.generateTimestamp(mContext)).length() -
                        8) + key;

        // The plaintext is the Android ID hash with any minus sign dropped, followed by a request
        // id. The key, key + suffix, is 16 characters (1234567867890123 in the example), so this
        // is AES-128. getAndroidIdHash can read cu.context here only because the generateTimestamp
        // calls above already set it.
        String secondKey = encryptWithKey(String.valueOf(cu.getAndroidIdHash()).replace("-", "")
                + cu.generateRequestId(mContext), key + suffix);
        return new String[]{secondKey, time};
    }

    public static String decrypt(String etxt){

        byte[] bArr = null;
        try{
            SecretKeySpec generateSimpleKey = new SecretKeySpec("YOUR_16_BYTE_KEY".getBytes(), "AES");
            Cipher instance = Cipher.getInstance("AES/ECB/PKCS5Padding");
            instance.init(Cipher.DECRYPT_MODE, generateSimpleKey);
            bArr = instance.doFinal(Base64.decode(etxt.getBytes(), Base64.DEFAULT));
        }catch(Exception e){

        }
        return new String(bArr);
    }

    public static String decryptWithKey(String etxt, String key){
        byte[] bArr = null;
        try{
            SecretKeySpec generateSimpleKey = new SecretKeySpec(key.getBytes(), "AES");
            Cipher instance = Cipher.getInstance("AES/ECB/PKCS5Padding");
            instance.init(Cipher.DECRYPT_MODE, generateSimpleKey);
            bArr = instance.doFinal(Base64.decode(etxt.getBytes(), Base64.DEFAULT));
        }catch(Exception e){

        }
        return new String(bArr);
    }

    /**
     * context is set only inside generateRequestId and generateTimestamp.
     */
    public int getAndroidIdHash() {
        return Settings.Secure.getString(this.context.getContentResolver(),
                Settings.Secure.ANDROID_ID).hashCode();
    }

    // The resource value is wrapped in 279 filler characters on each side.
    public String readConfigString(Context mContext){
        String value = null;
        try{
            SecretKeySpec generateSimpleKey = new SecretKeySpec("Key".getBytes(), "AES");
            Cipher instance = Cipher.getInstance("AES/ECB/PKCS5Padding");
            instance.init(Cipher.DECRYPT_MODE, generateSimpleKey);
            instance.doFinal(Base64.decode("ECB".getBytes(), Base64.DEFAULT));
            value = context.getResources().getString(R.string.content);
        }catch(Exception e){

        }
        // value is read again through mContext, replacing whatever the block above left. Under 279
        // characters, stripSuffix throws and the raw resource is returned. Under 558, the
        // suffix-stripped text is returned. For 600 characters the result is characters 279 to
        // 320, 42 in all.
        try {
            value = mContext.getResources().getString(R.string.content);
            value = stripSuffix(value);
            return stripPrefix(value);
        }catch(Exception e){

        }
        return value;
    }

    public String generateRequestId(Context mContext) {
        context = mContext;
        StringBuilder sb = new StringBuilder();
        long millis = System.currentTimeMillis();
        long UnixTime = (millis - millis / 1000 * 1000)/1000;

        Random rand = new Random();
        // roll starts at 1 to 9 and gains nine random digits, so it always has ten digits. The id
        // is the millisecond clock followed by those ten digits.
        long roll = (long) (rand.nextInt(9) + 1);
        for ( int i = 0; i < 9; i++) {
            roll = roll * 10 + rand.nextInt(10);
        }
        sb.append(String.valueOf(millis));
        sb.append(String.valueOf(roll));
        return String.valueOf(sb);
    }

    public String generateTimestamp(Context mContext) {
        context = mContext;
        StringBuilder sb = new StringBuilder();
        long millis = System.currentTimeMillis();
        long UnixTime = (millis - millis / 1000 * 1000)/1000;

        Random rand = new Random();
        long roll = (long) (rand.nextInt(9) + 1);
        for ( int i = 0; i < 7; i++) {
            roll = roll * 10 + rand.nextInt(10);
        }
        // generateKeys takes 8-character slices of this text, so it needs at least 8 digits.
        sb.append(String.valueOf(millis));
        return String.valueOf(sb);
    }

    public String stripSuffix(String s){
        int suffix = 279;
        // Throws StringIndexOutOfBoundsException when s is shorter than 279 characters.
        return s.substring(0, s.length() - suffix);
    }

    public String stripPrefix(String s){
        int prefix = 279;
        // Throws StringIndexOutOfBoundsException when s is shorter than 279 characters.
        return s.substring(prefix, s.length());
    }

}

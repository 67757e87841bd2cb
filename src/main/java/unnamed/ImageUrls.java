/*
 * Builds an image request URL whose query string carries the URL-encoded image name, the two keys
 * from CryptoUtil.generateKeys, two values read from the "Hasher" preferences and the device's
 * Android ID.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;

import java.net.URLEncoder;

public class ImageUrls {
    public static String buildImageUrl(String str, Context context) {
        new CryptoUtil();
        String[] generateKeys = CryptoUtil.generateKeys(context.getApplicationContext());
        return "https://chat-service.example/service_api/image_crawl/pic.php?temp_crawl=" + URLEncoder.encode(str) + "&zero_Value=" + URLEncoder.encode(generateKeys[0]) + "&negative_Value=" + URLEncoder.encode(generateKeys[1]) + "&t1=" + URLEncoder.encode(readPref("Devak", "", context)) + "&t2=" + URLEncoder.encode(readPref("Vellanad", "", context)) + "&pipe=81&positive_Value=" + URLEncoder.encode(Settings.Secure.getString(context.getApplicationContext().getContentResolver(), "android_id"));
    }

    public static String readPref(String str, String str2, Context context) {
        context.getApplicationContext();
        // A missing key yields the caller's default, and buildImageUrl always passes an empty
        // string for it.
        return context.getSharedPreferences("Hasher", 0).getString(str, str2);
    }
}

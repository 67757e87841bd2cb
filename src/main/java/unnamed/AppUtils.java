package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import in.gov.seltetia.ApplicationController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the screens.
 */
public class AppUtils {
    private static Context appContext;

    /**
     * Called before an activity's super.onCreate: keeps the application context for the helpers
     * that take none.
     */
    public static void initialize() {
        appContext = ApplicationController.getInstance();
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Reads the "Hasher" preferences, where the login keeps the user's values.
     */
    public static String getPreference(String key, String defaultValue, Context context) {
        return context.getSharedPreferences("Hasher", Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    /**
     * The animation R.anim.name.
     */
    public static Animation loadAnimation(String name) {
        return AnimationUtils.loadAnimation(appContext, appContext.getResources().getIdentifier(name, "anim", appContext.getPackageName()));
    }

    /**
     * The time now, in the form the server's times have.
     */
    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static boolean isExternalStorageReady(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable)
            return ((BitmapDrawable) drawable).getBitmap();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Saves the picture to the device's pictures, so that an image viewer can open it.
     */
    public static Uri getImageUri(Context context, Bitmap bitmap) {
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "SELTETIA", null);
        return path == null ? null : Uri.parse(path);
    }
}

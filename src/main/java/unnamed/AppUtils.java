package unnamed;

import android.content.Context;

/**
 * Static helpers shared by the screens.
 */
public class AppUtils {

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}

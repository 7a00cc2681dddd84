package app.milevio;

import android.content.Context;
import android.content.res.Resources;

/**
 * dp/sp to pixel conversion, rounded to the nearest pixel.
 */
public final class DisplayUtil {

    /**
     * Uses the system display metrics, for callers without a Context.
     */
    public static int dp2px(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int dp2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int sp2px(Context context, int sp) {
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }
}

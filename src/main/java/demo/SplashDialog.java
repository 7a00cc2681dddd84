package demo;

import android.app.Dialog;
import android.content.Context;

/**
 * Splash screen shown over the game while it loads; MainActivity dismisses it.
 */
public class SplashDialog extends Dialog {
    public SplashDialog(Context context) {
        super(context);
    }
}

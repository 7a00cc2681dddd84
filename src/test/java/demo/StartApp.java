/*
 * Runs under Robolectric with native graphics, so drawing produces real pixels rather than blank
 * bitmaps. The wait ends at either a shown dialog or the engine's view attached to a parent. Then
 * the activity's window and every dialog still showing are composed into one bitmap.
 */
package demo;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

import layaair.game.Market.GameEngine;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (README "Start"): launches the app, runs it to the first screen that waits for
 * the user, prints the app's log and writes that screen to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @BeforeClass
    public static void printLog() {
        // Set before any test runs, so Robolectric's log output reaches standard output from the
        // start.
        ShadowLog.stream = System.out;
    }

    @Test
    public void start() throws IOException {
        MainActivity activity = launch().get();
        waitFor("a screen that waits for the user", () -> !ShadowDialog.getShownDialogs().isEmpty()
                || GameEngine.getInstance() != null && GameEngine.getInstance().game_plugin_get_view().getParent() != null);
        System.out.println("Stand-in answered " + server.lastRequest("/api/server/check_update"));
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // Dialogs have their own windows, so drawing the activity's decor view leaves them out;
        // each is painted on top separately.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            View view = dialog.getWindow().getDecorView();
            canvas.save();
            // Centres each dialog in the bitmap. For example, a 400-wide dialog on a 1080-wide
            // screen is offset by 340. Save and restore keep one dialog's offset from carrying
            // over to the next.
            canvas.translate((bitmap.getWidth() - view.getWidth()) / 2f, (bitmap.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }
}

package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.entity.User;
import com.galvolin.utils.TR;
import com.tianci.xingkong.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTestBase {

    @Test
    public void firstStartShowsPrivacyAndAgreeCompletesInit() {
        MainActivity activity = launch().get();
        TextView tips = activity.findViewById(R.id.loadTips);
        assertEquals(activity.getString(R.string.loading_init), tips.getText().toString());
        waitFor("privacy dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertNotNull(server.lastRequest("/api/server/check_update"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(TR.id.gg_button_agree).performClick();
        waitFor("engine view", () -> activity.getString(R.string.loading_res).equals(tips.getText().toString()));
        assertTrue(GalvolinController.getInstance().isPrivacyAllowed());
    }

    @Test
    public void guestLogin() {
        MainActivity activity = startAndAgree();
        User user = loginAsGuest(activity);
        assertNotNull(user.getToken());
    }
}

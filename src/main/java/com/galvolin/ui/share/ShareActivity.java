/*
 * Shows an editable preview of a pending share request and passes it to the third-party platform
 * named by the "platform_name" extra. The request is taken from
 * ShareManager.ShareRequest.Holder.pendingRequest and that slot is cleared at once, so only one
 * launch can show a given request. Sharing hands off and finishes; backing out, or finding no
 * request, dispatches a ShareEvent with code 4 instead.
 */
package com.galvolin.ui.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.event.ShareEvent;
import com.galvolin.manager.ShareManager;
import com.galvolin.utils.Debug;
import com.galvolin.utils.TR;

public class ShareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Orientation follows the controller's setting and is applied before the layout is
        // inflated.
        setRequestedOrientation(GalvolinController.getInstance().getScreenOrientation());
        setContentView(TR.layout.gg_origin_share_view);
        final Intent intent = getIntent();

        final ShareManager.ShareRequest shareRequest = ShareManager.ShareRequest.Holder.pendingRequest;
        ShareManager.ShareRequest.Holder.pendingRequest = null;
        if (shareRequest == null) {
            // Recreated after the request was taken: nothing left to share, so close as back does.
            onBackPressed();
            return;
        }
        final String platformName = intent.getStringExtra("platform_name");

        final EditText messageEdit = findViewById(TR.id.gg_et_share);
        messageEdit.setText(shareRequest.getMessage());

        ((TextView) findViewById(TR.id.gg_tv_share_appname)).setText(shareRequest.getAppName());
        ((TextView) findViewById(TR.id.gg_tv_share_description)).setText(shareRequest.getDescription());
        ((TextView) findViewById(TR.id.gg_tv_share_caption)).setText(shareRequest.getCaption());

        findViewById(TR.id.gg_tv_sharebtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edited text replaces the request's message before hand-off, so the user's
                // changes are what gets shared.
                shareRequest.setMessage(messageEdit.getText().toString());
                GalvolinController.getInstance().getThirdPlatformManager().getPlatform(platformName).requestShare(shareRequest);
                ShareActivity.this.finish();
            }
        });

        // Without a bitmap the image view is set to GONE so it takes no space in the layout.
        if (shareRequest.getPictureSource() != null)
            ((ImageView) findViewById(TR.id.gg_iv_share_image)).setImageBitmap(shareRequest.getPictureSource());
        else
            findViewById(TR.id.gg_iv_share_image).setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Code 4 with no payload is sent both on back and when no pending request exists.
        GalvolinController.getInstance().getEventManager().dispatchEvent(new ShareEvent(4,null));
        ShareActivity.this.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Debug.i("ShareActivity","onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Debug.i("ShareActivity", "onStop");
    }

    /**
     * Only logs; results of activities started from here are not acted on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Debug.i("ShareActivity","onActivityResult requestCode = "+requestCode+" resultCode = "+resultCode);
    }
}

/*
 * Collects a name and ID number, checks them locally, then sends an AdultStatusUpdateRequest for
 * the session's active user. Success triggers the controller's follow-up calls and closes the
 * screen. Failure reports an IdentityEvent, shows the server message and leaves the screen open
 * for another try. The back key is ignored, so the screen closes only on success or through the
 * optional close button.
 */
package com.galvolin.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.event.IdentityEvent;
import com.galvolin.network.AdultStatusUpdateRequest;
import com.galvolin.utils.Debug;
import com.galvolin.utils.TR;
import com.galvolin.utils.GalvolinString;
import com.galvolin.utils.VerifyUtil;

public class IdentityAuthenticationActivity extends Activity {
	private EditText idNumberInput;
	private EditText nameInput;

	/**
	 * Any non-null result from VerifyUtil.checkIdCard counts as invalid; its content is not
	 * inspected.
	 */
	protected boolean isValidIdNumber(String idNumber) {
		String error = VerifyUtil.checkIdCard(idNumber);
		if (error == null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(TR.layout.gg_identity_authentication);
		idNumberInput = findViewById(TR.id.gg_et_identity_authentication_id);
		nameInput = findViewById(TR.id.gg_et_identity_authentication_username);

		ImageView returnBtn = findViewById(TR.id.gg_btn_identity_authentication_close);
		// The close button stays hidden unless the starting intent carries "openReturnButton" set
		// to true.
		if (getIntent().getBooleanExtra("openReturnButton", false)) {
			returnBtn.setVisibility(View.VISIBLE);
		} else {
			returnBtn.setVisibility(View.GONE);
		}
		returnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Listeners are told through the event manager that the screen is being left
				// without a submission, before it finishes.
				GalvolinController.getInstance().getEventManager().dispatchEvent(new IdentityEvent(2, -1, null));
				finish();
			}
		});

		//确认提交按钮
		findViewById(TR.id.gg_btn_identity_authentication).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						String idnum = idNumberInput.getText().toString();
						String username = nameInput.getText().toString();
						// Checks run in order (name, then ID present, then ID format), so only the
						// first problem is shown per tap, and only a malformed ID field is
						// cleared.
						if (username == null || username.equals("")) {
							GalvolinController.getInstance().showToast(GalvolinString.please_enter_name);
							return;
						}
						if (idnum == null || idnum.equals("")) {
							GalvolinController.getInstance().showToast(GalvolinString.please_enter_id_number);
							return;
						}
						if (!isValidIdNumber(idnum)) {
							GalvolinController.getInstance().showToast(GalvolinString.id_card_format_error);
							idNumberInput.setText("");
							return;
						}
						// With no active user the tap does nothing and shows no message.
						if (GalvolinController.getInstance().getUserSession().getActiveUser() == null) {
							return;
						}
						AdultStatusUpdateRequest identityAuthenticationRequest = new AdultStatusUpdateRequest(username, idnum, "",
								GalvolinController.getInstance().getUserSession().getActiveUser().getUserId(),
								GalvolinController.getInstance().getUserSession().getActiveUser().getToken()) {

							@Override
							protected void onSuccess() {
								// Any exception from the follow-up calls is only logged, so the
								// screen still closes after a successful update.
								try {
									GalvolinController.getInstance().requestNotify(10);
									GalvolinController.getInstance().startHeartbeat();
									GalvolinController.getInstance().startAntiAddictionCheck();
								} catch (Exception e) {
									Debug.w(e);
								}
								IdentityAuthenticationActivity.this.finish();
							}

							@Override
							protected void onFailure(int errorCode, String message) {
								// The screen is not finished here, so the entered values stay for
								// a retry.
								GalvolinController.getInstance().getEventManager().dispatchEvent(new IdentityEvent(1, -1, message));
								GalvolinController.getInstance().showToast(message);
							}
						};
						identityAuthenticationRequest.connect();
					}
				});
	}

	/**
	 * Left empty so the back key cannot dismiss the screen.
	 */
	@Override
	public void onBackPressed() {
	}
}

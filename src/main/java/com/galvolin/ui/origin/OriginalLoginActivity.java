package com.galvolin.ui.origin;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.ui.LoginActivity;
import com.galvolin.utils.Debug;

/**
 * Hosts the login stages in one container. Every switch puts a new stage instance in the
 * container. Stages call the navigation methods from network worker threads too, so each switch
 * is moved to the UI thread.
 */
public class OriginalLoginActivity extends LoginActivity {

	private int containerId;
	/** The stage last put in the container; the back key goes to its onBack(). */
	private BaseLoginStage currentStage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Stages are always created fresh, so saved fragments are not restored into the new
		// container (its generated id may differ).
		super.onCreate(null);
		FrameLayout container = new FrameLayout(this);
		containerId = View.generateViewId();
		container.setId(containerId);
		setContentView(container);
		showLoginHome();
	}

	private void switchStage(final BaseLoginStage stage) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Debug.i("OriginalLoginActivity", "switch to " + stage.getClass().getSimpleName());
				currentStage = stage;
				fragmentManager.beginTransaction().replace(containerId, stage).commitAllowingStateLoss();
			}
		});
	}

	private BaseLoginStage newEntryStage() {
		// 渠道139 以 channel 登录为入口
		if (GalvolinController.getInstance().getChannelId().equals("139")) {
			return new LoginByOPPOStage();
		}
		return new LoginByCodeStage();
	}

	private BaseLoginStage withArgs(BaseLoginStage stage, Bundle args) {
		stage.setArguments(args);
		return stage;
	}

	@Override
	public void onBackPressed() {
		currentStage.onBack();
	}

	public void showLoginHome() {
		switchStage(newEntryStage());
	}

	public void showAccountLogin() {
		switchStage(new LoginStage());
	}

	public void showChannelLogin() {
		switchStage(new LoginByOPPOStage());
	}

	public void returnFromLogin() {
		switchStage(newEntryStage());
	}

	public void loginWithMobile(String mobile) {
		Bundle args = new Bundle();
		args.putString("mobile", mobile);
		switchStage(withArgs(new SmsCodeStage(), args));
	}

	public void backFromSmsCode() {
		switchStage(newEntryStage());
	}

	public void showFastRegistration() {
		switchStage(new RegisterByPhoneNumberStage());
	}

	public void showOtherRegisterMethods() {
		switchStage(new RegisterStage());
	}

	public void returnFromRegister() {
		switchStage(new LoginStage());
	}

	/** args: mobile, password */
	public void showPhoneVerification(Bundle args) {
		switchStage(withArgs(new VerifyCodeStage(), args));
	}

	/** args: mobile; the code was just sent (CheckPhoneNumberExistStage), the password is reset next. */
	public void showVerifyCodeStage(Bundle args) {
		switchStage(withArgs(new RestorePasswordByPhoneStage(), args));
	}

	public void backToPhoneStage() {
		switchStage(new RegisterByPhoneNumberStage());
	}

	public void showForgetPassword() {
		switchStage(new CheckPhoneNumberExistStage());
	}

	public void backFromRestorePassword() {
		switchStage(new LoginStage());
	}
}

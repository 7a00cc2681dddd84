/*
 * Runs registration with a username and password. It checks both fields, requires the privacy
 * checkbox and sends RegisterUserRequest. On success it reports register success with null details
 * and immediately logs in with the returned credentials. On login success it reports normal login
 * with an empty mobile and closes the stage.
 */
package com.galvolin.ui.origin;

import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import app.ui.form.FormFieldValidator;
import app.milevio.LinkTextBuilder;
import com.galvolin.engine.GalvolinPlatform;
import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.network.LoginRequest;
import com.galvolin.network.RegisterUserRequest;
import com.galvolin.utils.Debug;
import com.galvolin.utils.TR;

/***
 * 普通用户名密码注册 此处没有分栏 隐私协议也在
 *
 */
public class RegisterStage extends BaseLoginStage  {
	/**
	 * Toggles between plain and masked password text on each click.
	 */
	private ImageView passwordVisibleButton; // 密码显示可见与不可见二值开关

	private FormFieldValidator usernameInput; // 用户名 密码输入验证
	private FormFieldValidator passwordInput; // 密码输入验证

	private Boolean passwordVisible = false;// 密码是否可见

	/**
	 * Tracks the privacy checkbox; it starts false, so registering is refused until the box is
	 * checked.
	 */
	private Boolean privacyAllowed = false; // 是否允许隐私方案

	@Override
	protected void clearInputs() {
		usernameInput.setText("");
		passwordInput.setText("");
		// Clears both fields, then also runs the base class clearInputs.
		super.clearInputs();
	}
	@Override
	protected void onBack() {
		((OriginalLoginActivity)getActivity()).returnFromRegister();
	}
	
	/**
	 * 注册
	 * <p>注册成功后直接登录并关闭界面
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept local, since every listener and validator is wired here.
		View rootView = inflater.inflate(TR.layout.gg_register_stage, null);
		LinkTextBuilder.builder()
				.addLink(getResources().getString(TR.string.gg_register_agreement_document_text), getResources().getColor(TR.color.gg_privacy_link_color), new LinkTextBuilder.OnLinkClickListener() {
					@Override
					public void onLinkClick(int websiteId) {
						GalvolinPlatform.showPrivacy(getActivity());
					}
				}, "《用户协议》", "《隐私政策》")
				.applyTo(rootView.findViewById(TR.id.gg_agree_agreement_tv));

		CheckBox cb = rootView.findViewById(TR.id.gg_checkbox_privacy);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				privacyAllowed = compoundButton.isChecked();
				Debug.d("RegisterStage","isPrivacyAllowed "+privacyAllowed);
			}
		});

		rootView.findViewById(TR.id.gg_iv_return).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((OriginalLoginActivity)getActivity()).returnFromRegister();
					}
				});

		// 关闭登录界面
		rootView.findViewById(TR.id.gg_iv_close).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeLogin(true);
			}
		});

		Button button = rootView.findViewById(TR.id.gg_btn_register);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Read on each click and trimmed. The username is checked before the password, and
				// the first invalid field alone shows its error state.
				final String username = usernameInput.getInputText().trim().toString();
				String password = passwordInput.getInputText().trim().toString();
				if(!validateAccount(username)){
					usernameInput.showErrorState();
					return;
				}else if(!validatePassword(password)){
					passwordInput.showErrorState();
					return;
				}

				// Registration is refused with a long toast while the privacy box is unchecked.
				if (!privacyAllowed) {
					Toast.makeText(getActivity(), TR.string.gg_guest_register_not_allowed, Toast.LENGTH_LONG).show();
					return;
				}

				new RegisterUserRequest(username, password) {
					@Override
					protected void onFailure(int errorCode, String msg) {
						showErrorAndReturn(msg);
					}

					@Override
					protected void onRegisterSuccess(String username, String password,
							String userId, String displayName) {

						// Register success is reported with null details before the follow-up
						// login starts.
						GalvolinController.getInstance().notifyRegisterSuccess(null, null, null);
						// 直接请求登录
						// 开始登录
						new LoginRequest(username,password) {

							// Registration has already been reported by this point, so a login
							// failure only shows the message.
							@Override
							protected void onLoginFailed(int errorCode, String msg) {
								showErrorAndReturn(msg);
							}

							@Override
							protected void onLoginSuccess(String mobile, String username, String password, String userId, String displayName, String loginToken) {
								// The mobile is passed as an empty string rather than the value
								// returned with the login result.
								GalvolinController.getInstance().notifyNormalLoginSuccess("",username, password,userId,displayName,loginToken);
								closeLogin(false);
							}
						}.connect();
					}
				}.connect();
			}
		});

		// Built before the view is returned, so they exist before the register button can be
		// clicked.
		usernameInput = new FormFieldValidator(rootView.findViewById(TR.id.gg_et_username),rootView.findViewById(TR.id.gg_iv_username_clear),rootView.findViewById(TR.id.gg_iv_username_alert));

		passwordInput = new FormFieldValidator(rootView.findViewById(TR.id.gg_et_password),rootView.findViewById(TR.id.gg_iv_password_clear),rootView.findViewById(TR.id.gg_iv_password_alert));

		// The password starts in plain text; with passwordVisible false, the first click masks it
		// and shows the not-click eye icon, and the second click shows it again.
		final EditText passwordEdit = rootView.findViewById(TR.id.gg_et_password);

		// 默认是明文的 因为是第一次输入
		passwordEdit.setTransformationMethod(HideReturnsTransformationMethod
				.getInstance());

		// 密码可见不可见切换按钮
		passwordVisibleButton = rootView
				.findViewById(TR.id.gg_iv_password_visible);
		passwordVisibleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (passwordVisible) {
					passwordVisibleButton
							.setBackgroundResource(TR.drawable.gg_ui_eye);
					passwordEdit
							.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
				} else {
					passwordVisibleButton
							.setBackgroundResource(TR.drawable.gg_ui_eye_not_click);
					passwordEdit
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
				}
				passwordVisible = !passwordVisible;
			}
		});

		return rootView;
	}
}

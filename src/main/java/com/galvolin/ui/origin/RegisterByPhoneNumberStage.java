/*
 * Runs registration by phone number. It collects a mobile number and a password, checks both
 * locally and requires the privacy checkbox. It then asks the server whether the number already
 * exists. Only when the number is free does it request an identify code. When that succeeds, it
 * hands the mobile number and password in a Bundle to the activity's phone verification screen.
 */
package com.galvolin.ui.origin;

import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import app.ui.form.FormFieldValidator;
import app.milevio.LinkTextBuilder;
import com.galvolin.engine.GalvolinPlatform;
import com.galvolin.network.ExistsUserRequest;
import com.galvolin.network.IdentifyCodeRequest;
import com.galvolin.utils.Debug;
import com.galvolin.utils.DynamicConfig;
import com.galvolin.utils.TR;
import com.galvolin.utils.GalvolinString;

/***
 * 检验手机号是否存在 以及密码输入是否合法 查看隐私协议
 *
 */
public class RegisterByPhoneNumberStage extends BaseLoginStage{
	private FormFieldValidator phoneInput;// 手机号输入栏
	private FormFieldValidator passwordInput; // 账户密码输入栏
	private View rootView;// #TR.layout.gg_register_by_phone_number_stage
	/**
	 * Starts false, so the first eye click masks the password.
	 */
	private Boolean passwordVisible = false; // 密码是否可见开关
	/**
	 * Mirrors the privacy checkbox and starts false, so next is refused until the box is checked.
	 */
	private Boolean privacyAllowed = false; // 是否允许隐私方案开关
	private ImageView eyeButton; // 显示密码闭眼按钮


	@Override
	protected void clearInputs() {
		// Empties both fields; the checkbox and visibility flags keep their state.
		phoneInput.setText("");
		passwordInput.setText("");
	}

	/**
	 * Back returns to the register flow rather than closing login, just like the return icon.
	 */
	@Override
	protected void onBack() {
		((OriginalLoginActivity)getActivity()).returnFromRegister();
	}


	/**
	 * <p/>
	 * 手机号不存在 向下一级发激活码 进行手机号激活
	 */
	private void checkPhoneNumberExist() {
		// Both inputs are trimmed, then checked in the order mobile, password, privacy; the first
		// failure stops the flow. For example, a valid mobile and password with the box unchecked
		// give only the agreement toast and send no request.
		String phoneNumber = phoneInput.getInputText().trim();

		String password = passwordInput.getInputText().trim();

		if (!validateMobile(phoneNumber)) {
			phoneInput.showErrorState();
			return;
		} else if (!validatePassword(password)) {
			passwordInput.showErrorState();
			return;
		}

		// 点击下一却没有勾选隐私协议
		if (!privacyAllowed) {
			Toast.makeText(getActivity(), TR.string.gg_register_agreement_text, Toast.LENGTH_LONG).show();
			return;
		}

		// A code is requested only from onSuccess. onUserExists ends the flow with the
		// registered_phone_exist message, and onFailure ends it with the server message.
		new ExistsUserRequest("0", phoneNumber) {
			@Override
			protected void onFailure(int errorCode, String msg) {
				Debug.w("CheckPhoneNumberExistStage", "onVerifyFailed " + errorCode + " , " + msg);
				showErrorAndReturn(msg);
			}

			@Override
			protected void onUserExists() {
				showErrorAndReturn(GalvolinString.registered_phone_exist);
			}

			@Override
			protected void onSuccess(String userId, final String mobile) {
				Debug.d("CheckPhoneNumberExistStage", "onCanRegister " + userId + " , " + mobile);

				// Nested inside onSuccess, so a code is requested only for a free number, and it
				// uses the mobile returned by the server rather than the local input.
				new IdentifyCodeRequest(mobile) {
					@Override
					protected void onFailure(int errorCode, String message) {
						showErrorAndReturn(message);
					}

					@Override
					protected void onSuccess() {
						//跳转到发送激活码页面
						Bundle args = new Bundle();
						args.putString("mobile", mobile);
						// The password captured from the enclosing method travels with the mobile
						// under the keys mobile and password.
						args.putString("password", password);
						((OriginalLoginActivity) getActivity()).showPhoneVerification(args);

					}
				}.connect();
			}
		}.connect();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(TR.layout.gg_register_by_phone_number_stage,
				null);

		// The agreement text is shown in the link color, and any link it builds opens the privacy
		// screen through GalvolinPlatform.showPrivacy, whatever websiteId is passed.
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
				// Updated on every check change, so unchecking the box blocks next again.
				privacyAllowed = compoundButton.isChecked();
				Debug.d("RegisterByPhoneNumberStage","isPrivacyAllowed " + privacyAllowed);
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

		phoneInput = new FormFieldValidator(
				rootView.findViewById(TR.id.gg_et_phone_number),
				rootView.findViewById(TR.id.gg_iv_phone_number_clear),
				rootView.findViewById(TR.id.gg_iv_phone_number_alert));

		passwordInput = new FormFieldValidator(
				rootView.findViewById(TR.id.gg_et_password),
				rootView.findViewById(TR.id.gg_iv_password_clear),
				rootView.findViewById(TR.id.gg_iv_password_alert));

		// 密码输入框
		final EditText passwordEdit = rootView.findViewById(TR.id.gg_et_password);

		// The icon is set directly here, and the first click takes the else branch, masking the
		// password.
		eyeButton = rootView.findViewById(TR.id.gg_iv_eye);

		// 用户点击污眼切换密码可见与不可见
		eyeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (passwordVisible) {
					eyeButton.setBackgroundResource(TR.drawable.gg_ui_eye);
					passwordEdit
							.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
				} else {
					eyeButton.setBackgroundResource(TR.drawable.gg_ui_eye_not_click);
					passwordEdit
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
				}
				passwordVisible = !passwordVisible;
			}
		});

		//隐藏其它注册方式
		if (!DynamicConfig.getIsHiddenUserNameRegister()) {
			// When the dynamic config does not hide username registration, the button opens the
			// other register methods; otherwise it is removed with GONE.
			rootView.findViewById(TR.id.gg_btn_other_register_methods).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((OriginalLoginActivity) getActivity()).showOtherRegisterMethods();

				}
			});
		} else {
			//隐藏其它注册方式
			rootView.findViewById(TR.id.gg_btn_other_register_methods).setVisibility(View.GONE);
		}

		rootView.findViewById(TR.id.gg_btn_phone_registered_next)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The next button runs the whole chain of local checks, existence check,
						// code request and navigation.
						checkPhoneNumberExist();
					}
				});

		return rootView;
	}

	@Override
	public void onDestroy() {
		Debug.i("RegisterByPhoneNumberStage", "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		Debug.i("RegisterByPhoneNumberStage", "onDetach");
		super.onDetach();
	}
}

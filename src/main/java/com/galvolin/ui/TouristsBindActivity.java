/*
 * Lets a guest user bind a phone number. The user requests an SMS code and enters it, and a bind
 * request is sent with the active user's id and token. Getting a code starts a 60-second countdown
 * that keeps the code button disabled, and the bind button validates the phone number and code
 * locally before sending. The outcome is reported as a CheckUserTypeEvent on the controller's
 * event manager: the second argument is 1 after a successful bind, and 0 after a failure or when
 * the user closes the screen. The back key does nothing, so the screen ends only through a
 * successful bind or the optional close icon.
 */
package com.galvolin.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.form.FormFieldValidator;
import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.entity.User;
import com.galvolin.event.CheckUserTypeEvent;
import com.galvolin.network.BindMobileRequest;
import com.galvolin.network.IdentifyCodeRequest;
import com.galvolin.utils.Debug;
import com.galvolin.utils.TR;
import com.galvolin.utils.VerifyUtil;

public class TouristsBindActivity extends Activity {

    private VerifyCodeTimer verifyCodeTimer;
    private TextView getCodeButton;
    private FormFieldValidator phoneInput;
    private FormFieldValidator passwordInput;
    private FormFieldValidator verifyCodeInput;
    private ImageView eyeIcon;
    /**
     * Starts true. The first tap on the eye shows the password as plain text and sets the flag to
     * false, so true means the next tap reveals the text.
     */
    private Boolean passwordVisible = true;

    protected void showToast(String info){
        GalvolinController.getInstance().showToast(info);
    }

    //验证码校验
    protected boolean validateVerifyCode(String verifyCode) {
        // VerifyUtil.checkVerifyCode yields an error text for a rejected code and null otherwise.
        // The text is shown as a toast and false is returned.
        String error = VerifyUtil.checkVerifyCode(verifyCode);
        if (error != null) {
            showToast(error);
            return false;
        }
        return true;
    }

    //手机号码校验
    protected boolean validatePhoneNumber(String phoneNumber) {

        // Same pattern for the phone number: a non-null error is shown as a toast and blocks the
        // bind.
        String error = VerifyUtil.checkPhoneNumber(phoneNumber);
        if (error != null) {
            showToast(error);
            return false;
        }
        return true;
    }


    /**
     * Left empty so the back key cannot close the screen without a bind result or the close icon.
     */
    @Override
    public void onBackPressed() {
        // 屏蔽返回键
    }

    /**
     * 游客绑定
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(TR.layout.gg_tourist_bind);
        // 60 000 ms in total with a tick every 1000 ms. It is created before any listener can
        // start or cancel it.
        verifyCodeTimer = new VerifyCodeTimer(60 * 1000, 1000);
        EditText passwordText = this.findViewById(TR.id.gg_et_password);
        this.phoneInput = new FormFieldValidator(findViewById(TR.id.gg_et_phone_number),
                findViewById(TR.id.gg_iv_phone_number_clear),
                findViewById(TR.id.gg_iv_phone_number_alert));
        this.passwordInput = new FormFieldValidator(
                findViewById(TR.id.gg_et_password),
                findViewById(TR.id.gg_iv_password_clear),
                findViewById(TR.id.gg_iv_password_alert));
        this.verifyCodeInput = new FormFieldValidator(
                findViewById(TR.id.gg_et_bind_verify_code),
                findViewById(TR.id.gg_iv_verify_code_clear),
                findViewById(TR.id.gg_iv_verify_code_alert));

        eyeIcon = findViewById(TR.id.gg_iv_eye);
        eyeIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (passwordVisible) {
                    eyeIcon.setBackgroundResource(TR.drawable.gg_ui_eye);
                    // HideReturnsTransformationMethod shows the characters as typed, and
                    // PasswordTransformationMethod masks them.
                    passwordText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    eyeIcon.setBackgroundResource(TR.drawable.gg_ui_eye_not_click);
                    passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                passwordVisible = !passwordVisible;
            }
        });
        this.getCodeButton = findViewById(TR.id.gg_tv_get_validate_code);
        this.getCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancels any running countdown before requesting a new code. The countdown
                // restarts only on success, and the button stays enabled while the request is
                // pending. The phone number is sent trimmed but is not passed through
                // validatePhoneNumber.
                verifyCodeTimer.cancel();
                new IdentifyCodeRequest(phoneInput.getInputText().trim()) {
                    @Override
                    protected void onSuccess() {
                        verifyCodeTimer.start();
                    }

                    @Override
                    protected void onFailure(int status, String msg) {
                        showToast(msg);
                    }
                }.connect();
            }
        });
        this.findViewById(TR.id.gg_bt_tourist_bind).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String phoneNumber = TouristsBindActivity.this.phoneInput.getInputText().trim();
                TouristsBindActivity.this.passwordInput.getInputText().trim();
                String verifyCode = TouristsBindActivity.this.verifyCodeInput.getInputText().trim();
                // The phone number is checked before the code, so only the first invalid field
                // gets its error state and toast.
                if (!validatePhoneNumber(phoneNumber)) {
                    TouristsBindActivity.this.phoneInput.showErrorState();
                    return;
                }
                if (!validateVerifyCode(verifyCode)) {
                    TouristsBindActivity.this.verifyCodeInput.showErrorState();
                    return;
                }

                User user = GalvolinController.getInstance().getUserSession().getActiveUser();
                // Without an active user, no request is sent and no feedback is shown.
                if (user != null) {
                    new BindMobileRequest(user.getUserId(), user.getToken(), phoneNumber, verifyCode) {
                        @Override
                        protected void onBound() {
                            GalvolinController.getInstance().getEventManager().dispatchEvent(new CheckUserTypeEvent(0, 1, null));
                            finish();
                        }

                        @Override
                        protected void onFailed(int status, String err) {
                            GalvolinController.getInstance().getEventManager().dispatchEvent(new CheckUserTypeEvent(0,0,null));
                            showToast(err);
                        }
                    }.connect();
                }
            }
        });

        ImageView verifyCloseIcon = findViewById(TR.id.gg_iv_verify_close);
        // The close icon appears only when the launching intent sets openReturnButton to true.
        // Otherwise the user can leave only by binding.
        boolean openReturnButton = getIntent().getBooleanExtra("openReturnButton", false);
        if (openReturnButton) {
            verifyCloseIcon.setVisibility(View.VISIBLE);
        } else {
            verifyCloseIcon.setVisibility(View.GONE);
        }
        verifyCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1.通知未绑定
                GalvolinController.getInstance().getEventManager().dispatchEvent(new CheckUserTypeEvent(0,0,null));
                // 2.关闭绑定界面
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // 停止倒计时，不再持有已关闭的界面
        verifyCodeTimer.cancel();
        super.onDestroy();
    }


    /**
     * 验证码 计时器
     */
    class VerifyCodeTimer extends CountDownTimer {

        /**
         * An inner class that writes to this activity's getCodeButton, which is why onDestroy
         * cancels the timer.
         */
        public VerifyCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            Debug.d("RestorePasswordByPhoneNumberStage", "onFinish ");
            // After the 60 seconds the button is enabled again with its original label.
            getCodeButton.setEnabled(true);
            getCodeButton.setText(TR.string.gg_get_verify_code);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            //每隔countDownInterval毫秒会回调一次onTick()方法
            Debug.d("RestorePasswordByPhoneNumberStage", "onTick " + millisUntilFinished);
            // Disables the button on each tick and shows the whole seconds left, truncated: 59 999
            // ms shows "59 s".
            getCodeButton.setEnabled(false);
            getCodeButton.setText(millisUntilFinished / 1000 + " s");
        }
    }
}

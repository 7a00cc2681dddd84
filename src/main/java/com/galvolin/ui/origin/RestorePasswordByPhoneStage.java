/*
 * Lets the user set a new password using an SMS code for the mobile number passed in the "mobile"
 * argument, then logs in with it. onCreateView builds the inputs and listeners and replaces the
 * shared countdown timer. onViewCreated then starts that timer, so the get-code button opens
 * disabled and counting down. Confirm checks the code, then the password, and sends a reset
 * request. A successful reset chains a login request; login success notifies the controller and
 * closes login without a cancel event. Each failure toasts and returns to the login home.
 */
package com.galvolin.ui.origin;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.form.FormFieldValidator;
import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.network.IdentifyCodeRequest;
import com.galvolin.network.LoginRequest;
import com.galvolin.network.ResetPasswordRequest;
import com.galvolin.utils.Debug;
import com.galvolin.utils.TR;

public class RestorePasswordByPhoneStage extends BaseLoginStage {
    /**
     * Static, so every instance of this stage shares one timer. Each onCreateView cancels it and
     * replaces it with a fresh 60-second timer.
     */
    private static ResendCountdownTimer timer;

    private FormFieldValidator codeInput;
    private FormFieldValidator passwordInput;
    private TextView getCodeButton;
    private ImageView eyeButton;
    /**
     * Drives the eye toggle. When true, the next click shows the password and sets the open-eye
     * icon, and then the flag flips to false.
     */
    private Boolean passwordVisible = true;
    /**
     * Read from the arguments in onCreateView. The code request and the reset request both send
     * it.
     */
    private String mobile;

    @Override
    protected void clearInputs() {
        // Empties both fields. The base method does nothing, so calling super only keeps the hook
        // chain intact.
        codeInput.setText("");
        passwordInput.setText("");
        super.clearInputs();
    }

    @Override
    protected void onBack() {
        // Stops the resend countdown before leaving, so its ticks stop changing this stage's
        // button. The timer is still null if no stage has created one yet.
        if (timer != null) {
            timer.cancel();
        }
        ((OriginalLoginActivity) getActivity()).backFromRestorePassword();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        // getArguments() must be non-null here. If the number is missing, the stage leaves through
        // onBack and returns no view.
        mobile = getArguments().getString("mobile");
        if (mobile == null) {
            onBack();
            return null;
        }
        // 60000 ms in 1000 ms steps keeps the get-code button disabled for about a minute, showing
        // the whole seconds left. A countdown of an earlier view is cancelled before it is replaced.
        if (timer != null) {
            timer.cancel();
        }
        timer = new ResendCountdownTimer(60000, 1000);


        // Inflated without a parent, so the root element's layout parameters are not resolved
        // against container.
        View v = inflater.inflate(TR.layout.gg_restore_password, null);

        // set return listener
        View backButton = v.findViewById(TR.id.gg_iv_return);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });

        //set close listener
        View closeButton = v.findViewById(TR.id.gg_iv_close);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true reports the cancel track event and dispatches the cancel
                // UserLoginEvent before the activity finishes.
                closeLogin(true);
            }
        });

        // init verify code
        codeInput = new FormFieldValidator(v.findViewById(TR.id.gg_et_verify_code),
            v.findViewById(TR.id.gg_iv_verify_code_clear),
            v.findViewById(TR.id.gg_iv_verify_code_alert));

        // init password
        passwordInput = new FormFieldValidator(v.findViewById(TR.id.gg_et_password),
            v.findViewById(TR.id.gg_iv_password_clear),
            v.findViewById(TR.id.gg_iv_password_alert));

        // set get code button
        getCodeButton = v.findViewById(TR.id.gg_btn_get_validate_code);
        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling leaves the button as it was. Only onSuccess restarts the same timer
                // from 60 s, and its ticks then disable the button again; after a failure the
                // timer stays stopped.
                timer.cancel();
                new IdentifyCodeRequest(mobile) {
                    @Override
                    protected void onFailure(int errorCode, String msg) {
                        showErrorAndReturn(msg);
                    }

                    @Override
                    protected void onSuccess() {
                        timer.start();
                    }
                }.connect();
            }
        });


        // set eye
        EditText passwordEditText = v.findViewById(TR.id.gg_et_password);
        eyeButton = v.findViewById(TR.id.gg_iv_eye);
        eyeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: the first click, with the flag true, shows plain text and sets the
                // open-eye icon. The second click masks the text again.
                if (passwordVisible) {
                    eyeButton.setBackgroundResource(TR.drawable.gg_ui_eye);
                    passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

                } else {
                    eyeButton.setBackgroundResource(TR.drawable.gg_ui_eye_not_click);
                    passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                passwordVisible = !passwordVisible;
            }
        });

        // set submit listener
        v.findViewById(TR.id.gg_btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding whitespace is dropped first, so " 1234 " is checked and sent as
                // "1234".
                String code = codeInput.getInputText().trim().toString();
                String password = passwordInput.getInputText().trim().toString();
                // validate code && password
                if (!validateCode(code)) {
                    codeInput.showErrorState();
                    return;
                }
                if (!validatePassword(password)) {
                    passwordInput.showErrorState();
                    return;
                }
                // submit to server
                new ResetPasswordRequest(mobile, code, password) {
                    @Override
                    protected void onFailed(int errorCode, String msg) {
                        showErrorAndReturn(msg);
                    }

                    @Override
                    protected void onPasswordReset(String mobile, String password) {
                        // The mobile number and password handed back by the reset callback are
                        // used to log in at once.
                        new LoginRequest(mobile, password) {
                            @Override
                            protected void onLoginSuccess(String mobile, String username,
                                String password, String userId, String displayName,
                                String loginToken) {
                                // The controller is notified before closeLogin(false) finishes the
                                // activity, so no cancel event is sent.
                                GalvolinController.getInstance()
                                    .notifyNormalLoginSuccess(mobile, username, password, userId,
                                        displayName, loginToken);
                                closeLogin(false);
                            }

                            @Override
                            protected void onLoginFailed(int errorCode, String msg) {
                                showErrorAndReturn(msg);
                            }
                        }.connect();
                    }
                }.connect();
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Relies on onCreateView having created timer. Starting it here begins the countdown as
        // soon as the stage is shown.
        timer.start();
    }

    /**
     * An inner class, so its callbacks update the getCodeButton of the fragment instance that
     * created it. Because timer is static, this is the instance whose onCreateView ran last.
     */
    class ResendCountdownTimer extends CountDownTimer {


        public ResendCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            Debug.d("RestorePasswordByPhoneNumberStage", "onFinish ");
            // Re-enables the button and restores its label after the full 60 seconds.
            getCodeButton.setEnabled(true);
            getCodeButton.setText(TR.string.gg_get_verify_code);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            Debug.d("RestorePasswordByPhoneNumberStage", "onTick " + millisUntilFinished);
            getCodeButton.setEnabled(false);
            // Whole seconds, rounded down: 42500 ms shows "42 s".
            getCodeButton.setText(millisUntilFinished / 1000 + " s");

        }

    }


}

/*
 * Collects the SMS code for the number passed in the arguments. It registers that number with the
 * code and optional password, then logs in with the credentials the server returns. A 60 s
 * ResendCountdownTimer, held in a static field, disables and relabels the resend view until it
 * finishes. Resending cancels the timer and restarts it once a new code is sent. While
 * registration is in flight, setResendBlocked makes the resend view unclickable, and every end of
 * the request chain unblocks it. Going back cancels the timer and returns to the phone stage.
 */
package com.galvolin.ui.origin;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.network.IdentifyCodeRequest;
import com.galvolin.network.LoginRequest;
import com.galvolin.network.RegisterMobileRequest;
import app.ui.form.FormFieldValidator;
import com.galvolin.utils.Debug;
import com.galvolin.utils.TR;

/**
 * 用户填写收到的验证码
 *
 */
public class VerifyCodeStage extends BaseLoginStage {
    /**
     * Static, so one timer is shared by every instance. Each onCreateView cancels it and replaces
     * it with a fresh 60 s one.
     */
    private static ResendCountdownTimer resendTimer;

    /**
     * Written by the timer callbacks and by setResendBlocked. The timer toggles enabled while the
     * confirm flow toggles clickable, which are separate view properties.
     */
    private TextView resendButton;
    private FormFieldValidator codeInput;


    private String mobile;
    /**
     * Read from the arguments, which may leave it null, and passed unchanged to
     * RegisterMobileRequest.
     */
    private String password;
    private String notExistMessage = null; //提示的是用户不存在

    /**
     * Posts the change through runOnUiThread, so it can be called from request callbacks as well
     * as click handlers. It does nothing once the stage is detached and getActivity returns null.
     */
    private void setResendBlocked(final boolean blocked) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resendButton.setClickable(!blocked);
                }
            });
        }

    }
    @Override
    protected void clearInputs() {
        // codeInput is set in onCreateView, so this requires the view to exist.
        codeInput.setText("");
        super.clearInputs();
    }

    @Override
    protected void onBack() {
        // Stops the countdown so it does not keep writing to this stage's button after leaving.
        // The timer is still null if no stage has created one yet.
        if (resendTimer != null) {
            resendTimer.cancel();
        }
        ((OriginalLoginActivity) getActivity()).backToPhoneStage();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(notExistMessage==null) {
            // Resolved on attach because getString needs a context.
            notExistMessage = getString(TR.string.gg_phone_number_not_exist);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments must be non-null here. A missing mobile sends the user back, and no view is
        // built.
        mobile = getArguments().getString("mobile");
        password = getArguments().getString("password");

        if (mobile == null) {
            onBack();
            return null;
        }

        // 60 000 ms in total, ticking every 1000 ms. onTick shows the whole seconds left. A
        // countdown of an earlier view is cancelled before it is replaced.
        if (resendTimer != null) {
            resendTimer.cancel();
        }
        // For example, a tick with 59 999 ms left shows 59 s after integer division.
        resendTimer = new ResendCountdownTimer(60*1000, 1000);
        resendTimer.start();

        View view = inflater.inflate(TR.layout.gg_verification_code, null);

        view.findViewById(TR.id.gg_iv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });
        view.findViewById(TR.id.gg_iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeLogin(true);
            }
        });

        resendButton = view.findViewById(TR.id.gg_tv_resend);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view is disabled on every tick, so clicks normally arrive only after
                // onFinish. The timer is cancelled first. A successful request restarts it from
                // the full 60 s, while a failed one leaves it stopped.
                resendTimer.cancel();
                new IdentifyCodeRequest(mobile) {
                    @Override
                    protected void onFailure(int errno, String errmsg) {
                        showErrorAndReturn(errmsg);
                    }

                    @Override
                    protected void onSuccess() {
                        resendTimer.start();
                    }
                }.connect();
            }
        });
        codeInput = new FormFieldValidator(
                view.findViewById(TR.id.gg_et_verify_code),
                view.findViewById(TR.id.gg_iv_verify_code_clear),
                view.findViewById(TR.id.gg_iv_verify_code_alert)
        );
        view.findViewById(TR.id.gg_btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resend is blocked before validation so it cannot fire during registration. Every
                // exit below unblocks it, including invalid input, register failure, and login
                // success or failure.
                VerifyCodeStage.this.setResendBlocked(true);

                String code = codeInput.getInputText().trim().toString();
                if (!validateCode(code)) {
                    codeInput.showErrorState();
                    VerifyCodeStage.this.setResendBlocked(false);
                    return;
                }
                // After registering, this logs in with the mobile and password returned by the
                // server rather than the stage's fields. Registration is reported before the
                // login.
                new RegisterMobileRequest(mobile, code, password){
                    @Override
                    protected void onRegisterSuccess(String userId,String displayName, String mobile, String password) {
                        GalvolinController.getInstance().notifyRegisterSuccess(null,null,null);
                        new LoginRequest(mobile, password) {
                            @Override
                            protected void onLoginSuccess(String mobile, String username, String password, String userId, String displayName,String loginToken) {
                                GalvolinController.getInstance().notifyNormalLoginSuccess(mobile, username, password, userId, displayName,loginToken);
                                VerifyCodeStage.this.setResendBlocked(false);
                                VerifyCodeStage.this.closeLogin(false);
                            }

                            @Override
                            protected void onLoginFailed(int errno, String errmsg) {
                                VerifyCodeStage.this.setResendBlocked(false);
                                showErrorAndReturn(errmsg);
                            }
                        }.connect();
                    }

                    @Override
                    protected void onFailure(int errno, String errmsg) {
                        VerifyCodeStage.this.setResendBlocked(false);
                        showErrorAndReturn(errmsg);
                    }
                }.connect();
            }
        });
        // Formats the number as 3-4-rest, so 12345678901 becomes 123-4567-8901. A number shorter
        // than 7 characters throws, the exception is logged, and the view keeps its layout text.
        try {
            ((TextView) view.findViewById(TR.id.gg_tv_check_verification_code_mobile)).setText(
                    mobile.substring(0, 3) + "-" +
                            mobile.substring(3, 7) + "-" +
                            mobile.substring(7)
            );
        } catch (Exception e) {
            Debug.w("mobile-phone-number exception: " + e);
        }
        return view;
    }

    /**
     * An inner class, so its callbacks write to resendButton of the stage instance that created
     * it.
     */
    class ResendCountdownTimer extends CountDownTimer {
        public ResendCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            Debug.d("RestorePasswordByPhoneNumberStage", "onFinish ");
            resendButton.setEnabled(true);
            resendButton.setText(TR.string.gg_get_verify_code);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            Debug.d("RestorePasswordByPhoneNumberStage", "onTick " + millisUntilFinished);
            resendButton.setEnabled(false);
            // Integer division truncates, so 4 500 ms left shows 4 s.
            resendButton.setText(millisUntilFinished / 1000 + " s");
        }
    }
}

/*
 * Login stage where the user enters a six-digit SMS code sent to the number in the "mobile"
 * argument. Creating the view requests a code immediately, and each successful request starts a
 * 60-second countdown on the resend button. Typing goes into a transparent EditText whose
 * characters are mirrored into six TextViews. Any deletion clears everything, and reaching six
 * characters sends a login-with-code request. Success notifies the controller (and also
 * registration when isNewUser is "2") and closes login. Failure toasts and returns to the login
 * home. onDestroyView cancels the countdown.
 */
package com.galvolin.ui.origin;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.network.IdentifyCodeRequest;
import com.galvolin.network.LoginWithCodeRequest;
import com.galvolin.utils.Debug;
import com.galvolin.utils.TR;

public class SmsCodeStage extends BaseLoginStage {
    
    /**
     * Set in onCreateView before setupViews runs, since setupViews looks up every view through it.
     */
    private View rootView;
    private String mobile;
    private CountDownTimer countdownTimer;
    private Button getCodeButton;
    
    /**
     * Disables the button for 60 seconds and shows whole seconds left, so 42500 ms shows "42s".
     * An earlier timer is cancelled first, so the field holds the only running one, which
     * onDestroyView cancels.
     */
    private void startCountdown(Button sendCodeButton) {
        sendCodeButton.setEnabled(false);
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }

        // 初始化倒计时器
        countdownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // 每秒更新按钮文本
                long secondsUntilEnd = millisUntilFinished / 1000;
                sendCodeButton.setText(secondsUntilEnd + "s");
            }
            
            @Override
            public void onFinish() {
                // 倒计时结束，恢复按钮状态
                sendCodeButton.setText("获取验证码");
                sendCodeButton.setEnabled(true);
            }
        }.start();
    }
    
    private void sendCode() {
        // Runs on entry and on each button press. The button is only disabled after a request
        // succeeds, so every press before then sends another request.
        new IdentifyCodeRequest(mobile) {

            @Override
            protected void onFailure(int errorCode, String msg) {
                // 发送失败时的提示
                GalvolinController.getInstance().showToast("验证码获取失败，请稍后重试");
            }

            @Override
            protected void onSuccess() {
                // Posted to the main thread so the button update and the new CountDownTimer, which
                // needs a looper, run there.
                GalvolinController.getInstance().post2MainThread(new Runnable() {
                    @Override
                    public void run() {
                        // 开始60秒倒计时
                        startCountdown(getCodeButton);
                        GalvolinController.getInstance().showToast("验证码已发送");

                    }
                });
            }
        }.connect();
    }
    
    private void setupViews() {
        if (mobile != null) {

            // Keeps the first three and last four characters: "13812345678" becomes "138****5678".
            String mobileShow = mobile.substring(0, 3) + "****" + mobile.substring(mobile.length() - 4);
            TextView mobileTextView = rootView.findViewById(TR.id.gg_tv_mobile);
            mobileTextView.setText("发送至" + mobileShow);

        }
        
        // The host activity must be an OriginalLoginActivity for this cast.
        rootView.findViewById(TR.id.gg_iv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OriginalLoginActivity) getActivity()).backFromSmsCode();
            }
        });
        
        // 获取验证码按钮事件 - 重新发送验证码，成功后开始60秒倒计时
        getCodeButton = rootView.findViewById(TR.id.gg_btn_get_code);

        
        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                sendCode();
            }
        });
        
        // 验证码输入框的逻辑
        EditText codeInput = rootView.findViewById(TR.id.gg_et_mobile_input);
        TextView tv1 = rootView.findViewById(TR.id.gg_tv_code_1);
        TextView tv2 = rootView.findViewById(TR.id.gg_tv_code_2);
        TextView tv3 = rootView.findViewById(TR.id.gg_tv_code_3);
        TextView tv4 = rootView.findViewById(TR.id.gg_tv_code_4);
        TextView tv5 = rootView.findViewById(TR.id.gg_tv_code_5);
        TextView tv6 = rootView.findViewById(TR.id.gg_tv_code_6);

        // 设置输入框透明
        codeInput.setTextColor(Color.TRANSPARENT);
        codeInput.setBackgroundColor(Color.TRANSPARENT);

        // 跟踪前一次文本长度
        final int[] previousLength = new int[1];
        // 防止循环触发
        final boolean[] isUpdatingText = new boolean[1];

        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // 记录删除前的文本长度
                previousLength[0] = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // s.clear() below fires this watcher again. The flag makes that nested call return
                // at once.
                if (isUpdatingText[0]) {
                    return;
                }

                // 检测是否是删除操作（当前长度小于之前长度）
                int currentLength = s.length();
                int prevLength = previousLength[0];

                // Example: going from "1234" (4) to "123" (3) clears the input and all six boxes,
                // so the user retypes from the start.
                if (currentLength < prevLength) {
                    // 删除操作：重置输入框和所有显示
                    isUpdatingText[0] = true;
                    s.clear(); // 清空输入框
                    tv1.setText("");
                    tv2.setText("");
                    tv3.setText("");
                    tv4.setText("");
                    tv5.setText("");
                    tv6.setText("");
                    isUpdatingText[0] = false;
                    return; // 不执行后续逻辑
                }

                // Example: "123" fills boxes one to three and empties the rest. Characters after
                // the sixth are not shown, and login fires only at exactly six.
                String input = s.toString();
                int length = input.length();

                // 更新显示（仅在输入时生效）
                tv1.setText(length > 0 ? input.substring(0, 1) : "");
                tv2.setText(length > 1 ? input.substring(1, 2) : "");
                tv3.setText(length > 2 ? input.substring(2, 3) : "");
                tv4.setText(length > 3 ? input.substring(3, 4) : "");
                tv5.setText(length > 4 ? input.substring(4, 5) : "");
                tv6.setText(length > 5 ? input.substring(5, 6) : "");

                // 当输入达到6位时触发登录
                if (length == 6) {
                    // A new request is sent each time the text reaches six characters.
                    new LoginWithCodeRequest(mobile, input) {
                        @Override
                        protected void onLoginFailed(int errorCode, String msg) {
                            // Posted to the main thread before toasting and switching to the login
                            // home.
                            GalvolinController.getInstance().post2MainThread(new Runnable() {
                                @Override
                                public void run() {
                                    showErrorAndReturn(msg);
                                }
                            });
                        }
                        
                        @Override
                        protected void onLoginSuccess(String mobile, String userId, String displayName, String loginToken, String isNewUser) {
                            GalvolinController.getInstance().notifyLoginByCode(mobile, userId, displayName, loginToken, isNewUser);
                            Debug.d("LoginUser : " + isNewUser);
                            // "2" adds a registration notification with null arguments after the
                            // login notification.
                            if (isNewUser.equals("2")) {
                                Debug.i(" isNewUser notify Register ");
                                GalvolinController.getInstance().notifyRegisterSuccess(null, null, null);
                            }
                            
                            // Passing false finishes the activity without a cancel event.
                            closeLogin(false);
                        }
                    }.connect();
                }
            }
        });
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        
        // Not attached to container here; the fragment framework adds the returned view itself.
        rootView = inflater.inflate(TR.layout.gg_sms_code_stage, container, false);
        
        // 获取手机号参数
        Bundle arguments = getArguments();
        if (arguments != null) {
            mobile = arguments.getString("mobile");
        }
        
        setupViews();
        // 进入页面自动发送验证码
        sendCode();
        return rootView;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 停止并释放倒计时器
        if (countdownTimer != null) {
            // Cancelling stops ticks from touching the old view's button. Clearing the field means
            // the next startCountdown has nothing stale to cancel.
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }
}

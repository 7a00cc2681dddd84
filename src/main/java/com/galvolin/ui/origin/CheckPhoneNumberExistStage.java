/*
 * Lets a user enter a phone number, asks the server whether an account exists for it, and moves on
 * to the verification-code stage only when it does. The verify button validates the input and
 * throttles repeated taps, then chains ExistsUserRequest into IdentifyCodeRequest. A registered
 * number gets a code sent, and the number is handed to showVerifyCodeStage under the key "mobile".
 * An unregistered number or any request failure goes to showErrorAndReturn instead. Back
 * navigation chooses channel login or account login, and a help button opens a signed web page
 * through the system.
 */
package com.galvolin.ui.origin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.network.ExistsUserRequest;
import com.galvolin.network.IdentifyCodeRequest;
import com.galvolin.network.NetworkUtil;
import app.ui.form.FormFieldValidator;
import com.galvolin.utils.Debug;
import com.galvolin.utils.TR;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 校验用户是否存在
 *
 */
public class CheckPhoneNumberExistStage extends BaseLoginStage {
    /**
     * Built in onCreateView, so clearInputs must not run before the view exists.
     */
    private FormFieldValidator inputField;
    private String notExistMessage = null; //提示的是用户不存在
    /**
     * Time in ms of the last accepted verify tap. It starts at 0, so the first tap passes the 3000
     * ms throttle on any real clock.
     */
    private long lastClickTime = 0;

    @Override
    protected void clearInputs() {
        inputField.setText("");
        super.clearInputs();
    }

    @Override
    protected void onBack() {
        // Follows the same branch as the return button. For channel id "139" together with the app
        // id string compared here, the stage goes to channel login; otherwise it goes to account
        // login.
        if((GalvolinController.getInstance().getChannelId().equals("139")&&GalvolinController.getInstance().getAppId().equals("YOUR_APP_ID"))){
            ((OriginalLoginActivity) getActivity()).showChannelLogin();
            return;
        }
        ((OriginalLoginActivity) getActivity()).showAccountLogin();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (notExistMessage == null) {
            // Resolved once on attach because getString needs a context. The message is shown
            // later from the existence callback.
            notExistMessage = getString(TR.string.gg_phone_number_not_exist);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the XML root's layout params are not resolved against a
        // container.
        View view = inflater.inflate(TR.layout.gg_check_phone_number_exist, null);
        view.findViewById(TR.id.gg_iv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //渠道139,跳转channel_login
                if((GalvolinController.getInstance().getChannelId().equals("139")&&GalvolinController.getInstance().getAppId().equals("YOUR_APP_ID"))){
                    ((OriginalLoginActivity) getActivity()).showChannelLogin();
                    return;
                }
                ((OriginalLoginActivity) getActivity()).showAccountLogin();
            }
        });
        view.findViewById(TR.id.gg_iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeLogin(true);
            }
        });

        inputField = new FormFieldValidator(
                view.findViewById(TR.id.gg_et_phone_number),
                view.findViewById(TR.id.gg_iv_phone_number_clear),
                view.findViewById(TR.id.gg_iv_phone_number_alert)
        );
        view.findViewById(TR.id.gg_btn_verification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed before validation, so surrounding spaces do not fail validateMobile.
                // Invalid input only marks the field and sends nothing.
                final String mobile = inputField.getInputText().trim().toString();
                if (!validateMobile(mobile)) {
                    inputField.showErrorState();
                    return;
                }
                long currentTime = System.currentTimeMillis();
                // Taps within 3000 ms of the last accepted one are dropped silently. For example,
                // a tap accepted at 10 000 and another at 12 500 gives 2 500, so the second is
                // ignored. Only accepted taps move lastClickTime, and invalid numbers never reach
                // this check.
                if (currentTime - lastClickTime > 3000) {
                    Debug.i("currentTime - lastClickTime : " + (currentTime - lastClickTime));
                    lastClickTime = currentTime;
                    new ExistsUserRequest("0", mobile) {
                        @Override
                        protected void onFailure(int errno, String errmsg) {
                            Debug.w("CheckPhoneNumberExistStage", "onVerifyFailed " + errno + " , " + errmsg);
                            // Server errors are shown with the server's own message.
                            showErrorAndReturn(errmsg);
                        }

                        @Override
                        protected void onSuccess(String account, String mobile) {
                            Debug.w("CheckPhoneNumberExistStage", "username " + account + " , " + mobile);
                            // 返回0表示该手机号未注册，无法找回密码，直接提示不存在
                            showErrorAndReturn(notExistMessage);
                        }

                        @Override
                        protected void onUserExists() {
                            // 返回-107表示该手机号已注册，发送验证码以重置密码
                            new IdentifyCodeRequest(mobile) {
                                @Override
                                protected void onFailure(int errno, String errmsg) {
                                    showErrorAndReturn(errmsg);
                                }

                                @Override
                                protected void onSuccess() {
                                    //显示填写验证码界面
                                    Bundle args = new Bundle();
                                    // VerifyCodeStage reads this key in onCreateView and goes back
                                    // to the phone stage when it is missing.
                                    args.putString("mobile", mobile);
                                    ((OriginalLoginActivity) getActivity()).showVerifyCodeStage(args);
                                }
                            }.connect();
                        }
                    }.connect();

                }
            }
        });
        view.findViewById(TR.id.gg_btn_contacts_customer_service).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Map<String, String> params = new HashMap<String, String>();
                params.put("app_id", GalvolinController.getInstance().getAppId());
                params.put("channel_id", GalvolinController.getInstance().getChannelId());
                // app_id and channel_id are signed into one query string. That string is then
                // URL-encoded as the single value of parameter a, so its own & and = characters do
                // not split the outer URL.
                String queryString = NetworkUtil.buildSignedParams(params);
                StringBuilder sb = new StringBuilder();
                sb.append("a=");
                try {
                    sb.append(URLEncoder.encode(queryString, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                sb.append("&");
                // The result has the form host/privacy/game_help?a=<encoded>&. It is opened with
                // ACTION_VIEW, so the system picks the app that handles it.
                intent.setData(Uri.parse(NetworkUtil.getHostAddress() + "/privacy/game_help?"+sb.toString()));
                startActivity(intent);
            }
        });
        return view;
    }
}

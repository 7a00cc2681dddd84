/*
 * Main login screen, offering phone-number login, guest login, a switch to account login and, when
 * remote config enables them, WeChat and Douyin login. Every login action here first checks
 * privacyAllowed, which the agreement checkbox listener keeps current. onCreateView picks one of
 * two layouts from the DynamicConfig flags. Only the third-party layout registers an event
 * handler, which closes the stage on a UserLoginEvent with result 0, and onDestroy unregisters it.
 * Mobile login hands the number to OriginalLoginActivity. Guest login calls the server itself and
 * reports the outcome through GalvolinController.
 */
package com.galvolin.ui.origin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.galvolin.engine.GalvolinPlatform;
import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.event.Handle;
import com.galvolin.event.UserLoginEvent;
import com.galvolin.event.handler.EventHandler;
import com.galvolin.network.GuestLoginRequest;
import app.ui.form.FormFieldValidator;
import app.milevio.LinkTextBuilder;
import login.LoginAdapter;
import login.LoginCallback;
import login.LoginPlatform;
import com.galvolin.utils.Debug;
import com.galvolin.utils.DynamicConfig;
import com.galvolin.utils.TR;

public class LoginByCodeStage extends BaseLoginStage {
    /**
     * Root of whichever layout onCreateView inflated. initView and setupPrivacyAgreement find all
     * their views through it, so they must run after inflation.
     */
    private View rootView;
    private PopupWindow popupWindow;
    private FormFieldValidator mobileInput;
    /**
     * Mirrors the agreement checkbox. It starts false, so every gated action is refused with a
     * toast until the box is ticked.
     */
    private Boolean privacyAllowed = false;
    //第三方登录 微信登录与抖音登录是否显示
    private Boolean thirdPartyEnabled = false;
    // 第三方布局时注册的登录事件处理，onDestroy 时注销
    private EventHandler loginEventHandler;


    /**
     * Refused with the agreement toast until privacy is accepted. The guest button checks for a
     * persistent device id before calling this.
     */
    private void guestLogin(){
        if (!privacyAllowed){
            Toast.makeText(getActivity(),TR.string.gg_register_agreement_text,Toast.LENGTH_LONG).show();
            return;
        }
        new GuestLoginRequest() {
            @Override
            protected void onFailure(int errno, String errmsg) {
                showErrorAndReturn(errmsg);
            }

            @Override
            protected void onSuccess(String userId, String loginToken, String displayName, boolean isRegister) {
                //游客模式走注册代码
                if (isRegister) {
                    GalvolinController.getInstance().notifyRegisterSuccess(null,null,null);
                }
                GalvolinController.getInstance().notifyGuestLoginSuccess(userId, loginToken, displayName);
                closeLogin(false);
            }
        }.connect();
    }

    private void setupPrivacyAgreement() {
        // Turns the agreement text into links for the two quoted titles. The click index is
        // ignored, so either link opens the same privacy screen.
        LinkTextBuilder.builder()
                .addLink(
                        getResources().getString(TR.string.gg_register_agreement_document_text),
                        getResources().getColor(TR.color.gg_privacy_link_color),
                        new LinkTextBuilder.OnLinkClickListener() {
                            @Override
                            public void onLinkClick(int index) {
                                GalvolinPlatform.showPrivacy(getActivity());
                            }
                        },
                        "《用户协议》", "《隐私政策》"
                )
                .applyTo(rootView.findViewById(TR.id.gg_agree_agreement_tv));

        ((CheckBox)rootView.findViewById(TR.id.gg_checkbox_privacy)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Reads isChecked rather than the listener argument; both carry the new checked
                // state.
                privacyAllowed = compoundButton.isChecked();
                Debug.d("LoginByCodeStage","isPrivacyAllowed "+String.valueOf(privacyAllowed));
            }
        });
    }
    private void registerLoginEventHandler() {

        // Registered only when the third-party layout is in use, and unregistered in onDestroy.
        // Any login event with result 0 closes this stage.
        loginEventHandler = new EventHandler() {
            @Handle(UserLoginEvent.class)
            private void onLogin(UserLoginEvent event) {
                // Only result 0 closes the stage; any other result leaves it open.
                if (event.getResult() == 0) {
                    closeLogin(false);
                }

            }
        };
        GalvolinPlatform.getInstance().registerEventHandler(loginEventHandler);
    }
    private void initView() {
        Debug.d("LoginByCodeStage", "initView");
        // Phone input with its clear and alert icons; mobileLogin reads it and flags it on error.
        mobileInput = new FormFieldValidator(rootView.findViewById(TR.id.gg_et_mobile),
                rootView.findViewById(TR.id.gg_iv_mobile_clear),
                rootView.findViewById(TR.id.gg_iv_mobile_alert));
        setupPrivacyAgreement();

        rootView.findViewById(TR.id.gg_iv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeLogin(true);
            }
        });
        rootView.findViewById(TR.id.gg_iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeLogin(true);
            }
        });
        rootView.findViewById(TR.id.gg_btn_mobile_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobileLogin();
            }
        });
        rootView.findViewById(TR.id.gg_btn_guest_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guest login needs a device id that persists. Without one, a toast explains the
                // problem and no request is sent.
                if (GalvolinController.getInstance().getSystemInfo().isUdidPersistence){
                    guestLogin();
                }else {
                    Toast.makeText(getContext(),"无法获取安全的设备标识，若需要游客模式进入，请检查权限设置后重新进入游戏!",Toast.LENGTH_LONG).show();
                }
            }
        });
        rootView.findViewById(TR.id.gg_btn_account_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Even switching to the account login stage is gated on the agreement.
                if (!privacyAllowed){
                    Toast.makeText(getActivity(),TR.string.gg_register_agreement_text,Toast.LENGTH_SHORT).show();
                    return;
                }
                ((OriginalLoginActivity) getActivity()).showAccountLogin();
            }
        });
        // Looked up in either layout, but only touched when thirdPartyEnabled is set, that is,
        // when the third-party layout was inflated.
        LinearLayout wxLogin = rootView.findViewById(TR.id.gg_ll_wx_login);
        if(thirdPartyEnabled) {
            // A flag value of 0 shows the WeChat button and any other value hides it. The click
            // listener is attached either way.
            if ( DynamicConfig.wxLogin == 0){
                wxLogin.setVisibility(View.VISIBLE);
            }else {
                wxLogin.setVisibility(View.GONE);
            }

            wxLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!privacyAllowed){
                        Toast.makeText(getActivity(),TR.string.gg_register_agreement_text,Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Debug.i("LoginByCodeStage", "loginByWx:微信登录");
                    LoginAdapter loginAdapter = LoginAdapter.getInstance();
                    LoginPlatform type = LoginPlatform.WECHAT;
                    boolean isWeChatAvailable = loginAdapter.isAvailable(type);
                if (isWeChatAvailable) {
                    // The flow is closed right after login is started, without waiting for a
                    // result. The callback logs whatever result and message it receives and toasts
                    // the message as a WeChat login failure.
                    loginAdapter.login(getActivity(), type, new LoginCallback() {
                        @Override
                        public void onResult(int result, String message) {
                            Debug.w("LoginByCodeStage", "微信登录失败: " + result + ", " + message);
                            GalvolinController.getInstance().showToast("微信登录失败: " + message);
                        }
                    });
                    closeLogin(false);
                } else {
                    Toast.makeText(getContext(), "未安装微信客户端", Toast.LENGTH_SHORT).show();
                }
            }
            });
        }

        LinearLayout dyLogin = rootView.findViewById(TR.id.gg_ll_dy_login);
        if(thirdPartyEnabled) {

            // Same rule as WeChat: 0 shows the Douyin button and other values hide it.
            if ( DynamicConfig.dyLogin == 0){
                dyLogin.setVisibility(View.VISIBLE);
            }else {
                dyLogin.setVisibility(View.GONE);
            }

            dyLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!privacyAllowed){
                        Toast.makeText(getActivity(),TR.string.gg_register_agreement_text,Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Debug.i("LoginByCodeStage", "loginByDy:抖音登录");
                    LoginAdapter loginAdapter = LoginAdapter.getInstance();
                    LoginPlatform type = LoginPlatform.DOUYIN;
                    boolean available = loginAdapter.isAvailable(type);
                    if (available) {
                        // As with WeChat, closeLogin(false) runs immediately after login is
                        // started.
                        loginAdapter.login(getActivity(), type, new LoginCallback() {
                            @Override
                            public void onResult(int result, String message) {
                                Debug.w("LoginByCodeStage", "抖音登录失败: " + result + ", " + message);
                                GalvolinController.getInstance().showToast("抖音登录失败: " + message);
                            }
                        });
                        closeLogin(false);
                    } else {
                        Toast.makeText(getContext(), "抖音客户端不可用", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void mobileLogin() {
        // Validation runs before the privacy check, so an invalid number is flagged without
        // showing the agreement toast.
        String mobile = mobileInput.getInputText().trim();
        if (!validateMobile(mobile)) {
            mobileInput.showErrorState();
            return;
        }
        if (!privacyAllowed){
            Toast.makeText(getActivity(),TR.string.gg_register_agreement_text,Toast.LENGTH_LONG).show();
            return;
        }
        ((OriginalLoginActivity) getActivity()).loginWithMobile(mobile);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Debug.d("LoginByCodeStage", "onCreateView");
        // If either third-party flag is 0, the third-party layout is used. In that case
        // thirdPartyEnabled is set before initView reads it, and the login handler is registered.
        // Otherwise the plain code layout is used and no handler exists.
        if (DynamicConfig.wxLogin == 0 ||DynamicConfig.dyLogin == 0) {
            rootView = inflater.inflate(TR.layout.gg_login_by_third_platform, container, false);
            thirdPartyEnabled = true;
            registerLoginEventHandler();
        } else {
            rootView = inflater.inflate(TR.layout.gg_login_by_code_stage, container, false);
        }
        initView();
        return rootView;
    }

    @Override
    public void onDestroy() {
        popupWindow = null;
        // Null when the plain layout was used, so there is nothing to unregister.
        if (loginEventHandler != null) {
            GalvolinPlatform.getInstance().unRegisterEventHandler(loginEventHandler);
        }
        super.onDestroy();
    }
}

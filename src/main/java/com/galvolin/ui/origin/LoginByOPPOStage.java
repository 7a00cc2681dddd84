/*
 * Login screen variant offering phone-number login, a forgot-password link and an OPPO login
 * button. The privacy checkbox writes privacyAllowed, and both phone login and OPPO login require
 * it; forgot-password is not gated. Phone login validates the number and hands it to
 * OriginalLoginActivity. OPPO login asks GalvolinPlatform to start it and then finishes the
 * hosting activity.
 */
package com.galvolin.ui.origin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.galvolin.engine.GalvolinPlatform;
import app.ui.form.FormFieldValidator;
import app.milevio.LinkTextBuilder;
import com.galvolin.utils.Debug;
import com.galvolin.utils.TR;

public class LoginByOPPOStage extends BaseLoginStage {
    private View rootView;
    private PopupWindow popupWindow;
    private FormFieldValidator mobileInput;
    /**
     * Starts false; the checkbox listener set in setupPrivacyAgreement is its only writer.
     */
    private Boolean privacyAllowed = false;

    private void setupPrivacyAgreement() {
        // Same agreement links as the code login stage; both titles open the privacy screen.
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
                privacyAllowed = compoundButton.isChecked();
                Debug.d("LoginByOPPOStage","isPrivacyAllowed "+String.valueOf(privacyAllowed));
            }
        });
    }

    private void initView() {
        Debug.d("LoginByOPPOStage", "initView");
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
                onMobileLogin();
            }
        });
        // Not gated on the agreement, unlike the two login buttons.
        rootView.findViewById(TR.id.gg_btn_forget_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OriginalLoginActivity) getActivity()).showForgetPassword();
            }
        });
        rootView.findViewById(TR.id.gg_btn_oppo_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!privacyAllowed){
                    Toast.makeText(getActivity(),TR.string.gg_register_agreement_text,Toast.LENGTH_LONG).show();
                    return;
                }
                // After OPPO login is requested, the hosting activity is finished directly rather
                // than through closeLogin.
                GalvolinPlatform.requestLoginByOPPO();
                getActivity().finish();
            }
        });
    }

    private void onMobileLogin() {
        // The number is validated before privacy is checked, so a bad number is flagged even while
        // the agreement is unticked.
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
        Debug.d("LoginByOPPOStage", "onCreateView");
        // A single layout is used here and no login event handler is registered.
        rootView = inflater.inflate(TR.layout.gg_login_by_oppo_stage, container, false);
        initView();
        return rootView;
    }

    @Override
    public void onDestroy() {
        popupWindow = null;
        super.onDestroy();
    }
}

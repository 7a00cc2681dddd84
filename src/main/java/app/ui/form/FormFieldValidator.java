/*
 * Wires an EditText to a clear button and an error icon. The clear button shows only while the
 * field has focus and holds text, and tapping it empties the field. When the field loses focus,
 * its String tag picks a VerifyUtil check, and a failing check toasts the returned message and
 * shows the error icon for three seconds. lastPassword is static, shared by every instance, and
 * set whenever a registpassword field loses focus.
 */
package app.ui.form;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.utils.VerifyUtil;

public class FormFieldValidator
{
    static String lastPassword;
    protected EditText inputField;
    protected ImageView clearButton;
    protected ImageView errorIcon;

    public FormFieldValidator(final EditText field, ImageView clear, ImageView error)
    {
        inputField = field;
        clearButton = clear;
        errorIcon = error;
        field.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable editable)
            {
                int visibleFlag;
                // The text watcher and the focus listener apply the same rule, so the clear button
                // stays in step whichever of the two changes.
                if ((editable.length() > 0) && (inputField.hasFocus()))
                    visibleFlag = View.VISIBLE;

                else
                    visibleFlag = View.GONE;

                clearButton.setVisibility(visibleFlag);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });
        field.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View view, boolean focus)
            {
                int visibleFlag;
                if ((focus) && (inputField.getText().length() > 0))
                    visibleFlag = View.VISIBLE;

                else
                    visibleFlag = View.GONE;

                clearButton.setVisibility(visibleFlag);
                // The tag is cast to String, so a field tagged with any other type throws here,
                // and an untagged field skips validation.
                String tag = (String)inputField.getTag();
                String text = inputField.getText().toString();
                // focus is not on & tag is available to check
                if (!inputField.hasFocus() && tag != null){
                    if (tag.equals("registName"))
                    {
                        if (!validateRegisterName(text))
                            showErrorState();

                    }else if (tag.equals("registpassword"))
                    {
                        // The text is stored before the check, so even an invalid password becomes
                        // lastPassword.
                        lastPassword = text;
                        if (!validatePassword(text))
                            showErrorState();

                    }else if (tag.equals("registeremail"))
                    {
                        if (text != null && !validateEmail(text))
                            showErrorState();

                    }else if (tag.equals("bindemail"))
                    {
                        if (!validateEmail(text))
                            showErrorState();

                    }else if (tag.equals("mobile"))
                    {
                        if (!validateMobile(text))
                            showErrorState();

                    }else if (tag.equals("code"))
                    {
                        if (!validateCode(text))
                            showErrorState();

                    }else if (tag.equals("answer"))
                    {
                        // security answer cannot be empty
                        if (text == null || "".equals(text)) {
                            // The answer check uses no VerifyUtil call: an empty answer fails with
                            // its own message.
                            showErrorState();
                            showMessage("安全问题答案不能为空");
                        }
                    }
                }

            }
        });
        clear.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Clearing fires afterTextChanged, which then hides the clear button because the
                // text is empty.
                inputField.post(new Runnable()
                {
                    public void run()
                    {
                        inputField.setText("");
                    }
                });
            }
        });
    }

    public void showErrorState()
    {
        // The clear button is hidden at the moment the error icon appears.
        clearButton.setVisibility(View.GONE);
        errorIcon.setVisibility(View.VISIBLE);
        // When the delay ends, the icon hides and the clear button is recomputed from focus and
        // text at that moment, e.g. a focused field with text shows it again.
        errorIcon.postDelayed(new Runnable()
        {
            public void run()
            {
                errorIcon.setVisibility(View.GONE);
                int visibleFlag;
                if (inputField.hasFocus() && inputField.getText().length() > 0)
                    visibleFlag = View.VISIBLE;

                else
                    visibleFlag = View.GONE;

                clearButton.setVisibility(visibleFlag);
            }
        }
        , 3000L);
    }

    public void setText(String text)
    {
        inputField.setText(text);
    }
    public String getInputText(){
        return inputField.getText().toString();
    }

    protected void showMessage(String message)
    {
        // Messages are shown through the GalvolinController singleton's showToast.
        GalvolinController.getInstance().showToast(message);
    }

    /**
     * Each validator returns true when VerifyUtil gives null. Any other result is toasted as the
     * error message and the validator returns false.
     */
    protected boolean validateCode(String text)
    {
        String res = VerifyUtil.verifyCode(text);
        if (res != null){
            showMessage(res);
            return false;
        }
        return true;
    }

    protected boolean validateEmail(String text)
    {
        String res = VerifyUtil.verifyEmail(text);
        if (res != null){
            showMessage(res);
            return false;
        }
        return true;
    }

    protected boolean validateMobile(String text)
    {
        String res = VerifyUtil.verifyMobile(text);
        if (res != null){
            showMessage(res);
            return false;
        }
        return true;
    }

    protected boolean validatePassword(String text)
    {
        String res = VerifyUtil.verifyPassword(text);
        if (res != null){
            showMessage(res);
            return false;
        }
        return true;
    }

    protected boolean validateRegisterName(String text)
    {
        String res = VerifyUtil.verifyRegisterName(text);
        if (res != null){
            showMessage(res);
            return false;
        }
        return true;
    }
}

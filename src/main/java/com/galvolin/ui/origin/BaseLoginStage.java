/*
 * Base fragment for the login stages, with shared validation and exit steps. Each validate method
 * passes its input to a VerifyUtil check, which returns null when the input is acceptable. Any
 * other value is an error message: it is toasted, the host activity goes back to the login home,
 * and the method returns false. closeLogin finishes the host activity and can first report a login
 * cancel. clearInputs and onBack are hooks that do nothing here.
 */
package com.galvolin.ui.origin;

import androidx.fragment.app.Fragment;

import com.galvolin.engine.GalvolinPlatform;
import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.entity.Track;
import com.galvolin.event.UserLoginEvent;
import com.galvolin.utils.Debug;
import com.galvolin.utils.VerifyUtil;

public abstract class BaseLoginStage extends Fragment {

  protected void clearInputs() {
    // Do nothing.
  }

  /**
   * Every failed check or request that goes through here ends with the user back on the login
   * home, not on the current stage.
   */
  protected void showErrorAndReturn(String msg) {
    GalvolinController.getInstance().showToast(msg);
    returnToLoginHome();
  }

  /**
   * Finish cur activity and, if requested, send a login cancel callback.
   */
  protected void closeLogin(boolean sendLoginFailed) {
    // Any exception here is only logged, and the steps after it are skipped. One example is
    // getActivity() returning null once the fragment is detached.
    try {
      if (sendLoginFailed) {
        GalvolinPlatform.reportTrackEvents(Track.EVENTS_LOGIN_CANCEL, null);

        // Runs only when sendLoginFailed is true. The close button passes true; the login-success
        // paths pass false after sending their own notification.
        GalvolinController.getInstance()
            .getEventManager()
            .dispatchEvent(new UserLoginEvent(1, null));
      }
      GalvolinController.getInstance().closeProgressDialog();
      GalvolinController.getInstance().setLoginSuccess(false);
      getActivity().finish();
    } catch (Exception e) {
      Debug.w(e);
      Debug.w("requestExit", "requestExit Exception");
    }
  }

  protected void onBack() {

  }

  /**
   * 格式检验
   */
  protected boolean validateCode(String code) {
    // A non-null result is the message to show the user; null means the code passed.
    String msg = VerifyUtil.checkCode(code);

    if (msg != null) {
      showErrorAndReturn(msg);
      return false;
    }
    return true;
  }

  /**
   * The host activity must be an OriginalLoginActivity, or this cast throws ClassCastException.
   */
  protected void returnToLoginHome() {
    ((OriginalLoginActivity) getActivity()).showLoginHome();
  }

  /**
   * 格式检验
   */
  protected boolean validateMobile(String msg) {
    msg = VerifyUtil.checkMobile(msg);

    if (msg != null) {
      showErrorAndReturn(msg);
      return false;
    }
    return true;
  }

  /**
   * 格式检验
   */
  protected boolean validatePassword(String msg) {
    msg = VerifyUtil.checkPassword(msg);

    if (msg != null) {
      showErrorAndReturn(msg);
      return false;
    }
    return true;
  }

  /**
   * 格式检验
   */
  protected boolean validateAccount(String msg) {
    msg = VerifyUtil.checkAccount(msg);

    if (msg != null) {
      showErrorAndReturn(msg);
      return false;
    }
    return true;
  }

}

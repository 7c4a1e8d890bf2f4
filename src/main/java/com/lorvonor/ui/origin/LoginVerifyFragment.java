/*
 * Base class for login-flow fragments hosted by OriginalLoginActivity. Each check method applies
 * one VerifyUtil rule; a non-null warning is shown as a toast and the host is sent back to its
 * login view. finishLogin closes the host and, when the user backed out, first dispatches a
 * USER_CANCEL event.
 */
package com.lorvonor.ui.origin;

import android.content.Context;

import androidx.fragment.app.Fragment;

import app.TivicloudController;

import com.lorvonor.event.UserLoginEvent;
import com.lorvonor.utils.VerifyUtil;

public abstract class LoginVerifyFragment extends Fragment {

    /**
     * Requires the fragment to be attached to an OriginalLoginActivity; any other host fails the
     * cast, and a detached fragment gets a null activity.
     */
    protected void returnToLoginStage() {
        OriginalLoginActivity activity = (OriginalLoginActivity) getActivity();
        activity.showLogin();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Empty hooks that subclasses may override; nothing in this class calls them.
     */
    protected void onVerifyStart() {
    }

    protected void onVerifyEnd() {
    }

    /**
     * VerifyUtil returns null for a valid value and warning text otherwise. The other check
     * methods follow the same pattern, so a false result means the error has already been reported
     * and the user is back at login.
     */
    protected boolean checkUsername(String username) {
        String warn = VerifyUtil.verifyUsername(username);
        if (warn != null) {
            reportError(warn);
            return false;
        }
        return true;
    }

    protected boolean checkEmail(String email) {
        String warn = VerifyUtil.verifyEmail(email);
        if (warn != null) {
            reportError(warn);
            return false;
        }
        return true;
    }

    protected boolean checkCaptcha(String captcha) {
        String warn = VerifyUtil.verifyCaptcha(captcha);
        if (warn != null) {
            reportError(warn);
            return false;
        }
        return true;
    }

    protected boolean checkPassword(String password) {
        String warn = VerifyUtil.verifyPassword(password);
        if (warn != null) {
            reportError(warn);
            return false;
        }
        return true;
    }

    protected boolean checkMatch(String first, String second) {
        String warn = VerifyUtil.verifyMatch(first, second);
        if (warn != null) {
            reportError(warn);
            return false;
        }
        return true;
    }

    /**
     * The cancel event carries a null payload. Progress is dismissed whether or not the user
     * cancelled, before the host activity finishes.
     */
    protected void finishLogin(boolean userCancel) {
        if (userCancel){
            TivicloudController.getInstance().getEventManager().dispatchEvent(new UserLoginEvent(UserLoginEvent.USER_CANCEL,null));
        }
        TivicloudController.getInstance().dismissProgress();
        getActivity().finish();
    }

    protected void reportError(String reason) {
        TivicloudController.getInstance().showToast(reason);
        returnToLoginStage();
    }
}

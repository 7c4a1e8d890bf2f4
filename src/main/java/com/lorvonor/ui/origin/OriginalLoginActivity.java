package com.lorvonor.ui.origin;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.lorvonor.ui.LoginActivity;
import com.lorvonor.utils.TR;

import java.util.ArrayList;

/**
 * The login screen. It shows one stage at a time in its container, LoginStage first. Each stage
 * instance is kept and shown again later, so a stage's view is made anew on every show. The
 * stages call the methods below, some of them from the network thread, so every switch runs on
 * the UI thread.
 */
public class OriginalLoginActivity extends LoginActivity {

    private final LoginStage loginStage = new LoginStage();
    private final ForgetPasswordStage forgetPasswordStage = new ForgetPasswordStage();
    private final RegisterStage registerStage = new RegisterStage();
    private final ResetPasswordStage resetPasswordStage = new ResetPasswordStage();

    /**
     * The stages from LoginStage to the current one. Going back shows the one before the last.
     */
    private final ArrayList<LoginVerifyFragment> path = new ArrayList<>();

    /**
     * Stages shown before. Showing one again calls its onVerifyStart first, which resets what it
     * kept from the last time (flags, countdown, popup); its new view is made after that.
     */
    private final ArrayList<LoginVerifyFragment> started = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(getIntent().getIntExtra("screen_orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        setContentView(TR.layout.gg_login_activity);
        showLogin();
    }

    /**
     * Back is the current stage's return: LoginStage ends the screen as a user cancel
     * (UserLoginEvent 1), the other stages go back a stage.
     */
    @Override
    public void onBackPressed() {
        if (!path.isEmpty()) {
            path.get(path.size() - 1).onVerifyEnd();
        }
    }

    public void showLogin() {
        showStage(loginStage, null);
    }

    public void showForgetPasswordStage() {
        showStage(forgetPasswordStage, null);
    }

    /**
     * The stage that ties an email and a password to an account here is RegisterStage: it goes
     * back with backFromStage() like the other stage LoginStage opens, and ends in a login.
     */
    public void showBindStage() {
        showStage(registerStage, null);
    }

    /**
     * ForgetPasswordStage has sent a reset code (scene 3) to the "email" of the bundle.
     */
    public void onResetCodeSent(Bundle bundle) {
        showStage(resetPasswordStage, bundle);
    }

    /**
     * VerifyEmailStage has sent a reset code (scene 3) to the "email" of the bundle.
     */
    public void onEmailVerified(Bundle bundle) {
        showStage(resetPasswordStage, bundle);
    }

    /**
     * Back from ResetPasswordStage.
     */
    public void backFromResetPasswordStage() {
        goBack();
    }

    /**
     * Back from a stage that LoginStage opened.
     */
    public void backFromStage() {
        goBack();
    }

    public void goBack() {
        if (path.size() > 1) {
            showStage(path.get(path.size() - 2), null);
        }
    }

    private void showStage(final LoginVerifyFragment stage, final Bundle arguments) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!path.isEmpty() && path.get(path.size() - 1) == stage) {
                    return;
                }
                int index = path.indexOf(stage);
                if (index >= 0) {
                    path.subList(index + 1, path.size()).clear();
                } else {
                    path.add(stage);
                }
                if (arguments != null) {
                    stage.setArguments(arguments);
                }
                if (started.contains(stage)) {
                    stage.onVerifyStart();
                } else {
                    started.add(stage);
                }
                // A request's reply can switch the stage while the screen is stopped.
                fragmentManager.beginTransaction().replace(TR.id.gg_fl_login_stage, stage).commitAllowingStateLoss();
            }
        });
    }
}

/*
 * Tracks the activities involved in the login flow and launches the login screen. Each activity is
 * held through a SoftReference, so a getter returns null both before its setter runs and after the
 * collector clears the referent. startLogin raises the loginStarted flag before launching, and
 * pushActivity records the login screen as the current activity. isLoginShowing needs both the
 * flag and a live, unfinished current activity. popActivity ends the login by dropping the flag
 * and the current activity, while onActivityDestroyed drops only the active one.
 */
package com.lorvonor.engine.manager.impl;

import android.app.Activity;
import android.content.Intent;

import app.TivicloudController;

import com.safedk.android.utils.Logger;
import com.lorvonor.engine.TivicloudRunConfig;
import com.lorvonor.engine.manager.BaseManager;
import com.lorvonor.ui.origin.OriginalLoginActivity;

import java.lang.ref.SoftReference;

public class LoginActivityHolder implements BaseManager {

    /**
     * Set only by startLogin and cleared only by endLogin; openLoginScreen leaves it untouched.
     */
    private boolean loginStarted = false;
    private boolean loginPending = false;
    private SoftReference<Activity> launchActivity;
    private SoftReference<Activity> activeActivity;
    private SoftReference<Activity> currentActivity;


    /**
     * Builds an explicit intent for OriginalLoginActivity, puts the controller's screen
     * orientation in the "screen_orientation" extra, and launches it from the given activity.
     */
    private void startOriginalLogin(Activity activity) {
        Intent intent = new Intent(activity, OriginalLoginActivity.class);
        intent.putExtra("screen_orientation", TivicloudController.getInstance().getScreenOrientation());
        startActivity(activity, intent);
    }


    public void setActiveActivity(Activity activity) {
        activeActivity = new SoftReference<Activity>(activity);
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = new SoftReference<Activity>(activity);
    }

    public void setLaunchActivity(Activity activity) {
        launchActivity = new SoftReference<Activity>(activity);
    }

    /**
     * Raises the flag before launching, so that once the login screen pushes itself as current,
     * isLoginShowing can report true.
     */
    public void startLogin(Activity activity) {

        loginStarted = true;

        startOriginalLogin(activity);

    }

    /**
     * Launches the same screen without raising loginStarted, so a screen opened this way and
     * pushed as current still leaves isLoginShowing false.
     */
    public void openLoginScreen(Activity activity) {
        startOriginalLogin(activity);
    }

    public Activity getActiveActivity() {

        if (activeActivity == null)
            return null;

        return activeActivity.get();
    }

    public Activity getCurrentActivity() {

        if (currentActivity == null)
            return null;

        return currentActivity.get();
    }

    public Activity getLaunchActivity() {

        if (launchActivity == null)
            return null;

        return launchActivity.get();
    }

    /**
     * Example: after startLogin and pushActivity, this returns true until the login activity
     * starts finishing or endLogin runs; if either step is missing, it returns false.
     */
    public boolean isLoginShowing() {

        if (!loginStarted)
            return false;

        if (currentActivity == null)
            return false;

        if (currentActivity.get() == null)
            return false;

        return !currentActivity.get().isFinishing();
    }

    /**
     * Clears the reference and then nulls the field, so later getters and isLoginShowing see no
     * current activity.
     */
    public void endLogin() {
        loginStarted = false;

        if (currentActivity != null) {
            currentActivity.clear();
            currentActivity = null;
        }
    }

    public void clearActiveActivity() {
        if (activeActivity != null) {
            activeActivity.clear();
            activeActivity = null;
        }
    }

    /**
     * A login screen starts: it is the current activity while it shows, which isLoginShowing
     * reads.
     */
    public void pushActivity(Activity activity) {
        setCurrentActivity(activity);
    }

    /**
     * The login screen is gone, so the login has ended.
     */
    public void popActivity() {
        endLogin();
    }

    /**
     * An SDK screen is gone; the active activity is no longer held for it.
     */
    public void onActivityDestroyed() {
        clearActiveActivity();
    }

    @Override
    public void init(TivicloudRunConfig config) {

    }

    @Override
    public void release() {

    }

    /**
     * Logs the call, then returns without launching when the intent is null; activity must be
     * non-null because it is dereferenced.
     */
    public static void startActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if(intent == null) return;
        activity.startActivity(intent);
    }
}

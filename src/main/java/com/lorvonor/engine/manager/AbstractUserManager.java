package com.lorvonor.engine.manager;

import android.app.Activity;

import app.TivicloudController;
import com.lorvonor.engine.TivicloudPlatform;
import com.lorvonor.entity.User;
import com.lorvonor.event.UserGetInfoEvent;
import com.lorvonor.event.handler.EventHandler;
import com.lorvonor.event.handler.SwitchUserHandler;
import com.lorvonor.event.handler.UserInfoHandler;
import com.lorvonor.event.handler.UserLoginHandler;
import com.lorvonor.event.handler.UserLogoutHandler;
import com.lorvonor.manager.TrackManager;
import com.lorvonor.manager.UserManager;

import java.lang.ref.SoftReference;

/**
 * Each request registers its handler, keeps the caller's activity and hands over to the
 * subclass. The outcome reaches the handler later as an event.
 */
public abstract class AbstractUserManager implements UserManager {
    protected SoftReference<Activity> activityRef;

    /**
     * Public, because the switch-user request calls it after its round trip. Falls back to the
     * controller's current context when no activity is held; the cast fails if that context is not
     * an Activity.
     */
    public Activity getActivityContext() {
        if (activityRef == null) {
            return (Activity) TivicloudController.getInstance().getCurrentContext();
        }
        // A soft reference can be cleared under memory pressure, so fall back here too.
        if (activityRef.get() == null) {
            return (Activity) TivicloudController.getInstance().getCurrentContext();
        }
        return activityRef.get();
    }

    @Override
    public void requestLogin(Activity activity, UserLoginHandler handler) {
        activityRef = new SoftReference<Activity>(activity);
        registerHandler(handler);
        doLogin();
    }

    /**
     * Logout needs no activity; the one held from an earlier request stays.
     */
    @Override
    public void requestLogout(UserLogoutHandler handler) {
        registerHandler(handler);
        doLogout();
    }

    @Override
    public void requestSwitchUser(Activity activity, SwitchUserHandler handler) {
        activityRef = new SoftReference<Activity>(activity);
        registerHandler(handler);
        doSwitchUser();
    }

    @Override
    public void requestUserCenter(Activity activity, UserInfoHandler handler) {
        activityRef = new SoftReference<Activity>(activity);
        registerHandler(handler);
        doUserCenter();
    }

    /**
     * The game's role goes to the trackers, which read these parameters.
     */
    @Override
    public void updateGameUserInfo(UserManager.GameUserInfo gameUserInfo) {
        TivicloudController.getInstance().getTrackManager().trackEvent(
                new TrackManager.TrackEvent("UPDATE_GAME_USER_INFO")
                        .addParam("ga_game_server_id", gameUserInfo.getServerId())
                        .addParam("ga_game_server_name", gameUserInfo.getServerName())
                        .addParam("ga_game_user_id", gameUserInfo.getGameUserId())
                        .addParam("ga_game_user_name", gameUserInfo.getGameUsername())
                        .addParam("ga_game_role_created_at", gameUserInfo.getRoleCreatedAt())
                        .addParam("ga_game_user_level", gameUserInfo.getGameUserLevel())
                        .addParam("ga_game_user_vip_level", gameUserInfo.getVipLevel())
                        .addParam("ga_game_type", gameUserInfo.getType())
        );
    }

    protected abstract void doLogin();

    protected abstract void doLogout();

    protected abstract void doSwitchUser();

    /**
     * Opens the user centre for the active user and answers with that user; with no active user,
     * nothing opens and the answer is a failure.
     */
    protected void doUserCenter() {
        User user = TivicloudController.getInstance().getUserSession().getActiveUser();
        if (user == null) {
            TivicloudController.getInstance().getEventManager().dispatchEvent(new UserGetInfoEvent(UserGetInfoEvent.FAILED, null));
            return;
        }
        TivicloudPlatform.openUserCenter(getActivityContext());
        TivicloudController.getInstance().getEventManager().dispatchEvent(new UserGetInfoEvent(UserGetInfoEvent.SUCCESS, user));
    }

    private void registerHandler(EventHandler handler) {
        if (handler != null) {
            TivicloudController.getInstance().getEventManager().registerEventHandler(handler);
        }
    }
}

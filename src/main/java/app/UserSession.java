/*
 * Keeps the signed-in user and persists it in three preference stores: the cached user with its
 * login type, a history of login names, and one archived guest account. init must run first,
 * because it opens the stores and restores the cached user into currentUser; release drops them
 * again. A login builds currentUser, saves it, promotes it to activeUser and dispatches login,
 * switch and, on a re-login, logout events. Account-center updates and Facebook binding rebuild
 * currentUser from the existing user and re-save it. requestLogout may archive a guest account
 * before LogoutRunnable clears the session.
 */
package app;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorvonor.engine.TivicloudRunConfig;
import com.lorvonor.engine.manager.BaseManager;
import com.lorvonor.entity.User;
import com.lorvonor.event.SwitchUserEvent;
import com.lorvonor.event.UserLoginEvent;
import com.lorvonor.event.UserLogoutEvent;
import com.lorvonor.event.UserRegisterEvent;
import com.lorvonor.manager.TrackManager;
import com.lorvonor.ui.user.UcenterWebBridge;
import com.lorvonor.utils.Debug;
import com.lorvonor.utils.VerifyUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户会话管理器 - 处理用户认证、会话管理和账号操作
 * 包括登录、登出、账号绑定、游客账号管理等功能
 */
public class UserSession implements BaseManager {

    /**
     * Set only by onLoginSuccess and nulled by clearSession; unlike getCachedToken, it is not
     * restored from the cache.
     */
    private String loginToken;
    /**
     * User of a login made in this run; loadCachedUser never sets it, so it stays null until
     * onLoginSuccess.
     */
    private User activeUser;
    /**
     * Latest known user, possibly restored from the cache, so it can be non-null while activeUser
     * is null.
     */
    private User currentUser;
    /**
     * Keys and values are both login names, so a name saved twice is stored once.
     */
    private SharedPreferences historyPrefs;
    /**
     * Holds at most one entry, a JSON string under "guest_account_json".
     */
    private SharedPreferences guestPrefs;
    /**
     * Holds the cached user's fields and the login type under fixed keys.
     */
    private SharedPreferences userPrefs;

    /**
     * Equality and hashing use only userId, so two instances with different tokens or names still
     * compare equal.
     */
    private final class SessionUser implements User {
        private String userId;
        private String displayName;
        private String token;
        private String thirdPlatformName;
        private String thirdPlatformUserId;
        private Map extraData;

        /**
         * Leaves extraData null; loadCachedUser and the register notifications use this form.
         */
        public SessionUser(String userId, String displayName, String token, String thirdPlatformName,
                String thirdPlatformUserId) {
            this.token = token;
            this.userId = userId;
            this.displayName = displayName;
            this.thirdPlatformName = thirdPlatformName;
            this.thirdPlatformUserId = thirdPlatformUserId;
        }

        public SessionUser(String userId, String displayName, String token, String thirdPlatformName,
                String thirdPlatformUserId, Map extraData) {
            this.token = token;
            this.userId = userId;
            this.displayName = displayName;
            this.thirdPlatformName = thirdPlatformName;
            this.thirdPlatformUserId = thirdPlatformUserId;
            this.extraData = extraData;
        }

        /**
         * Requires the exact same class and compares userId null-safely, so two users with null
         * ids are equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            SessionUser other = (SessionUser) obj;
            if (userId == null) {
                if (other.userId != null)
                    return false;
            } else if (!userId.equals(other.userId))
                return false;
            return true;
        }

        public String getDisplayName() {
            return displayName;
        }

        public Map getExtraData() {
            return extraData;
        }

        public String getThirdPlatformName() {
            // A null name falls back to a fixed default, so saved and rebuilt users always carry a
            // non-null platform name.
            return thirdPlatformName == null ? "GaveGame" : thirdPlatformName;
        }

        public String getThirdPlatformUserId() {
            return thirdPlatformUserId;
        }

        /**
         * Returns the same field as getThirdPlatformUserId.
         */
        public String getThirdPlatfromUserId() {
            return thirdPlatformUserId;
        }

        public String getToken() {
            return token;
        }

        public String getUserId() {
            return userId;
        }

        /**
         * Consistent with equals: the result is 31 plus the userId hash, or 31 for a null id.
         */
        @Override
        public int hashCode() {
            int prime = 31;
            int result = 1;
            result = prime * result + ((userId == null) ? 0 : userId.hashCode());
            return result;
        }

    }

    /**
     * Snapshot read back from guestPrefs; savedAt is milliseconds from System.currentTimeMillis,
     * or 0 when the JSON lacks it.
     */
    public static final class GuestAccount {

        public final String userId;
        public final String displayName;
        public final String token;
        public final long savedAt;

        public GuestAccount(String userId, String displayName, String token, long savedAt) {
            this.userId = userId;
            this.displayName = displayName;
            this.token = token;
            this.savedAt = savedAt;
        }
    }

    public void applyUcenterUpdate(UcenterWebBridge.UserInfo info) {
        if (info == null) {
            return;
        }
        Debug.d("UserSession", "applyUcenterUserInfoUpdated userId = " + info.userId + ", email = " + info.email
                + ", deviceId = " + info.deviceId);
        // An update for another user changes nothing. Otherwise the archived guest is dropped,
        // because the account is no longer treated as an unbound guest.
        if (!applyUserInfoUpdate(info)) {
            return;
        }
        clearGuestPrefs();
        // The guest check comes first, so an empty email with a device id means guest even if
        // social fields are set; for example, email "a@b" with device "d1" falls through to email.
        // A Facebook type needs both the provider and the identifier.
        if (isGuestAccount(info.email, info.deviceId)) {
            TivicloudController.getInstance().setLoginType("guest");
        } else if (VerifyUtil.notEmpty(info.email)) {
            TivicloudController.getInstance().setLoginType("email");
            // Only an email login joins the name history here.
            saveHistoryUserName(info.email);
        } else if ("facebook".equalsIgnoreCase(info.socialProvider) && VerifyUtil.notEmpty(info.socialIdentifier)) {
            TivicloudController.getInstance().setLoginType("facebook");
        } else {
            TivicloudController.getInstance().setLoginType("notguest");
        }
        // Runs after the login type is set, so the saved LOGIN_TYPE matches the new type.
        saveCachedUser();
    }

    /**
     * Fields that are empty in info keep their current values. The id, token and extra data always
     * come from the existing user. Returns false, updating nothing, when there is no user or the
     * info is another user's.
     */
    private boolean applyUserInfoUpdate(UcenterWebBridge.UserInfo info) {
        // Falls back to the cached user so that updates apply even before a login in this run.
        User targetUser = activeUser != null ? activeUser : currentUser;
        if (targetUser == null) {
            return false;
        }
        // An empty info.userId is not a mismatch; the update then applies to the target user.
        if (VerifyUtil.notEmpty(info.userId) && !info.userId.equals(targetUser.getUserId())) {
            Debug.w("UserSession", "applyUcenterUserInfoUpdated userId mismatch, skip update");
            return false;
        }
        String displayName = VerifyUtil.notEmpty(info.username) ? info.username : targetUser.getDisplayName();
        String thirdPlatformName = VerifyUtil.notEmpty(info.socialProvider) ? info.socialProvider : targetUser.getThirdPlatformName();
        String thirdPlatformUserId = VerifyUtil.notEmpty(info.socialIdentifier) ? info.socialIdentifier : targetUser.getThirdPlatformUserId();
        // For example, an empty username with socialProvider "facebook" keeps the old display name
        // and changes only the platform name.
        currentUser = new SessionUser(targetUser.getUserId(), displayName, targetUser.getToken(), thirdPlatformName, thirdPlatformUserId, targetUser.getExtraData());
        // Mirrored only when a live login exists, so a cached-only user never becomes active here.
        if (activeUser != null) {
            activeUser = currentUser;
        }
        return true;
    }

    public void bindFacebook(String socialIdentifier) {
        User targetUser = activeUser != null ? activeUser : currentUser;
        if (targetUser == null || VerifyUtil.isEmpty(socialIdentifier)) {
            return;
        }
        Debug.d("UserSession", "applyFacebookBindSuccess userId = " + targetUser.getUserId() + ", socialIdentifier = " + socialIdentifier);
        // The target's own id and name are used, so the mismatch check passes and the display name
        // stays unchanged.
        UcenterWebBridge.UserInfo info = new UcenterWebBridge.UserInfo();
        info.userId = targetUser.getUserId();
        info.username = targetUser.getDisplayName();
        info.socialProvider = "facebook";
        info.socialIdentifier = socialIdentifier;
        clearGuestPrefs();
        applyUserInfoUpdate(info);
        // Only a guest login becomes "facebook"; an email login keeps its type.
        if ("guest".equals(TivicloudController.getInstance().getLoginType())) {
            TivicloudController.getInstance().setLoginType("facebook");
        }
        saveCachedUser();
    }

    public void saveHistoryUserName(String userName) {
        SharedPreferences.Editor editor = this.historyPrefs.edit();
        editor.putString(userName, userName);
        // commit writes synchronously before returning.
        editor.commit();
    }

    public User getCurrentUser() {
        return this.currentUser;
    }

    /**
     * Reads every key of the history store; the map gives no ordering guarantee for the names.
     */
    public ArrayList getHistoryUserNames() {
        Debug.d("UserSession-getHistoryUserName", "size = " + this.historyPrefs.getAll().size());
        ArrayList names = new ArrayList();
        names.addAll(this.historyPrefs.getAll().keySet());
        return names;
    }

    public String getLoginToken() {
        return this.loginToken;
    }

    /**
     * The token of the latest known user, restored from the cache or set by a login; null when
     * there is none.
     */
    public String getCachedToken() {
        return this.currentUser != null ? this.currentUser.getToken() : null;
    }

    /**
     * After an email is bound the account is no longer an unbound guest; the email joins the
     * login history. The caller sets the login type first, so the save keeps "email".
     */
    public void onEmailBound(String email) {
        clearGuestPrefs();
        saveHistoryUserName(email);
        saveCachedUser();
    }

    public boolean hasAnyLoginHistory() {
        ArrayList names = getHistoryUserNames();
        // A guest archive whose JSON fails to parse counts as absent.
        return (names != null && !names.isEmpty()) || hasGuestAccount();
    }

    public User getActiveUser() {
        return this.activeUser;
    }

    /**
     * The literal text "null" counts as missing: deviceId "abc" with email null gives true, while
     * deviceId "null" gives false.
     */
    public static boolean isGuestAccount(String email, String deviceId) {
        return deviceId != null && !deviceId.isEmpty() && !"null".equals(deviceId)
                && (email == null || email.isEmpty() || "null".equals(email));
    }

    /**
     * Erases the cached user and its login type, so the next loadCachedUser restores nothing.
     */
    public void clearUserPrefs() {
        SharedPreferences.Editor editor = this.userPrefs.edit();
        editor.clear();
        editor.commit();
    }

    public boolean hasGuestAccount() {
        return getGuestAccount() != null;
    }

    /**
     * Restores a user only when both id and token were saved; display and platform names may be
     * null, and the platform user id and extra data are not persisted. activeUser is left
     * untouched.
     */
    public void loadCachedUser() {
        String userId = this.userPrefs.getString("SEVENGA_USER_ID", null);
        String token = this.userPrefs.getString("SEVENGA_LOGIN_TOKEN", null);
        String displayName = this.userPrefs.getString("SEVENGA_DISPLAY_NAME", null);
        String thirdPlatformName = this.userPrefs.getString("GAVEGAME_TP_NAME", null);
        String loginType = this.userPrefs.getString("LOGIN_TYPE", "");
        Debug.d("UserSession-loadCachedUser", "userId = " + userId + ", loginType = " + loginType);
        if (userId != null && token != null) {
            this.currentUser = new SessionUser(userId, displayName, token, thirdPlatformName, null);
            // An empty stored type leaves the controller's current login type as it was.
            if (loginType != null && !loginType.isEmpty()) {
                TivicloudController.getInstance().setLoginType(loginType);
            }
        }
    }

    /**
     * The preferences must be assigned before loadCachedUser reads them.
     */
    public void init(TivicloudRunConfig runConfig) {
        this.userPrefs = runConfig.getContext().getSharedPreferences("SEVENGA_USERINFO", Context.MODE_PRIVATE);
        this.historyPrefs = runConfig.getContext().getSharedPreferences("SEVENGA_USERNAME", Context.MODE_PRIVATE);
        this.guestPrefs = runConfig.getContext().getSharedPreferences("SEVENGA_GUEST_ACCOUNT", Context.MODE_PRIVATE);
        Debug.i("UserSession", "init");
        loadCachedUser();
    }

    /**
     * Used when there is no active user or the logout request fails: it dispatches NOT_LOGIN with
     * no user.
     */
    public void notifyLogout() {
        TivicloudController.getInstance().getEventManager().dispatchEvent(new UserLogoutEvent(UserLogoutEvent.NOT_LOGIN, null));
        TivicloudController.getInstance().runOnMainThread(new Runnable() {

            public void run() {

            }
        });
    }

    public void clearGuestPrefs() {
        // Clears the archived guest account only; history and the cached user stay.
        this.guestPrefs.edit().clear().commit();
    }

    /**
     * Does nothing without a current user. The login type comes from the controller, so callers
     * must set it before saving.
     */
    public void saveCachedUser() {
        if (this.currentUser != null) {
            Debug.d("UserSession", "saveCachedUser userId = " + this.currentUser.getUserId());
            SharedPreferences.Editor editor = this.userPrefs.edit();
            editor.putString("SEVENGA_USER_ID", this.currentUser.getUserId());
            editor.putString("SEVENGA_LOGIN_TOKEN", this.currentUser.getToken());
            editor.putString("SEVENGA_DISPLAY_NAME", this.currentUser.getDisplayName());
            editor.putString("GAVEGAME_TP_NAME", this.currentUser.getThirdPlatformName());
            editor.putString("LOGIN_TYPE", TivicloudController.getInstance().getLoginType());
            editor.commit();
        }
    }

    /**
     * After this the preference-based methods need init again before use.
     */
    public void release() {
        this.userPrefs = null;
        this.historyPrefs = null;
        this.guestPrefs = null;
    }

    /**
     * Without an active user, only a NOT_LOGIN event is sent, and the cached user and stored
     * preferences stay.
     */
    public void requestLogout() {
        if (this.activeUser != null) {
            saveGuestThen(new LogoutRunnable(this, this.activeUser));
        } else {
            notifyLogout();
        }
    }

    public void removeHistoryUserName(String userName) {
        SharedPreferences.Editor editor = this.historyPrefs.edit();
        editor.remove(userName);
        editor.commit();
    }

    /**
     * Returns null when nothing is stored, or when the JSON is unreadable or lacks user_id or
     * login_token, since getString then throws JSONException. A missing display name becomes "".
     */
    public GuestAccount getGuestAccount() {
        String json = this.guestPrefs.getString("guest_account_json", null);
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            JSONObject guest = new JSONObject(json);
            return new GuestAccount(guest.getString("user_id"), guest.optString("display_name", ""),
                    guest.getString("login_token"), guest.optLong("saved_at", 0));
        } catch (JSONException e) {
            Debug.w("UserSession", "getArchivedGuest JSONException");
            Debug.w(e);
            return null;
        }
    }

    /**
     * Users without an id or token are skipped; otherwise the single slot is overwritten and a
     * null name is stored as "".
     */
    public void saveGuestAccount(User user) {
        if (user == null || user.getUserId() == null || user.getToken() == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("user_id", user.getUserId());
            json.put("display_name", user.getDisplayName() != null ? user.getDisplayName() : "");
            json.put("login_token", user.getToken());
            json.put("saved_at", System.currentTimeMillis());
            this.guestPrefs.edit().putString("guest_account_json", json.toString()).commit();
            Debug.d("UserSession", "saveArchivedGuest userId = " + user.getUserId());
        } catch (JSONException e) {
            Debug.w("UserSession", "saveArchivedGuest JSONException");
            Debug.w(e);
        }
    }

    /**
     * The archive is written before the runnable runs on the caller's thread. clearSession clears
     * only the user store, so a logout keeps it.
     */
    public void saveGuestThen(Runnable runnable) {
        // Only a "guest" login type is archived; the runnable runs whatever the type.
        if ("guest".equals(TivicloudController.getInstance().getLoginType())) {
            User targetUser = activeUser != null ? activeUser : currentUser;
            if (targetUser != null) {
                saveGuestAccount(targetUser);
            }
        }
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Login history and the guest archive survive; only the user store is cleared.
     */
    public void clearSession() {
        this.activeUser = null;
        this.currentUser = null;
        this.loginToken = null;
        TivicloudController.getInstance().setLoginType("");
        TivicloudController.getInstance().setInitialized(false);
        clearUserPrefs();
    }

    /**
     * Dispatches SUCCESS with the user whose logout the server accepted.
     */
    public void notifyLogout(User user) {
        TivicloudController.getInstance().getEventManager().dispatchEvent(new UserLogoutEvent(UserLogoutEvent.SUCCESS, user));
        TivicloudController.getInstance().runOnMainThread(new Runnable() {

            public void run() {

            }
        });
    }

    public void notifyRegister(String emailOrPhone, String password, String displayName) {
        // The event's user carries fixed placeholder id and token strings rather than
        // server-issued ones.
        SessionUser sessionUser = new SessionUser("NO_UID", displayName, "NO_TOKEN", null, null);
        TivicloudController.getInstance().getEventManager().dispatchEvent(new UserRegisterEvent(sessionUser));
    }

    public void notifyRegisterWithIds(String userId, String displayName, String thirdPlatformName, String thirdPlatformUserId) {
        // Uses the real id but still a placeholder token.
        SessionUser sessionUser = new SessionUser(userId, displayName, "NO_TOKEN", thirdPlatformName, thirdPlatformUserId);
        TivicloudController.getInstance().getEventManager().dispatchEvent(new UserRegisterEvent(sessionUser));
    }

    public void onLoginSuccess(String userId, String displayName, String loginToken, String thirdPlatformName, String thirdPlatformUserId, Map extraData) {
        User previousUser;
        Debug.i("UserSession", "Tivicloud_" + userId);
        Debug.i("UserSession", "notify Login Success");
        // The user is saved before any event, so listeners see the cache already written with the
        // controller's current login type.
        TivicloudController.getInstance().setInitialized(true);
        this.loginToken = loginToken;
        this.currentUser = new SessionUser(userId, displayName, loginToken, thirdPlatformName, thirdPlatformUserId, extraData);
        saveCachedUser();
        // A first login dispatches login, then a switch from null. Otherwise the previous user
        // gets a logout event, then login, then a switch from previous to new, even when the user
        // id is the same.
        if (this.activeUser == null) {
            this.activeUser = this.currentUser;
            TivicloudController.getInstance().getEventManager().dispatchEvent(new UserLoginEvent(UserLoginEvent.SUCCESS, this.activeUser));
            TivicloudController.getInstance().getEventManager().dispatchEvent(new SwitchUserEvent(null, this.activeUser));
        } else {
            previousUser = this.activeUser;
            this.activeUser = this.currentUser;
            TivicloudController.getInstance().getEventManager().dispatchEvent(new UserLogoutEvent(UserLogoutEvent.SUCCESS, previousUser));
            TivicloudController.getInstance().getEventManager().dispatchEvent(new UserLoginEvent(UserLoginEvent.SUCCESS, this.activeUser));
            TivicloudController.getInstance().getEventManager().dispatchEvent(new SwitchUserEvent(previousUser, this.activeUser));
        }
        // A third-platform login is LOGIN_TP. The trackers read the response's times under their own names.
        TrackManager.TrackEvent loginEvent = new TrackManager.TrackEvent(thirdPlatformName == null ? "LOGIN" : "LOGIN_TP")
                .addParam("userId", userId).addParam("tpName", thirdPlatformName);
        // String concatenation turns a missing key into the text "null" rather than skipping the
        // parameter.
        if (extraData != null) {
            loginEvent.addParam("createAt", "" + extraData.get("create_at"))
                    .addParam("lastLoginAt", "" + extraData.get("last_login_at"))
                    .addParam("loginAt", "" + extraData.get("login_at"));
        }
        TivicloudController.getInstance().getTrackManager().trackEvent(loginEvent);
        TivicloudController.getInstance().requestNotify(10);
        TivicloudController.getInstance().runOnMainThread(new Runnable() {

            public void run() {

            }
        });
    }
}

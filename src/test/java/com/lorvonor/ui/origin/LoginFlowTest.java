/*
 * Drives the SDK's login screen, OriginalLoginActivity, through the game's buttons on a launched
 * App. It checks each outcome in the game's status line, the UserSession, the stored preferences
 * and the toasts. Each test launches its own App into the app field, which the helpers below
 * depend on. openLogin presses the game's Login button and takes the activity it started, and
 * register and logout build on the same button flow. The screen swaps stages such as login, bind
 * and forgot password in place, so a test finds each stage's views by id in the same activity and
 * waits for results through App.waitFor or app.status.
 */
package com.lorvonor.ui.origin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.TivicloudController;
import app.UserSession;
import app.security.PrefsUtil;

import com.example.game.App;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.lorvonor.engine.TivicloudPlatform;
import com.lorvonor.entity.User;
import com.lorvonor.ui.BindEmailActivity;
import com.lorvonor.event.Handle;
import com.lorvonor.event.UserRegisterEvent;
import com.lorvonor.event.handler.EventHandler;
import com.lorvonor.event.handler.UserLogoutHandler;
import com.lorvonor.ui.ProtocolActivity;
import com.lorvonor.utils.TR;

import java.time.Duration;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The login screen's jobs, from the game's buttons against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    /**
     * The same email is used for every account the tests create, both as the login name and as the
     * preferences key its password is stored under.
     */
    private static final String EMAIL = "new.player@example.com";

    private App app;

    @Test
    public void bindButtonRegistersThenLogsInWithTheSameAccount() {
        app = App.launch("check.privacy_url", "", "notices", new JSONArray());
        final User[] registered = new User[1];
        // The handler is registered before registering, so the UserRegisterEvent fired during
        // registration is caught. The one-slot array lets the handler pass the user out.
        TivicloudController.getInstance().getEventManager().registerEventHandler(new EventHandler() {
            @Handle(UserRegisterEvent.class)
            private void onRegister(UserRegisterEvent event) { registered[0] = event.getUser(); }
        });
        OriginalLoginActivity login = register(EMAIL, "secret12");
        // The status line reads "login: <user id> <email>", so registering through the bind stage
        // also leaves the new account logged in.
        assertEquals("login: " + session().getActiveUser().getUserId() + " " + EMAIL, app.game.status().toString());
        // The register event carries the new account's id.
        assertEquals(session().getActiveUser().getUserId(), registered[0].getUserId());
        assertTrue(login.isFinishing());
        assertEquals("email", TivicloudController.getInstance().getLoginType());
        // The history keeps the email with its password.
        assertEquals(Collections.singletonList(EMAIL), session().getHistoryUserNames());
        // The password is stored in preferences under the email as its key.
        assertEquals("secret12", PrefsUtil.getString(login, EMAIL));
    }

    @Test
    public void emailLoginRefusesAWrongPasswordThenUsesTheHistoryRowAndItsClear() {
        app = App.launch("check.privacy_url", "", "notices", new JSONArray());
        register(EMAIL, "secret12");
        logout();
        OriginalLoginActivity login = openLogin();
        // When the screen opens, the last login's email is already filled into the username field.
        assertEquals(EMAIL, text(login, TR.id.gg_et_username));
        type(login, TR.id.gg_et_password, "wrong123");
        click(login, TR.id.gg_btn_login);
        // A refused password only shows a toast; the screen stays open for another try.
        App.waitFor("wrong password", () -> "Incorrect email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        // Picking the account's name in the history drop-down fills in the password stored for it.
        click(login, TR.id.gg_fl_username_history);
        historyRow(login).findViewById(TR.id.gg_tv_username).performClick();
        assertEquals("secret12", text(login, TR.id.gg_et_password));
        click(login, TR.id.gg_btn_login);
        String status = app.status("login: ");
        assertEquals("login: " + session().getActiveUser().getUserId() + " " + EMAIL, status);

        logout();
        login = openLogin();
        click(login, TR.id.gg_fl_username_history);
        // The row's clear icon removes the account from the history along with its stored
        // password. After that, the first row goes back to the guest entry.
        historyRow(login).findViewById(TR.id.gg_iv_name_clear).performClick();
        assertTrue(session().getHistoryUserNames().isEmpty());
        // After the clear, the stored value for the email reads back as an empty string.
        assertEquals("", PrefsUtil.getString(login, EMAIL));
        assertEquals("Play as guest", ((TextView) historyRow(login).findViewById(TR.id.gg_tv_username)).getText().toString());
    }

    @Test
    public void playAsGuestOnANewInstallThenTheStoredGuestRowLogsInAsThatGuest() {
        app = App.launch("check.privacy_url", "", "notices", new JSONArray());
        OriginalLoginActivity first = openLogin();
        click(first, TR.id.gg_fl_username_history);
        // A new install has no accounts in its history, so the first row offers guest play.
        TextView play = historyRow(first).findViewById(TR.id.gg_tv_username);
        assertEquals("Play as guest", play.getText().toString());
        play.performClick();
        String status = app.status("login: ");
        User guest = session().getActiveUser();
        assertEquals("login: " + guest.getUserId() + " " + guest.getDisplayName(), status);
        assertTrue(TivicloudPlatform.isGuestUser());
        logout();
        OriginalLoginActivity login = openLogin();
        click(login, TR.id.gg_fl_username_history);
        TextView row = historyRow(login).findViewById(TR.id.gg_tv_username);
        // After a guest logout, the row names the guest by its display name, and picking it logs
        // in that same user id rather than creating a new guest.
        assertEquals("Guest account " + guest.getDisplayName(), row.getText().toString());
        row.performClick();
        assertEquals("login: " + guest.getUserId() + " " + guest.getDisplayName(), app.status("login: "));
        assertEquals("guest", TivicloudController.getInstance().getLoginType());
        assertTrue(login.isFinishing());
    }

    @Test
    public void bindEmailTurnsTheGuestIntoAnEmailAccountThatLogsInToTheSameUser() {
        app = App.launch("check.privacy_url", "", "notices", new JSONArray());
        app.loginAsGuest();
        String guestId = session().getActiveUser().getUserId();
        app.click("Bind email");
        // App.next takes the screen that the game's Bind email button started.
        BindEmailActivity bind = App.next(app.game, BindEmailActivity.class);
        type(bind, TR.id.gg_et_bindemail, EMAIL);
        type(bind, TR.id.gg_et_password, "secret12");
        type(bind, TR.id.gg_et_confirm_password, "secret13");
        // "secret12" and "secret13" differ, so the mismatch is caught on this screen and it only
        // shows a toast.
        assertToast("The two passwords do not match", bind, TR.id.gg_btn_bindemail);
        type(bind, TR.id.gg_et_confirm_password, "secret12");
        click(bind, TR.id.gg_btn_bindemail);
        App.waitFor("bound", bind::isFinishing);
        assertFalse(TivicloudPlatform.isGuestUser());

        logout();
        OriginalLoginActivity login = openLogin();
        assertEquals(EMAIL, text(login, TR.id.gg_et_username));
        type(login, TR.id.gg_et_password, "secret12");
        click(login, TR.id.gg_btn_login);
        // The email login brings back the guest's user id, so binding changed how the account logs
        // in, not which user it is.
        assertTrue(app.status("login: ").startsWith("login: " + guestId + " "));
        assertFalse(TivicloudPlatform.isGuestUser());
    }

    @Test
    public void forgotPasswordSendsACodeAndTheResetLogsInWithTheNewPassword() {
        app = App.launch("check.privacy_url", "", "notices", new JSONArray());
        register(EMAIL, "secret12");
        logout();
        OriginalLoginActivity login = openLogin();
        click(login, TR.id.gg_btn_forget_password);
        type(login, TR.id.gg_et_email, EMAIL);
        click(login, TR.id.gg_btn_send_verify_code);
        // The confirm button only exists once the reset stage is shown, and that stage appears
        // after the code request succeeds.
        App.waitFor("reset stage", () -> login.findViewById(TR.id.gg_btn_confirm) != null);
        // The resend button stays disabled while its countdown runs.
        assertFalse(login.findViewById(TR.id.gg_btn_resend_validate_code).isEnabled());
        type(login, TR.id.gg_et_new_password, "newpass34");
        // This picks a code that is sure to be wrong: "111111" if the server issued "000000", and
        // "000000" otherwise.
        type(login, TR.id.gg_et_verify_code, "000000".equals(app.server.lastEmailCode(EMAIL)) ? "111111" : "000000");
        click(login, TR.id.gg_btn_confirm);
        App.waitFor("wrong code", () -> "Wrong verify code".equals(ShadowToast.getTextOfLatestToast()));
        // The server drops a code once tried; after the 60 s countdown a new one can be sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // After 60 s on the main looper, the button shows "Resend code" again.
        assertEquals("Resend code", text(login, TR.id.gg_btn_resend_validate_code));
        // The tried code is kept so that the wait below can tell when the server has issued a
        // different one.
        String tried = app.server.lastEmailCode(EMAIL);
        click(login, TR.id.gg_btn_resend_validate_code);
        App.waitFor("new code", () -> !tried.equals(app.server.lastEmailCode(EMAIL)));
        type(login, TR.id.gg_et_verify_code, app.server.lastEmailCode(EMAIL));
        click(login, TR.id.gg_btn_confirm);
        String status = app.status("login: ");
        assertEquals("login: " + session().getActiveUser().getUserId() + " " + EMAIL, status);
        // The reset replaces the stored password of the existing history entry and adds no second
        // row.
        assertEquals(Collections.singletonList(EMAIL), session().getHistoryUserNames());
        assertEquals("newpass34", PrefsUtil.getString(login, EMAIL));
    }

    @Test
    public void googleAndFacebookLogInThroughTheStandInsAndAnUnsetAccountIsACancel() {
        app = App.launch("check.privacy_url", "", "notices", new JSONArray());
        OriginalLoginActivity login = openLogin();
        // With no next sign-in account set, the Google result comes back as a cancel and the
        // screen stays open.
        click(login, TR.id.gg_btn_google_login);
        returnResult(login);
        assertFalse(login.isFinishing());
        // The next sign-in returns account g-42, which shows in the user's display name as
        // "google_g-42".
        GoogleSignIn.setNextSignInAccount("g-42", "google-id-token");
        click(login, TR.id.gg_btn_google_login);
        returnResult(login);
        String status = app.status("login: ");
        assertEquals("login: " + session().getActiveUser().getUserId() + " google_g-42", status);
        App.waitFor("login screen closes", login::isFinishing);

        logout();
        OriginalLoginActivity again = openLogin();
        // Facebook with no result set is reported to the game as "login: cancelled".
        click(again, TR.id.gg_iv_facebook_login);
        returnResult(again);
        assertEquals("login: cancelled", app.status("login: "));
        LoginManager.setNextLoginResult("fb-token", "fb-7");
        click(again, TR.id.gg_iv_facebook_login);
        returnResult(again);
        App.waitFor("login screen closes", again::isFinishing);
        assertEquals("facebook_fb-7", session().getActiveUser().getDisplayName());
        // The saved login keeps its platform.
        app = app.restart();
        // The login saved before restart is read back with its third-party platform name.
        assertEquals("facebook", session().getCurrentUser().getThirdPlatformName());
    }

    @Test
    public void agreementLinksOpenTheirPageOrSayThereIsNone() {
        // These are the same settings as the other tests, plus an empty check.user_agreement_url.
        // With them, the privacy button still opens a page while the terms button only shows a
        // toast.
        app = App.launch("check.privacy_url", "", "notices", new JSONArray(), "check.user_agreement_url", "");
        OriginalLoginActivity login = openLogin();
        click(login, TR.id.gg_btn_privacy_protocol);
        // The privacy screen's intent carries the page address in its url extra, and that address
        // ends with /privacy/user.
        assertTrue(App.next(login, ProtocolActivity.class).getIntent().getStringExtra("url").endsWith("/privacy/user"));
        click(login, TR.id.gg_btn_service_protocol);
        assertEquals("Terms of service", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutAndSwitchUserEndTheSessionOnTheServerAndOpenTheLoginScreen() {
        app = App.launch("check.privacy_url", "", "notices", new JSONArray());
        app.loginAsGuest();
        String guestId = session().getActiveUser().getUserId();
        app.click("Logout");
        // Logging out with a user reports that user's id, and afterwards the session holds no
        // current user.
        assertEquals("logout: " + guestId, app.status("logout: "));
        assertNull(session().getCurrentUser());
        app.click("Logout");
        // The longer prefix waits for the second logout's line and not the earlier "logout: <id>"
        // one.
        assertEquals("logout: not logged in", app.status("logout: not"));

        app.loginAsGuest();
        final User[] loggedOut = new User[1];
        // This handler is registered after the second guest login, so only the logout done by
        // Switch user reaches it.
        TivicloudController.getInstance().getEventManager().registerEventHandler(new UserLogoutHandler() {
            protected void onUserNotLogin() { }
            protected void onLogoutSuccess(User user) { loggedOut[0] = user; }
        });
        // Switch user logs the guest out on the server, clears the active user and opens the login
        // screen from the game.
        app.click("Switch user");
        App.waitFor("server logout", () -> loggedOut[0] != null);
        assertEquals(guestId, loggedOut[0].getUserId());
        assertNull(session().getActiveUser());
        OriginalLoginActivity login = App.next(app.game, OriginalLoginActivity.class);
        click(login, TR.id.gg_fl_username_history);
        historyRow(login).findViewById(TR.id.gg_tv_username).performClick();
        // A login from the screen that Switch user opened is reported as a switch, with the same
        // guest id.
        assertEquals("switch: " + guestId, app.status("switch: "));
    }

    @Test
    public void closeCancelsTheLoginAndBackGoesBackAStage() {
        app = App.launch("check.privacy_url", "", "notices", new JSONArray());
        OriginalLoginActivity login = openLogin();
        // After moving through bind, agreement, forgot password and return, a single back press
        // finishes the screen and the game hears a cancel.
        click(login, TR.id.gg_btn_bind);
        click(login, TR.id.gg_agree_agreement_tv);
        click(login, TR.id.gg_btn_forget_password);
        click(login, TR.id.gg_iv_return);
        login.onBackPressed();
        assertTrue(login.isFinishing());
        assertEquals("login: cancelled", app.status("login: "));

        // Nobody is logged in at this point; the status wait only takes the logout line before the
        // screen reopens.
        app.click("Logout");
        app.status("logout: ");
        OriginalLoginActivity again = openLogin();
        // The close icon cancels straight from the first stage.
        click(again, TR.id.gg_iv_close);
        assertTrue(again.isFinishing());
        assertEquals("login: cancelled", app.status("login: "));
    }

    @Test
    public void checksRefuseBadInputAndTheServersRefusalsShowTheirMessage() {
        app = App.launch("check.privacy_url", "", "notices", new JSONArray());
        OriginalLoginActivity login = openLogin();
        // "a b" has a space and only 3 characters, so the account check on the screen refuses it
        // before any request is made.
        type(login, TR.id.gg_et_username, "a b");
        assertToast("The account must be 4 to 50 letters, digits or _ . @ + -", login, TR.id.gg_btn_login);
        type(login, TR.id.gg_et_username, EMAIL);
        // "123" has 3 characters, below the 6 the rule asks for.
        type(login, TR.id.gg_et_password, "123");
        assertToast("The password must be 6 to 20 characters without spaces", login, TR.id.gg_btn_login);
        type(login, TR.id.gg_et_password, "secret12");
        // Input that passes the checks goes to the server, and the server refuses an email it does
        // not know.
        assertToast("Email not registered", login, TR.id.gg_btn_login);

        // A refused check or request of another stage shows its message and the login stage again.
        click(login, TR.id.gg_btn_bind);
        // Once "player@example" is refused as an email, the screen is back at the login stage,
        // where the forgot-password button is found again.
        type(login, TR.id.gg_et_username, "player@example");
        assertToast("Please enter a valid email address", login, TR.id.gg_btn_register);
        assertNotNull(login.findViewById(TR.id.gg_btn_forget_password));
        // Each refused check drops the screen back to the login stage, so bind is pressed again
        // before each case.
        click(login, TR.id.gg_btn_bind);
        type(login, TR.id.gg_et_username, EMAIL);
        // "abcd" has 4 characters, below the 6 the rule asks for.
        type(login, TR.id.gg_et_password, "abcd");
        type(login, TR.id.gg_et_confirm_password, "abcd");
        assertToast("The password must be 6 to 20 characters without spaces", login, TR.id.gg_btn_register);
        click(login, TR.id.gg_btn_bind);
        type(login, TR.id.gg_et_username, EMAIL);
        type(login, TR.id.gg_et_password, "secret12");
        type(login, TR.id.gg_et_confirm_password, "secret13");
        assertToast("The two entries do not match", login, TR.id.gg_btn_register);
        click(login, TR.id.gg_btn_forget_password);
        type(login, TR.id.gg_et_email, EMAIL);
        click(login, TR.id.gg_btn_send_verify_code);
        // The server's refusal of an unknown email also returns the screen to the login stage,
        // whose login button is then present.
        App.waitFor("unknown email", () -> "Email not registered".equals(ShadowToast.getTextOfLatestToast())
                && login.findViewById(TR.id.gg_btn_login) != null);
        assertFalse(login.isFinishing());
    }

    private static UserSession session() {
        return TivicloudController.getInstance().getUserSession();
    }

    /** The game's Login button and the login screen it opens. */
    private OriginalLoginActivity openLogin() {
        app.click("Login");
        // App.next takes the activity that the game's click started.
        return App.next(app.game, OriginalLoginActivity.class);
    }

    /** Registers through the login stage's bind button; the stage then logs in with the account. */
    private OriginalLoginActivity register(String email, String password) {
        OriginalLoginActivity login = openLogin();
        click(login, TR.id.gg_btn_bind);
        type(login, TR.id.gg_et_username, email);
        type(login, TR.id.gg_et_password, password);
        type(login, TR.id.gg_et_confirm_password, password);
        click(login, TR.id.gg_btn_register);
        // Waiting for the game's login line means callers get a logged-in session with
        // registration finished.
        app.status("login: ");
        return login;
    }

    private void logout() {
        app.click("Logout");
        // Waiting for the game's logout line means the next step starts from a logged-out session.
        app.status("logout: ");
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // The wait's condition is already true, so the helper does not wait for any screen change;
        // tests that need an outcome wait for it themselves.
        App.waitFor("click", () -> true);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertToast(String message, Activity activity, int button) {
        // Clearing the toast record first means only a toast shown after this click can satisfy
        // the wait, even if an earlier toast had the same text.
        ShadowToast.reset();
        click(activity, button);
        App.waitFor("toast " + message, () -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The first row of the history list that the history button dropped down. */
    private static View historyRow(Activity activity) {
        ListView list = App.history(activity);
        // A new row view is built from the adapter on each call, with no view to recycle, so it
        // shows the list's current data and carries the adapter's click handlers.
        return list.getAdapter().getView(0, null, list);
    }

    /** Hands the sign-in screen's intent back as its result, as the stand-ins expect. */
    private static void returnResult(Activity activity) {
        // This takes the sign-in screen that the button started for a result.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The started intent is handed back as the result data as well.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, intent);
        App.waitFor("result", () -> true);
    }
}

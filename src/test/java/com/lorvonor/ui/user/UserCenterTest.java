/*
 * Robolectric tests of the user centre web page: opening it with a bearer token, the init message
 * it receives, and the messages it posts back. Because a Robolectric WebView runs no page, open
 * plays the page load by hand, and post calls the "android" bridge's ucenter method as the page's
 * script would. lastMessage reads back the message in the last script the activity evaluated.
 * pageInfo fetches the page from the stub server to get the user info the server wrote into it.
 * The tests check how these messages change the controller's user session and login type, bind
 * Facebook, log out and close the page.
 */
package com.lorvonor.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import app.TivicloudController;

import com.example.game.App;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.lorvonor.engine.TivicloudPlatform;
import com.lorvonor.ui.origin.OriginalLoginActivity;
import com.lorvonor.utils.TR;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The user centre page: the token exchange, the init message and the page's messages. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {

    /** Opens the user centre from the game and plays the page's load (a WebView here runs no page). */
    private static OriginalUserCenterWebActivity open(App app) {
        // A click while logged out starts no activity, so open must be called only after a login.
        app.click("User centre");
        OriginalUserCenterWebActivity page = App.next(app.game, OriginalUserCenterWebActivity.class);
        final WebView web = page.findViewById(TR.id.gg_webview_user_center);
        // Waits until the activity has loaded its URL into the WebView.
        App.waitFor("user centre url", () -> web.getUrl() != null);
        // The WebView runs no page, so the page's finished load is reported by hand; the activity
        // then sends its init script.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        // lastMessage gives an empty object until a script has run, so optString gives "" until
        // the init message arrives.
        App.waitFor("init message", () -> lastMessage(page).optString("action").equals("init"));
        return page;
    }

    /** Posts a message as the page does: android.ucenter(JSON.stringify(m)). */
    private static void post(Activity page, String message) throws Exception {
        // The bridge is whatever object the activity registered under the name "android".
        Object bridge = shadowOf((WebView) page.findViewById(TR.id.gg_webview_user_center)).getJavascriptInterface("android");
        Method ucenter = bridge.getClass().getMethod("ucenter", String.class);
        // setAccessible lets the call succeed even when the bridge's class itself is not public.
        ucenter.setAccessible(true);
        ucenter.invoke(bridge, message);
        App.waitFor("message handled", () -> true);
    }

    /** The message of the last script the activity ran in the page: JSON.parse("<message>"). */
    private static JSONObject lastMessage(Activity page) {
        String script = shadowOf((WebView) page.findViewById(TR.id.gg_webview_user_center)).getLastEvaluatedJavascript();
        if (script == null) {
            return new JSONObject();
        }
        // For the script handle(JSON.parse("{\"action\":\"init\"}")); the text between the
        // parenthesis after JSON.parse and the next ");" is a JSON string literal.
        // JSONTokener.nextValue reads it as the string {"action":"init"}, which is then parsed as
        // an object.
        int start = script.indexOf("JSON.parse(") + "JSON.parse(".length();
        try {
            return new JSONObject((String) new JSONTokener(script.substring(start, script.indexOf(");", start))).nextValue());
        } catch (JSONException e) {
            // A script that does not hold a parsable message fails the test and shows the script.
            throw new AssertionError(script, e);
        }
    }

    /** What the page's script posts after init: the user info the server wrote into the page. */
    private static String pageInfo(Activity page) throws Exception {
        WebView web = page.findViewById(TR.id.gg_webview_user_center);
        // Fetches the user centre page again with the Authorization header the activity sent, so
        // the server renders it for the same user.
        HttpURLConnection connection = (HttpURLConnection) new URL(web.getUrl()).openConnection();
        connection.setRequestProperty("Authorization", shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
        String html = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The info is the literal between "var info=" and ";window.ucenterInit" in the returned
        // HTML.
        return html.substring(html.indexOf("var info=") + "var info=".length(), html.indexOf(";window.ucenterInit"));
    }

    @Test
    public void thePagesUserInfoKeepsAGooglePlayerNotAGuestAndAGuestAGuest() throws Exception {
        App app = App.ready();
        app.click("Login");
        OriginalLoginActivity login = App.next(app.game, OriginalLoginActivity.class);
        // The stub Google sign-in returns this account on its next sign-in.
        GoogleSignIn.setNextSignInAccount("g-7", "google-id-token");
        login.findViewById(TR.id.gg_btn_google_login).performClick();
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        // Hands the sign-in result back to the login screen, which then completes the Google
        // login.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, signIn);
        app.status("login: ");
        OriginalUserCenterWebActivity page = open(app);
        // Posting the server's own info back must not turn the Google player into a guest.
        post(page, "{\"action\":\"user_info_updated\",\"payload\":" + pageInfo(page) + "}");
        assertFalse(TivicloudPlatform.isGuestUser());
        app.click("Logout");
        app.status("logout: ");
        // Logging out leaves no guest account in the session.
        assertNull(TivicloudController.getInstance().getUserSession().getGuestAccount());

        app.loginAsGuest();
        page = open(app);
        // The same round trip keeps a guest a guest.
        post(page, "{\"action\":\"user_info_updated\",\"payload\":" + pageInfo(page) + "}");
        assertTrue(TivicloudPlatform.isGuestUser());
    }

    @Test
    public void opensWithTheUserCentreTokenOnlyWhenLoggedIn() throws Exception {
        App app = App.ready();
        app.click("User centre");
        // When logged out the user centre does not open at all.
        assertNull(shadowOf(app.game).getNextStartedActivity());

        app.loginAsGuest();
        OriginalUserCenterWebActivity page = open(app);
        App.print("user centre", page);
        WebView web = page.findViewById(TR.id.gg_webview_user_center);
        assertTrue(web.getUrl().endsWith("/h5/ucenter"));
        String bearer = shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization");
        // The header must be "Bearer" followed by a non-empty token without whitespace.
        assertTrue(bearer, bearer.matches("Bearer \\S+"));
        JSONObject init = lastMessage(page).getJSONObject("payload");
        // The init payload carries the same token that was sent in the header.
        assertEquals(bearer.substring("Bearer ".length()), init.getString("ucenter_token"));
        assertEquals(TivicloudController.getInstance().getUserSession().getActiveUser().getUserId(), init.getString("user_id"));
        assertEquals(TivicloudController.getInstance().getAppId(), init.getString("app_id"));
    }

    @Test
    public void pageMessagesUpdateTheSessionBindFacebookAndClose() throws Exception {
        App app = App.ready();
        app.loginAsGuest();
        OriginalUserCenterWebActivity page = open(app);
        String userId = TivicloudController.getInstance().getUserSession().getActiveUser().getUserId();

        // An update for another user changes nothing here.
        post(page, "{\"action\":\"user_info_updated\",\"payload\":{\"user_id\":\"other-" + userId
                + "\",\"email\":\"other@example.com\"}}");
        // The payload's user_id differs from the active user's, so the login type stays "guest"
        // and the email is not remembered.
        assertEquals("guest", TivicloudController.getInstance().getLoginType());
        assertFalse(TivicloudController.getInstance().getUserSession().getHistoryUserNames().contains("other@example.com"));

        // An email the user lacks comes as JSON null: no email is taken.
        post(page, "{\"action\":\"user_info_updated\",\"payload\":{\"user_id\":\"" + userId + "\",\"email\":null}}");
        // A payload for the active user changes the login type to "notguest" even without an
        // email. The JSON null is not stored as the string "null".
        assertEquals("notguest", TivicloudController.getInstance().getLoginType());
        assertFalse(TivicloudController.getInstance().getUserSession().getHistoryUserNames().contains("null"));

        post(page, "{\"action\":\"user_info_updated\",\"payload\":{\"user_id\":\"" + userId
                + "\",\"username\":\"Neo\",\"email\":\"neo@example.com\"}}");
        assertEquals("Neo", TivicloudController.getInstance().getUserSession().getActiveUser().getDisplayName());
        // With an email the login type becomes "email", and the email joins the history user
        // names.
        assertEquals("email", TivicloudController.getInstance().getLoginType());
        assertTrue(TivicloudController.getInstance().getUserSession().getHistoryUserNames().contains("neo@example.com"));

        // Bind: the Facebook login starts on the user centre, the server binds, the page hears the result.
        LoginManager.setNextLoginResult("fb-token-1", "fb-1");
        post(page, "{\"action\":\"bind_facebook\",\"request_id\":\"bind-1\"}");
        // The Facebook login was started for result on the user centre page, not on the game.
        Intent login = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(login, Activity.RESULT_OK, login);
        // Waits for the reply that carries this request's request_id.
        App.waitFor("bind result", () -> lastMessage(page).optString("request_id").equals("bind-1"));
        assertEquals("bind_facebook_result", lastMessage(page).getString("action"));
        assertEquals(1, lastMessage(page).getJSONObject("payload").getInt("success"));
        assertEquals("fb-1", lastMessage(page).getJSONObject("payload").getString("social_identifier"));
        // The bound Facebook id is stored on the active user.
        assertEquals("fb-1", TivicloudController.getInstance().getUserSession().getActiveUser().getThirdPlatformUserId());

        // Already bound: the server refuses, Facebook is logged out, the page hears the failure.
        LoginManager.setNextLoginResult("fb-token-2", "fb-2");
        post(page, "{\"action\":\"bind_facebook\",\"request_id\":\"bind-2\"}");
        login = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(login, Activity.RESULT_OK, login);
        App.waitFor("bind refused", () -> lastMessage(page).optString("request_id").equals("bind-2"));
        assertEquals(0, lastMessage(page).getJSONObject("payload").getInt("success"));
        // After the refusal there is no current Facebook access token.
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals("Facebook account already bound", ShadowToast.getTextOfLatestToast());

        // A link to another site opens in the browser; the user centre stays in the page with the bridge.
        WebView web = page.findViewById(TR.id.gg_webview_user_center);
        String ucenter = web.getUrl();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.com/");
        // The WebView keeps the user centre URL, while a browser activity is started for the other
        // site.
        assertEquals(ucenter, web.getUrl());
        assertEquals("https://www.example.com/", shadowOf(page).getNextStartedActivity().getDataString());

        // A close_page message finishes the user centre.
        post(page, "{\"action\":\"close_page\",\"payload\":{\"reason\":\"user\"}}");
        assertTrue(page.isFinishing());
    }

    @Test
    public void reloginAndSwitchAccountLogOutAndTellTheGame() throws Exception {
        App app = App.ready();
        app.click("Account events");
        // Both actions are checked in turn. Each one ends the login, so each round logs in as a
        // guest again and opens a new page.
        for (String action : new String[]{"need_relogin", "switch_account"}) {
            app.loginAsGuest();
            OriginalUserCenterWebActivity page = open(app);
            app.click("Device info");
            post(page, "{\"action\":\"" + action + "\",\"payload\":{\"reason\":\"session_expired\"}}");
            // The game is told of the account change through its status line.
            assertEquals("account: change", app.status("account: "));
            assertTrue(page.isFinishing());
            // The active user is cleared once the logout has completed.
            App.waitFor("logout", () -> TivicloudController.getInstance().getUserSession().getActiveUser() == null);
        }
    }
}

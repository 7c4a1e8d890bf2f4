/*
 * Checks the branches of init's server check. If the check returns no privacy url, the privacy
 * screen holds init until the user agrees; refusing finishes the game. An update_version answer
 * opens the version screen or an update dialog, and init never completes, so the status stays
 * "init ...". When the check fails, a retry dialog appears each time until a retry succeeds. The
 * helpers wait for each screen or dialog the game opens and idle the main looper after clicks, so
 * that work posted by a click runs before the next wait.
 */
package com.lorvonor.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.example.game.App;
import com.lorvonor.ui.CheckVersionActivity;
import com.lorvonor.ui.PrivacyAgreementActivity;
import com.lorvonor.utils.TR;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The branches of init's server check: privacy gate, update, check failure. */
@RunWith(RobolectricTestRunner.class)
public class InitCheckTest {

    @Test
    public void privacyGateHoldsInitUntilAgreed() {
        // No check.privacy_url pair is given here, unlike the other launches, so the privacy
        // screen opens.
        App app = App.launch("notices", new JSONArray());
        PrivacyAgreementActivity privacy = started(app, PrivacyAgreementActivity.class);
        App.print("privacy", privacy);
        privacy.findViewById(TR.id.gg_button_refuse).performClick();
        assertTrue(app.game.isFinishing());

        // A second, separate launch is used to try the agree path after the refused one.
        app = App.launch("notices", new JSONArray());
        privacy = started(app, PrivacyAgreementActivity.class);
        // While the privacy screen is up, the game's status still shows init as unfinished.
        assertEquals("init ...", app.game.status().toString());
        privacy.findViewById(TR.id.gg_button_agree).performClick();
        assertEquals("init: 0", app.status("init: "));
        assertTrue(TivicloudPlatform.getPrivacyUrl().endsWith("/privacy/policy"));
    }

    @Test
    public void forcedUpdateWithholdsInit() throws Exception {
        // update_type 1 opens CheckVersionActivity. With a forced update its close button is
        // hidden, and init does not finish.
        App app = App.launch("check.privacy_url", "", "notices", new JSONArray(), "check.update_version",
                new JSONObject("{update_type:1,force_update:'1',description_url:'/update/notes'}"));
        CheckVersionActivity screen = started(app, CheckVersionActivity.class);
        App.print("version", screen);
        assertEquals(View.GONE, screen.findViewById(TR.id.gg_btn_close_check).getVisibility());
        assertEquals("init ...", app.game.status().toString());

        app = App.launch("check.privacy_url", "", "notices", new JSONArray(), "check.update_version",
                new JSONObject("{update_type:2,force_update:1,description_url:'/update/notes',url:'https://play.example/app',description:'<b>New levels</b>'}"));
        AlertDialog dialog = alert("update dialog", null);
        App.print("update", dialog);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Confirming opens the store url and finishes the game, and init still never completes.
        assertEquals("https://play.example/app", shadowOf(app.game).getNextStartedActivity().getDataString());
        assertTrue(app.game.isFinishing());
        assertEquals("init ...", app.game.status().toString());
    }

    @Test
    public void failedCheckOffersRetry() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline attempt.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // The server also reports maintenance, so the check still fails after the network is back.
        App app = App.launch("check.privacy_url", "", "notices", new JSONArray(), "check.maintenance", "Down for maintenance");
        AlertDialog offline = alert("retry dialog", null);
        App.print("check failed", offline);
        shadowOf(cm).setActiveNetworkInfo(network);
        // The network is restored before the retry. The retry then fails on maintenance and shows
        // a second dialog.
        click(offline, DialogInterface.BUTTON_POSITIVE);
        AlertDialog failed = alert("second retry dialog", offline);
        App.print("check failed again", failed);
        // Clearing the maintenance text lets the third attempt pass, and init reports 0.
        app.server.set("check.maintenance", "");
        click(failed, DialogInterface.BUTTON_POSITIVE);
        assertEquals("init: 0", app.status("init: "));
    }

    private static <T extends android.app.Activity> T started(App app, Class<T> type) {
        App.waitFor(type.getSimpleName(), () -> shadowOf(app.game).peekNextStartedActivity() != null);
        return App.next(app.game, type);
    }

    private static AlertDialog alert(String what, AlertDialog previous) {
        // Passing the earlier dialog makes the wait hold until a different, newer dialog is shown.
        App.waitFor(what, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the work the click posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

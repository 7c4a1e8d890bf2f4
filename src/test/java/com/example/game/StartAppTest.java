package com.example.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvonor.engine.TivicloudPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: mvn -B test -Dtest=StartAppTest prints each screen the app shows. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void launcherStartsTheGameWhichInitsTheSdk() {
        App app = App.launch("check.privacy_url", "", "notices", new org.json.JSONArray());
        assertEquals("init: 0", app.status("init: "));
        App.print("game", app.game);
        assertEquals("10001", TivicloudPlatform.getAppID());
        assertTrue(TivicloudPlatform.getDeviceID().length() > 0);
    }
}

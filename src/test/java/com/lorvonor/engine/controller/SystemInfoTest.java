/*
 * Checks that the udid SystemInfo generates on the first start is stored in UuidPrefs and read
 * back by a later SystemInfo instead of being generated again. The test runs with a plain
 * Application, and each SystemInfo is built on a bare Activity.
 */
package com.lorvonor.engine.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import app.security.UuidPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SystemInfoTest {

    @Test
    public void theUdidMadeAtTheFirstStartIsSentAtEveryLaterStart() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SystemInfo first = new SystemInfo(activity);
        first.loadOrGeneratePersistenceUdid(activity);
        assertNotNull(first.udid);
        assertEquals(first.udid, UuidPrefs.getUuid(activity));

        // A fresh instance on the same context must load the stored value and must not create a
        // new one.
        SystemInfo next = new SystemInfo(activity);
        next.loadOrGeneratePersistenceUdid(activity);
        assertEquals(first.udid, next.udid);
    }
}

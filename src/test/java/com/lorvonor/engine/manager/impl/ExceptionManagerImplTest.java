/*
 * Checks ExceptionManagerImpl. Outside a debug run, init leaves the default uncaught exception
 * handler as it was. In a debug run, init installs its own handler, and an uncaught exception then
 * starts ExceptionActivity with the exception's text in the "Exception" extra. release restores
 * the handler that was in place before.
 */
package com.lorvonor.engine.manager.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lorvonor.engine.TivicloudRunConfig;
import com.lorvonor.ui.ExceptionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExceptionManagerImplTest {

    @Test
    public void aDebugRunShowsUncaughtExceptionsOnTheExceptionScreen() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        TivicloudRunConfig config = TivicloudRunConfig.initFromXML(application);
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        new ExceptionManagerImpl().init(config);   // the asset's run is not a debug one
        assertSame(before, Thread.getDefaultUncaughtExceptionHandler());

        // The same config, read from the XML asset, is switched to debug for the second manager.
        config.setDebug(true);
        ExceptionManagerImpl debug = new ExceptionManagerImpl();
        debug.init(config);
        try {
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            crash.start();
            // join waits until the thread has died, so its exception has been handled and the
            // started activity is recorded before the checks.
            crash.join();
        } finally {
            // release sits in finally, so the process-wide default handler is restored even if the
            // join is interrupted.
            debug.release();
        }
        Intent shown = shadowOf(application).getNextStartedActivity();
        assertEquals(ExceptionActivity.class.getName(), shown.getComponent().getClassName());
        // The extra carries the exception's message, "boom".
        assertTrue(shown.getStringExtra("Exception").contains("boom"));
        assertSame(before, Thread.getDefaultUncaughtExceptionHandler());
    }
}

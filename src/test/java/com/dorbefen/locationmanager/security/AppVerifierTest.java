/*
 * Checks that an app with no licence key is refused both before and after the plugin event is
 * recorded.
 */
package com.dorbefen.locationmanager.security;

import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppVerifierTest {
    @Test
    public void refusesAppWithoutKey() {
        Application app = RuntimeEnvironment.getApplication();
        AppVerifier verifier = AppVerifier.getInstance();
        // No plugin event recorded yet
        assertFalse(verifier.isAllowed(app));

        // Recording the plugin event does not allow an app without a key.
        verifier.applyEvent(app, AppVerifier.PLUGIN_EVENT_ID);

        assertFalse(verifier.isAllowed(app));
    }
}

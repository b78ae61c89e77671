/*
 * Walks through the first-run flow. A fresh MainActivity sends the user to WelcomeActivity, whose
 * start button clears the shared welcome preference, finishes itself and starts MainActivity. That
 * second MainActivity stays open and does not send the user back.
 */
package com.midafen.midafen;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void startButtonOpensMainActivityForGood() {
        MainActivity firstMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The preference has not been written yet, so MainActivity must start WelcomeActivity
        // during setup. The recorded intent is then reused to build it.
        Intent welcomeIntent = shadowOf(firstMain).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcomeIntent.getComponent().getClassName());

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get();
        welcome.findViewById(R.id.welcomeStartButton).performClick();

        // Passing true as the default means this assert passes only if the click actually stored
        // false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean(MainActivity.SHOW_WELCOME_SCREEN_PREF, true));
        assertTrue(welcome.isFinishing());
        Intent mainIntent = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        assertFalse(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        // MainActivity may start nothing at all, so only a started activity that has a component
        // is checked.
        if (next != null && next.getComponent() != null) {
            assertNotEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        }
    }
}

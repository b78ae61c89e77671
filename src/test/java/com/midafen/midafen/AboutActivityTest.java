/*
 * Opens the About screen under Robolectric and checks that it shows the app name and the installed
 * package's version name.
 */
package com.midafen.midafen;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsTheAppNameAndVersionName() throws Exception {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        // The expected version comes from the package manager, not from a literal, so the test
        // follows the build's versionName.
        String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertNotNull(versionName);
        TextView appName = (TextView) activity.findViewById(R.id.aboutAppName);
        TextView version = (TextView) activity.findViewById(R.id.aboutVersion);
        assertEquals(activity.getString(R.string.app_name), appName.getText().toString());
        assertTrue(appName.isShown() && version.isShown());
        // The shown text is passed as the assertion message, so a failure prints what the screen
        // displayed.
        assertTrue(version.getText().toString(), version.getText().toString().contains(versionName));
    }
}

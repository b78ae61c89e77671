/*
 * Nothing is asserted: the test passes unless an exception escapes, and its real output is what it
 * prints. Only one hand-over from MainActivity is followed. The wait for a list gives up silently
 * after about 5 seconds, so a late or empty list still prints whatever is shown. The printout
 * names the activity and its action bar title, then walks the visible views in order.
 */
package com.midafen.midafen;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.midafen.shotvibelib.AuthData;
import com.midafen.shotvibelib.MidaFenAPI;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (README): starts the API server stand-in, points the app at it
 * and launches MainActivity, then prints what the screen shows. With -Dmidafen.app_url=... the app
 * is started with that URL, as the app-init page would; without it a new user registers through
 * the API, gets an album, and the app starts with that login.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends ServerTest {
    @Test
    public void start() throws Exception {
        // Turned off before MainActivity is built, so the launch does not stop at the welcome
        // screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(MainActivity.SHOW_WELCOME_SCREEN_PREF, false).commit();

        String appUrl = System.getProperty("midafen.app_url");
        if (appUrl == null) {
            AuthData auth = TestSupport.register(sServer, "2025550100");
            new MidaFenAPI(new AndroidHTTPLib(), null, auth).createNewBlankAlbum("First album");
            // Built from the new user's id and auth token as query parameters of the
            // start_with_auth URL.
            appUrl = "midafen://app/start_with_auth?country_code=US&user_id=" + auth.getUserId() + "&auth_token=" + auth.getAuthToken();
        }

        Activity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl))).setup().get();
        // MainActivity may hand over to another screen (welcome, phone registration)
        Intent next = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity returns null when nothing was started. An intent without a
        // component is also left alone, and the first screen is printed.
        if (next != null && next.getComponent() != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        // The album list arrives from the server on a worker
        for (int i = 0; i < 100 && !hasListRows(activity.getWindow().getDecorView()); i++) {
            // Up to 100 rounds of 50 ms real sleep plus 50 ms of looper time, about 5 seconds in
            // all, ending early once any ListView has a row beyond its headers. The real sleep
            // gives the app's other threads time to deliver the list.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // One more idle runs anything the list's arrival posted before the printing starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));

        System.out.println("Activity: " + activity.getClass().getSimpleName());
        System.out.println("Title: " + ((SherlockFragmentActivity) activity).getSupportActionBar().getTitle());
        print(activity.getWindow().getDecorView(), "");
    }

    private static boolean hasListRows(View v) {
        if (v instanceof ListView) {
            // A ListView's count includes its header rows, so only a count above the header count
            // means there are real rows.
            return ((ListView) v).getCount() > ((ListView) v).getHeaderViewsCount();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasListRows(((ViewGroup) v).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void print(View v, String indent) {
        // isShown is false when this view or any ancestor is not visible, so hidden branches are
        // skipped whole.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + ((TextView) v).getText());
        }
        if (v instanceof ListView) {
            System.out.println(indent + "List rows:");
            // The extra indent applies only to this list's children, because only the local string
            // is reassigned and the caller's stays unchanged.
            indent += "  ";
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent);
            }
        }
    }
}

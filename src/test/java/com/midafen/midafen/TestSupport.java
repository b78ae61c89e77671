package com.midafen.midafen;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.midafen.shotvibelib.AuthData;
import com.midafen.shotvibelib.MidaFenAPI;
import com.midafen.stubserver.MidaFenStubServer;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the API server stand-in, users registered through the real API, and
 * waiting for work that the app's own threads finish.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Starts the server and points the app at it. Call it from @BeforeClass: the application reads
     * the setting when it is created, before each test.
     */
    public static MidaFenStubServer startServer() throws Exception {
        MidaFenStubServer server = new MidaFenStubServer(0);
        server.start();
        System.setProperty("midafen.api_url", server.getBaseUrl());
        return server;
    }

    /**
     * Registers the phone number (US) with the SMS code the server sent.
     */
    public static AuthData register(MidaFenStubServer server, String phoneNumber) throws Exception {
        AndroidHTTPLib httpLib = new AndroidHTTPLib();
        MidaFenAPI.SMSConfirmationToken token = MidaFenAPI.authorizePhoneNumber(httpLib, phoneNumber, "US", "test", null);
        return MidaFenAPI.confirmSMSCode(httpLib, token, server.getLastSmsCode());
    }

    /**
     * Logs the app in as a newly registered user, past the welcome screen, as the app-init page
     * and the welcome button would.
     */
    public static MidaFenApplication logIn(MidaFenStubServer server, String phoneNumber) throws Exception {
        MidaFenApplication app = (MidaFenApplication) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(MainActivity.SHOW_WELCOME_SCREEN_PREF, false).commit();
        app.setAuthData(register(server, phoneNumber));
        return app;
    }

    /**
     * Runs the main looper (and its clock) until the condition holds; fails after 10 seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("Timed out waiting");
    }
}

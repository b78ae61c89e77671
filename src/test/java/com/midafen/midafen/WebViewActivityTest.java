/*
 * Starts WebViewActivity through Robolectric with "title" and "url" extras and checks that its
 * WebView loads that URL while the action bar shows the title.
 */
package com.midafen.midafen;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void loadsTheUrlUnderTheTitle() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("title", "Help")
                .putExtra("url", "https://m.app.example/help-android.html");

        // setup() drives the activity through create, start and resume, so the page load must
        // already have been issued when the next lines look for it.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();

        WebView webView = (WebView) activity.findViewById(R.id.webView);
        assertEquals("https://m.app.example/help-android.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Help", activity.getSupportActionBar().getTitle());
    }
}

/*
 * Displays one web page in a full-screen view with an up arrow in the action bar. The launching
 * intent supplies the page address and the title. Pressing the up arrow only finishes the
 * activity.
 */
package com.midafen.midafen;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Shows the page at extra "url" with extra "title" as the screen title. Links open inside the
 * same view.
 */
public class WebViewActivity extends SherlockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));

        WebView webView = (WebView) findViewById(R.id.webView);
        // Without a client, links would be handed to the browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishing returns to whichever screen launched this one, without starting a new
                // copy of a parent screen.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

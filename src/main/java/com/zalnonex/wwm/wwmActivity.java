/*
 * Opens the game site for a logged-in user, taking the site URL, the title and the session cookie
 * from the starting Intent's extras.
 */
package com.zalnonex.wwm;

import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class wwmActivity extends AppCompatActivity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wwm);
        webView = findViewById(R.id.webView);
        String baseUrl = getIntent().getStringExtra("baseUrl");
        setTitle(getIntent().getStringExtra("username"));
        // The cookie is stored before loadUrl so that the first page request already carries the
        // session.
        CookieManager.getInstance().setCookie(baseUrl, getIntent().getStringExtra("cookie"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(baseUrl);
    }

}

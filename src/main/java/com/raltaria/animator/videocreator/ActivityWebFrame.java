/*
 * Shows one web page in a WebView, with a spinner while it loads, a close button, and an error
 * panel with retry when the main page fails. The URL comes from the extra that createIntent writes
 * and is kept for retry.
 */
package com.raltaria.animator.videocreator;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.raltaria.animator.videocreator.util.MessageUtils;
import com.animationmaker.animationcreator.cartoon.creator.R;

public class ActivityWebFrame extends FragmentActivity {

    private WebView webView;
    private ProgressBar progressBar;
    private View errorView;
    private String url;

    public static Intent createIntent(Context context, String url) {
        Intent intent = new Intent(context, ActivityWebFrame.class);
        intent.putExtra("url", url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webframe);

        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        errorView = findViewById(R.id.errorContent);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the saved URL; onPageStarted then hides the error panel and shows the
                // spinner again.
                webView.loadUrl(url);
            }
        });

        url = getIntent().getStringExtra("url");
        // An empty or missing URL closes the screen before any WebView client is set.
        if (TextUtils.isEmpty(url)) {
            MessageUtils.showError("Invalid empty url provided!");
            finish();
            return;
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The page is hidden while loading so that partial content and the error panel do
                // not show.
                // The blank page that replaces a failed one keeps the error panel.
                if ("about:blank".equals(url)) {
                    return;
                }
                view.setVisibility(View.INVISIBLE);
                errorView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The page becomes visible again whenever a load finishes.
                view.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // A failed image or script leaves the page as it is.
                if (!request.isForMainFrame()) {
                    return;
                }
                // Only a main-frame failure gets here: the page is hidden, the spinner stops and
                // the error panel appears.
                view.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                // Navigates away from the failed page; retry loads the saved url again rather than
                // reloading this blank page.
                view.loadUrl("about:blank");
            }
        });

        webView.loadUrl(url);
    }
}

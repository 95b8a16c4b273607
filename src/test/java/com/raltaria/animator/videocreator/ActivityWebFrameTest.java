/*
 * Robolectric tests of the web frame screen. It loads the given URL and swaps the progress view
 * and the web view while a page loads. When the main frame fails, it shows the error panel over a
 * blank page; retry reloads and close finishes. An empty URL is refused with a toast. The
 * WebViewClient callbacks are called by hand on the client the screen installed, since the shadow
 * WebView records loads without rendering them.
 */
package com.raltaria.animator.videocreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.animationmaker.animationcreator.cartoon.creator.R;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityWebFrameTest {

    /**
     * The folder and the page written into it are deleted after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityWebFrame start(String url) {
        Intent intent = ActivityWebFrame.createIntent(RuntimeEnvironment.getApplication(), url);
        return Robolectric.buildActivity(ActivityWebFrame.class, intent).setup().get();
    }

    @Test
    public void loadsThePageAndOffersRetryAndCloseWhenItFails() throws Exception {
        File page = folder.newFile("page.html");
        try (FileWriter writer = new FileWriter(page)) {
            writer.write("<html><body>Hello</body></html>");
        }
        String url = page.toURI().toString();
        ActivityWebFrame activity = start(url);
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        View progress = activity.findViewById(R.id.progress);
        View error = activity.findViewById(R.id.errorContent);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        // The client the screen set on its WebView, fetched so its callbacks can be driven
        // directly.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // While a page loads, the progress view shows and the web view is hidden. Finishing
        // reverses both.
        client.onPageStarted(webView, url, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        client.onPageFinished(webView, url);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, progress.getVisibility());

        // A failed image keeps the page; a failed page gives way to a blank one under the panel.
        client.onReceivedError(webView, request(false), null);
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // A main-frame error shows the panel and replaces the page with about:blank.
        client.onReceivedError(webView, request(true), null);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        // The blank page starting to load must leave the error panel visible.
        client.onPageStarted(webView, "about:blank", null);
        assertEquals(View.VISIBLE, error.getVisibility());

        // Retry loads the original URL again, not the blank page.
        activity.findViewById(R.id.retry).performClick();
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        activity.findViewById(R.id.close).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Builds a request whose every method returns mainFrame, so isForMainFrame answers true for a
     * page and false for a resource such as an image.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }

    @Test
    public void emptyUrlShowsTheErrorAndFinishes() {
        // An empty string is rejected during setup. The screen shows its toast and finishes
        // without loading anything.
        ActivityWebFrame activity = start("");
        assertTrue(activity.isFinishing());
        assertEquals("Invalid empty url provided!", ShadowToast.getTextOfLatestToast());
    }
}

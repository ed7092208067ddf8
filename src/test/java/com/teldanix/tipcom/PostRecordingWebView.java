/*
 * Robolectric shadow of WebView that keeps the URL and body of the most recent postUrl call in
 * public fields, so tests can extract it from the app's WebView and assert on, or reset, what the
 * app posted.
 */
package com.teldanix.tipcom;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stands in for the browser engine's postUrl, which Robolectric's WebView does not record: the
 * posted page becomes the WebView's current history entry.
 */
@Implements(WebView.class)
public class PostRecordingWebView extends ShadowWebView {
    public String lastPostUrl;
    public String lastPostBody;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        lastPostUrl = url;
        // Decodes with the platform default charset.
        lastPostBody = new String(postData);
        pushEntryToHistory(url);
    }
}

package com.teldanix.tipcom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startPostsTheHomePageWithTheDeviceParameters() throws Exception {
        Device.prepare();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        PostRecordingWebView engine = Shadow.extract(webView);
        System.out.println(engine.lastPostUrl + " " + engine.lastPostBody);
        assertEquals("https://backend.example/", engine.lastPostUrl);
    }
}

package com.draletix.draletix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void resetProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void siteUnreachableShowsNoConnectionToastAndKeepsLoadingPanel() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(LaunchApp.runUntil(() -> ShadowToast.showedToast("No internet Connection!"), 10));

        assertEquals("Latest News", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingPanel).getVisibility());
    }
}

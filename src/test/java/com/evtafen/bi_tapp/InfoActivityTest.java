/*
 * Starts InfoActivity and checks that its WebView last loaded the bundled help.html asset. It then
 * reads that asset directly to confirm it holds the Pairing section, sends the Up item, and
 * expects it handled and the activity finishing.
 */
package com.evtafen.bi_tapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

  @Test
  public void showsTheBundledHelpPageAndUpClosesIt() throws Exception {
    InfoActivity activity = Robolectric.setupActivity(InfoActivity.class);
    WebView webView = (WebView) activity.findViewById(R.id.info_webview);
    assertEquals("file:///android_asset/help.html", shadowOf(webView).getLastLoadedUrl());
    try (InputStream page = activity.getAssets().open("help.html")) {
      assertTrue(new String(page.readAllBytes()).contains("Pairing"));
    }

    // android.R.id.home is the id the action bar gives its Up button.
    assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    assertTrue(activity.isFinishing());
  }
}

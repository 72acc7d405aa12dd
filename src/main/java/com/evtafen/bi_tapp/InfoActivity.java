/*
 * Shows the bundled help.html asset in a WebView with JavaScript enabled, and closes the screen
 * when the action bar's Up button is pressed.
 */
package com.evtafen.bi_tapp;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class InfoActivity extends AppCompatActivity {

  private WebView infoWebView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_info);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    infoWebView = (WebView)findViewById(R.id.info_webview);
    WebSettings webSettings = infoWebView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    // Lets script in the file-URL help page reach content from other file URLs.
    webSettings.setAllowFileAccessFromFileURLs(true);
    infoWebView.loadUrl("file:///android_asset/help.html");
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Respond to the action bar's Up/Home button
      case android.R.id.home:
        // Finishing returns to whatever screen is below on the back stack, rather than starting a
        // parent activity.
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }
}

/*
 * Opens the privacy page from a fixed address in this screen's WebView when created. goBack closes
 * the screen.
 */
package com.syravia.printing;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

public class PrivacyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy);
        String url = "https://www.printshop.example/help/center/privacy.html";

        WebView webView = (WebView)findViewById(R.id.privacy_view);
        webView.loadUrl(url);

    }

    public void goBack(View view){
        finish();
    }

}

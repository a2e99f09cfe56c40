package com.quavalio.powerapp.chsbd.smart;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by SmartService's restart alarm while the screen is off: brings the app's process up and
 * closes again.
 */
public class SmartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closing in onCreate means no screen is ever shown. Only bringing the process up matters
        // here.
        finish();
    }
}

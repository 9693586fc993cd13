// Stands in for the fluwx WeChat plugin's callback activity (com.jarvan.fluwx), which no registry
// here serves. WeChat is not on this machine, so there is no callback to hand on: it finishes at once.
package com.jarvan.fluwx.wxapi;

import android.app.Activity;
import android.os.Bundle;

public class FluwxWXEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}

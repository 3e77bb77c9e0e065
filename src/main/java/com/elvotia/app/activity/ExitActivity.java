package com.elvotia.app.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started from the exit dialog once the exit interstitial is closed: closes every screen of the task.
 */
public class ExitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAndRemoveTask();
    }
}

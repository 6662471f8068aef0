/*
 * Every screen that extends this class registers a local receiver in onCreate that finishes it
 * when "LOG_OUT" is broadcast, and it unregisters that receiver in onDestroy. One broadcast
 * therefore closes every screen still registered.
 */
package com.dranonex.dranonex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of every screen. Each screen closes itself on the local "LOG_OUT" broadcast.
 */
public class MyActivity extends Activity {

    private BroadcastReceiver logOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(this).registerReceiver(logOutReceiver, new IntentFilter("LOG_OUT"));
    }

    @Override
    protected void onDestroy() {
        // Without this, the manager would keep holding the receiver, and through it the destroyed
        // screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logOutReceiver);
        super.onDestroy();
    }
}

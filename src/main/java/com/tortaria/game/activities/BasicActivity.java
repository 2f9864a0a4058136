/*
 * Restarts the app at the login screen when a local ACTION_RESTART broadcast arrives. The receiver
 * is registered in onResume and dropped in onPause, so only a resumed activity reacts. restart
 * opens ActivityLogin and finishes this activity together with those below it that share its
 * affinity.
 */
package com.tortaria.game.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tortaria.game.ActivityLogin;

public abstract class BasicActivity extends AppCompatActivity {

    public static final String ACTION_RESTART = "com.tortaria.game.RESTART";

    @Override
    protected void onPause() {
        super.onPause();
        // The null check lets onPause run safely when no receiver is registered; clearing it lets
        // the next onResume register a fresh one.
        if (restartReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(restartReceiver);
            restartReceiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        restartReceiver = new RestartReceiver();

        IntentFilter filter = new IntentFilter(ACTION_RESTART);
        LocalBroadcastManager.getInstance(this).registerReceiver(restartReceiver, filter);
    }

    private RestartReceiver restartReceiver;

    /**
     * The login activity is started before finishAffinity, so the task still has it when the
     * current activities close.
     */
    public void restart() {
        startActivity(new Intent(this, ActivityLogin.class));
        finishAffinity();
    }

    class RestartReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            restart();
        }
    }
}

/*
 * Sends a log report once when the activity opens, using the "info" and "player_sn" extras, then
 * shows a screen whose click handler closes the whole task. The sent flag is kept in the saved
 * instance state, so when the activity is recreated it does not send the report again.
 */
package com.tortaria.game;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;

import com.tortaria.game.activities.BasicActivity;
import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.interfaces.ApiReceiver;

import org.json.JSONObject;

public class SendLogActivity extends BasicActivity implements ApiReceiver {
    /**
     * Set as soon as the request is made, not when it succeeds, so a failed send is not retried on
     * recreation.
     */
    private boolean sent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null)
            sent = savedInstanceState.getBoolean("sent");


        if(!sent) {
            String info = getIntent().getStringExtra("info");
            String playerSn = getIntent().getStringExtra("player_sn");
            Global g = Global.getInstance(this);
            // The log is tagged "Crash" outside debug mode and "Test" in debug mode.
            g.callTrackLogAPI(playerSn, g.isNotDebugMode() ? "Crash" : "Test", info, this, this, true, true);
            sent = true;
        }

        setContentView(R.layout.activity_send_log);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState != null)
            sent = savedInstanceState.getBoolean("sent");
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        outState.putBoolean("sent", sent);
    }

    // The persistable overload is only called for persistable activities, so save the flag here too
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("sent", sent);
    }

    @Override
    public void apiSuccess(String name, JSONObject reaponse) {

    }

    @Override
    public void apiFailed(String name, JSONObject response) {
        // A failure only shows a dialog, and the flag stays set, so the report is not sent again.
        DialogFactory.showErrorDialog(this, "錯誤回報失敗。", null);
    }

    public void onClick(View view) {
        // finishAffinity finishes this activity and every activity below it that shares its
        // affinity, so the click leaves the app's task rather than returning to an earlier screen.
        finishAffinity();
    }
}

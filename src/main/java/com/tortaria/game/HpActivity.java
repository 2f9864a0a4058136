/*
 * Shows the screen offered when energy runs out, in one of three states: an offer to recover, not
 * enough diamonds, or fully recovered. Confirming in the idle state asks Global.recoverFullHp to
 * restore energy, with this activity as the ApiReceiver. Success moves the screen to the recovered
 * state, a "Diamond is not enough" failure moves it to the no-diamond state, and other failures
 * show error dialogs. The state is kept in the saved bundle, and refreshViews redraws every view
 * from it.
 */
package com.tortaria.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.tortaria.game.activities.BgmActivity;
import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.interfaces.ApiReceiver;

import org.json.JSONObject;

public class HpActivity extends BgmActivity implements ApiReceiver {

    /**
     * State values, stored in the bundle under ARG_STATE.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_NO_DIAMOND = 1;
    public static final int STATE_RECOVER_FULL = 2;
    private static final String ARG_STATE = "state";
    private View backView;
    private ImageView ivHp;
    private ImageView ivRecoveryAmount;
    private ImageView ivNoDiamond;
    private ImageView ivDiamond;
    private ImageView ivText;
    private ImageButton btnCancel;
    private int state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hp);
        if(savedInstanceState != null) {
            // If the key is absent, getInt returns 0, which is STATE_IDLE.
            state = savedInstanceState.getInt(ARG_STATE);
        } else {
            state = STATE_IDLE;
        }
        backView = findViewById(R.id.back_view);
        ivHp = findViewById(R.id.iv_hp);
        ivRecoveryAmount = findViewById(R.id.iv_hp_recovery_amount);
        ivNoDiamond = findViewById(R.id.iv_no_diamond);
        ivDiamond = findViewById(R.id.iv_diamond);
        ivText = findViewById(R.id.iv_text);
        btnCancel = findViewById(R.id.btn_cancel);
        refreshViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_STATE, state);
    }

    /**
     * Each case sets every view, so any transition can be drawn without knowing the previous
     * state; an unknown value changes nothing.
     */
    private void refreshViews() {
        switch (state) {
            case STATE_IDLE:
                backView.setBackgroundColor(getResources().getColor(R.color.black_50));
                ivHp.setImageResource(R.drawable.image_energynotenough);
                ivRecoveryAmount.setVisibility(View.INVISIBLE);
                ivNoDiamond.setVisibility(View.INVISIBLE);
                ivDiamond.setVisibility(View.INVISIBLE);
                ivText.setVisibility(View.VISIBLE);
                ivText.setImageResource(R.drawable.text_recover_energy);
                btnCancel.setVisibility(View.VISIBLE);
                break;
            case STATE_NO_DIAMOND:
                backView.setBackgroundColor(getResources().getColor(R.color.black_50));
                ivHp.setImageResource(R.drawable.image_energynotenough);
                ivRecoveryAmount.setVisibility(View.INVISIBLE);
                ivNoDiamond.setVisibility(View.VISIBLE);
                ivDiamond.setVisibility(View.INVISIBLE);
                ivText.setVisibility(View.INVISIBLE);
                btnCancel.setVisibility(View.GONE);
                break;
            case STATE_RECOVER_FULL:
                backView.setBackgroundResource(R.drawable.bg_energy100effect);
                ivHp.setImageResource(R.drawable.image_energy100);
                ivRecoveryAmount.setVisibility(View.VISIBLE);
                ivNoDiamond.setVisibility(View.INVISIBLE);
                ivDiamond.setVisibility(View.INVISIBLE);
                ivText.setVisibility(View.VISIBLE);
                ivText.setImageResource(R.drawable.text_maxenergy);
                btnCancel.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The class registers no click listener itself. Cancel always closes with RESULT_CANCELED.
     * Confirm depends on the state: idle starts the request and keeps the screen open, no-diamond
     * closes with RESULT_OK, and full closes canceled.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            case R.id.btn_confirm:
                switch (state) {
                    case STATE_IDLE:
                        // The outcome arrives later through apiSuccess or apiFailed below.
                        Global.getInstance(this).recoverFullHp(this, this, true);
                        break;
                    case STATE_NO_DIAMOND:
                        setResult(Activity.RESULT_OK);
                        finish();
                        break;
                    case STATE_RECOVER_FULL:
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                        break;
                }
                break;
        }
    }

    @Override
    public void apiSuccess(String tag, JSONObject response) {
        // Only the energy-restore request changes state; responses with other tags are ignored.
        if(tag.equals(getString(R.string.api_restore_player_hp))) {
            state = STATE_RECOVER_FULL;
            refreshViews();
        }
    }

    @Override
    public void apiFailed(String tag, JSONObject response) {
        // A null response gets the generic error dialog.
        if(response == null) {
            DialogFactory.showErrorDialog(this, null, null);
        } else {
            // Only this exact code moves to the no-diamond state and plays its sound; any other
            // code is shown from the JSON.
            if("Diamond is not enough".equals(response.optString("code"))) {
                state = STATE_NO_DIAMOND;
                Global.getInstance(this).playSound(R.raw.no_diamond_sound);
                refreshViews();
            } else {
                DialogFactory.showErrorDialogJSON(this, response, null);
            }
        }
    }

    @Override
    protected int getBgmResId() {
        return R.raw.main_bgm;
    }

    @Override
    protected int getBgmMode() {
        return BGM_MODE_SONG_CONTINUE;
    }
}

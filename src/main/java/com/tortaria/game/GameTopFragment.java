/*
 * Drives the top bar of a game screen: the player avatar, question progress and a countdown time
 * bar, plus a settings button that opens the pause dialog. Progress is a row of up to eight lights
 * in mission mode and an "n / total" text otherwise, and the time limit comes from the Global
 * singleton's mission or checkpoint JSON. The host calls the package-private update methods and
 * startTimer/extendTime, MissionDataSource supplies per-question results and a flashing state, and
 * TopBarListener receives time-up, pause, resume and exit events. setupTimer, extendTime, pause
 * and resume all share the countdown state in remainingTime, bonusTime and timerStarted.
 */
package com.tortaria.game;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.interfaces.Pausable;
import com.tortaria.game.libs.AppResource;
import com.tortaria.game.views.GameProgressBar;

import java.util.ArrayList;

import org.json.JSONObject;

public class GameTopFragment extends Fragment implements Pausable, View.OnClickListener {

    /**
     * Light i shows question i of the mission's "question" array.
     */
    private static final int[] LIGHTS_ID = {
            R.id.iv_light_1, R.id.iv_light_2, R.id.iv_light_3, R.id.iv_light_4,
            R.id.iv_light_5, R.id.iv_light_6, R.id.iv_light_7, R.id.iv_light_8
    };

    /**
     * Optional source of results and flashing state; while it is null the mission-only updates
     * that read it do nothing.
     */
    MissionDataSource missionDataSource;
    public TopBarListener listener;

    /**
     * Falls back to the normal layout without a context; onCreateView repeats the same mission
     * check to decide which progress views to look up.
     */
    private int getLayoutId() {
        if(getContext() == null) return R.layout.fragment_game_top;
        return Global.getInstance(getContext()).isGameMission()?
                R.layout.fragment_mission_top : R.layout.fragment_game_top;
    }

    private ImageView ivAvatar;
    private TextView tvProgress;
    private ImageView[] progressLights;

    private GameProgressBar timeBar;
    /**
     * Milliseconds left, bonus included; each tick overwrites it and every rebuild sets it to the
     * new countdown.
     */
    private long remainingTime;
    /**
     * Extra milliseconds granted by extendTime since the last question reset; the bar's
     * denominator adds it so progress stays within 0..1.
     */
    private long bonusTime;
    private CountDownTimer timer;
    /**
     * Set by startTimer; resume and extendTime restart the rebuilt timer only when it is true.
     */
    private boolean timerStarted;

    /**
     * The pause is reported before the dialog opens; the dialog's first Runnable reports exit and
     * the second reports resume.
     */
    void showGamePauseDialog() {
        if(listener != null) {
            listener.onPauseClick();
        }
        DialogFactory.showGamePauseDialog(getActivity(), new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    listener.onExitClick();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    listener.onResumeClick();
                }
            }
        });
    }

    /**
     * Without a context or player info the empty head is shown; otherwise the drawable named by
     * the "pic" field is loaded from assets.
     */
    private void updateGlobalUI() {
        if(getContext() == null) {
            ivAvatar.setImageResource(R.drawable.head_empty);
            return;
        }
        Global g = Global.getInstance(getContext());
        if(g.playerInfo == null) {
            ivAvatar.setImageResource(R.drawable.head_empty);
            return;
        }
        ivAvatar.setImageDrawable(AppResource.getDrawableFromAssets(getContext(), g.playerInfo.optString("pic")));
    }

    /**
     * In mission mode, shows one light per question and hides the rest, e.g. 5 questions leave
     * lights 0–4 visible and 5–7 invisible.
     */
    void updateCheckpointBasedUI() {
        if(getContext() == null) return;
        Global g = Global.getInstance(getContext());
        if(g.isGameMission()) {
            int totalQuestions = g.missionInfo.optJSONArray("question").length();
            for(int i = 0; i < totalQuestions; i++) {
                progressLights[i].setVisibility(View.VISIBLE);
            }
            for(int i = totalQuestions; i < LIGHTS_ID.length; i++) {
                progressLights[i].setVisibility(View.INVISIBLE);
            }
        }
        // the time bar is hidden only on level 3 of a normal (non-boss) stage
        boolean showTimeBar = !(!g.isGameMission() && !g.isInBossStage() && g.levelIndex == 3);
        timeBar.setVisibility(showTimeBar? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Lights answered questions as active or disabled and all later ones as disabled, e.g. results
     * [true, false] of 4 give light 0 active and 1–3 disabled. It is skipped while flashing, when
     * the lights mark the current question instead.
     */
    void updateResultBasedUI() {
        if(getContext() == null) return;
        Global g = Global.getInstance(getContext());
        if(!g.isGameMission() || missionDataSource == null || missionDataSource.isFlashing()) return;
        int totalQuestions = g.missionInfo.optJSONArray("question").length();
        for(int i = 0; i < missionDataSource.questionResults().size(); i++) {
            progressLights[i].setImageResource(missionDataSource.questionResults().get(i)?
                    R.drawable.daily_passcount_active : R.drawable.daily_passcount_disable);
        }
        for(int i = missionDataSource.questionResults().size(); i < totalQuestions; i++) {
            progressLights[i].setImageResource(R.drawable.daily_passcount_disable);
        }
    }

    void updateFlashModeBasedUI() {
        if(getContext() == null) return;
        if(!Global.getInstance(getContext()).isGameMission() || missionDataSource == null) return;
        // The time bar is hidden while flashing; the following redraw does nothing in that case
        // because updateResultBasedUI returns early.
        timeBar.setVisibility(missionDataSource.isFlashing()? View.INVISIBLE : View.VISIBLE);
        updateResultBasedUI();
    }

    /**
     * Per-question refresh. In normal mode the text is 1-based, e.g. questionIndex 2 of 10 shows
     * "3 / 10".
     */
    void updateQuestionBasedUI() {
        if(getContext() == null) return;
        Global g = Global.getInstance(getContext());
        if(!g.isGameMission() && g.checkpointInfo == null) return;
        int totalQuestions = (g.isGameMission()?
                g.missionInfo : g.checkpointInfo).optJSONArray("question").length();

        if(g.isGameMission() && missionDataSource != null && missionDataSource.isFlashing()) {
            for(int i = 0; i < totalQuestions; i++) {
                progressLights[i].setImageResource(R.drawable.daily_passcount_disable);
            }
            progressLights[g.questionIndex].setImageResource(R.drawable.daily_passcount_active);
        } else if(!g.isGameMission()) {
            tvProgress.setText((g.questionIndex + 1) + " / " + totalQuestions);
        }
        // Only a visible bar gets a fresh timer with its bonus cleared; it is built but not
        // started, so startTimer must follow.
        if(timeBar.getVisibility() == View.VISIBLE) {
            bonusTime = 0;
            remainingTime = 0;
            timerStarted = false;
            timeBar.setProgress(1.0f);
            setupTimer(true);
        }
    }

    void startTimer() {
        // Does nothing until setupTimer has built a timer, e.g. when the time limit is 0.
        if(timer == null) return;
        timer.start();
        timerStarted = true;
    }

    /**
     * Bonus accumulates, the remaining time grows by it once, and the timer is rebuilt from the
     * remaining time. It restarts only if it had already been started.
     */
    void extendTime(long time) {
        if(timer == null) return;
        bonusTime += time;
        remainingTime += time;
        // A non-reset rebuild counts down from remainingTime, which already holds the extension:
        // 3000 ms left plus 5000 gives a countdown of 8000.
        setupTimer(false);
        if(timerStarted) {
            timer.start();
        }
    }

    long getRemainingTime() {
        return remainingTime;
    }

    /**
     * Cancels any running timer, then reads "time" in seconds from the JSON's "body" and converts
     * it to milliseconds. It returns without a new timer when the info is missing or the time is
     * 0, and ticks every 40 ms.
     */
    private void setupTimer(boolean reset) {
        if(getContext() == null) return;
        Global g = Global.getInstance(getContext());
        if(timer != null) {
            timer.cancel();
        }
        final long time;
        if(g.isGameMission()) {
            if(g.missionInfo == null) return;
            time = g.missionInfo.optJSONObject("body").optInt("time") * 1000;
        } else {
            if(g.checkpointInfo == null) return;
            time = g.checkpointInfo.optJSONObject("body").optInt("time") * 1000;
        }
        if(time == 0) {
            return;
        }
        // remainingTime already holds the bonus, so only a reset adds it.
        long countdown = reset? time + bonusTime : remainingTime;
        // A 30 s limit with 5000 ms of bonus gives a 35000 ms countdown on reset; at 17500 ms left
        // the bar is half full.
        timer = new CountDownTimer(countdown, 40) {
            @Override
            public void onTick(long millisUntilFinished) {
                timeBar.setProgress((float) millisUntilFinished / (time + bonusTime));
                remainingTime = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                timeBar.setProgress(0.0f);
                if(listener != null) {
                    listener.onTimeUp();
                }
            }
        };
        // Set right away so getRemainingTime is correct before the first tick.
        remainingTime = countdown;
    }

    public static GameTopFragment newInstance() {
        return new GameTopFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(getLayoutId(), container, false);

        ivAvatar = v.findViewById(R.id.iv_avatar);

        // progressLights exists only in mission mode and tvProgress only otherwise; each update
        // method touches them only in the matching mode.
        if(Global.getInstance(inflater.getContext()).isGameMission()) {
            progressLights = new ImageView[LIGHTS_ID.length];
            for (int i = 0; i < LIGHTS_ID.length; i++) {
                progressLights[i] = v.findViewById(LIGHTS_ID[i]);
            }
        } else {
            tvProgress = v.findViewById(R.id.tv_progress);
        }

        timeBar = v.findViewById(R.id.time_bar);

        ImageButton btnSettings = v.findViewById(R.id.btn_settings);
        btnSettings.setOnClickListener(this);

        // Visibility must be decided before the question refresh, which builds a timer only when
        // the time bar is visible.
        updateGlobalUI();
        updateCheckpointBasedUI();
        updateQuestionBasedUI();

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener keeps later dialog callbacks from reaching the detached host; the
        // timer is cancelled as well.
        listener = null;
        if(timer != null) timer.cancel();
    }

    @Override
    public void pause() {
        if(timer == null) return;
        // remainingTime keeps its last tick value, so resume continues from there.
        timer.cancel();
    }

    @Override
    public void resume() {
        if(timer == null) return;
        // Rebuilds from remainingTime and restarts only if the timer had been started before the
        // pause.
        setupTimer(false);
        if(timerStarted) {
            timer.start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_settings:
                showGamePauseDialog();
                break;
        }
    }

    public interface TopBarListener {
        void onTimeUp();
        void onPauseClick();
        void onResumeClick();
        void onExitClick();
    }

    /**
     * questionResults is indexed by question, true meaning passed; isFlashing switches the lights
     * to marking the current question.
     */
    public interface MissionDataSource {
        ArrayList<Boolean> questionResults();
        boolean isFlashing();
    }
}

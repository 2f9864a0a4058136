/*
 * Runs a mission quiz in two phases: a flash phase that shows each answer and moves on by itself
 * after the word sound plus a delay, then a game phase with four choices, a timer in
 * GameTopFragment and a recorded result per question. forward() advances questionIndex in Global;
 * at the last question it either offers replay or start (flash phase) or sends the result to the
 * server. apiSuccess then shows the ending dialog and any diamond reward, after which the user
 * replays the flash phase or exits. Pause and resume cancel and restart the sound, pending handler
 * callbacks and the timer.
 */
package com.tortaria.game;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tortaria.game.activities.BgmActivity;
import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.interfaces.Pausable;
import com.tortaria.game.libs.AppResource;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MissionActivity extends BgmActivity implements GameTopFragment.MissionDataSource, GameTopFragment.TopBarListener, Pausable, ApiReceiver {
  /**
   * Parallel to TV_CHOICE_ID: the button and label at the same index form one option, and
   * optionClicked uses the option index to pick the button.
   */
  private static final int[] BTN_CHOICE_ID = new int[] {
      R.id.btn_choice_1,
      R.id.btn_choice_2,
      R.id.btn_choice_3,
      R.id.btn_choice_4
  };

  private static final int[] TV_CHOICE_ID = new int[] {
      R.id.tv_choice_1,
      R.id.tv_choice_2,
      R.id.tv_choice_3,
      R.id.tv_choice_4
  };

  /**
   * Carries the delayed forward calls; pause, forward and each question change clear all of its
   * callbacks first.
   */
  private Handler handler;

  private View rootView;

  private ImageButton btnSound;

  private FrameLayout frameWord;
  private FrameLayout frameKk;
  private ImageButton[] choiceBtns;
  private TextView[] choiceTvs;
  private TextView tvAnswer;
  private TextView tvProgress;
  private ImageButton btnNext;

  /**
   * One entry per answered game question in order, true when correct; checkAndForward compares its
   * size with questionIndex.
   */
  private ArrayList<Boolean> questionResults;

  private boolean flashMode;
  /**
   * Makes the first resume start the flash phase instead of resuming.
   */
  private boolean initialFlashStarted;
  /**
   * Set once game mode has sent its result, so that a later resume does not send it again.
   */
  private boolean resultSent;

  private void updateGlobalUI() {
    rootView.setBackground(AppResource.getDrawableFromAssets(this, "files/bg/3_game.png"));
    getSupportFragmentManager().beginTransaction().replace(R.id.frame_top, GameTopFragment.newInstance()).commitAllowingStateLoss();
  }

  private void updateMissionBasedUI() {
    Global global = Global.getInstance(this);

    // Method "E_C" shows the word frame and "V_C" the kk frame; any other value hides both.
    JSONObject body = global.missionInfo.optJSONObject("body");
    String method = body.optString("method");

    if (method.equals("E_C")) {
      frameWord.setVisibility(View.VISIBLE);
    } else {
      frameWord.setVisibility(View.INVISIBLE);
    }

    if (method.equals("V_C")) {
      frameKk.setVisibility(View.VISIBLE);
    } else {
      frameKk.setVisibility(View.INVISIBLE);
    }
  }

  private void updateModeBasedUI() {
    // Flash phase shows the answer and enables next; game phase shows the choices, and next is
    // disabled per question in onQuestionIndexChanged.
    if (flashMode) {
      tvAnswer.setVisibility(View.VISIBLE);
      for (int i = 0; i < choiceBtns.length; ++i) {
        choiceBtns[i].setVisibility(View.INVISIBLE);
        choiceTvs[i].setVisibility(View.INVISIBLE);
      }
      btnNext.setEnabled(true);
    } else {
      tvAnswer.setVisibility(View.INVISIBLE);
      btnSound.setEnabled(true);
      for (int i = 0; i < choiceBtns.length; ++i) {
        choiceBtns[i].setVisibility(View.VISIBLE);
        choiceTvs[i].setVisibility(View.VISIBLE);
      }
    }

    GameTopFragment topFragment = getTopFragment();
    if (topFragment != null) {
      topFragment.updateFlashModeBasedUI();
    }
  }

  private void updateQuestionBasedUI() {
    Global global = Global.getInstance(this);
    if (global.missionInfo == null) {
      return;
    }
    JSONObject body = global.missionInfo.optJSONObject("body");
    String method = body.optString("method");
    if (method.equals("E_C")) {
      // Replaced on every question so the new fragment shows the current question from Global.
      getSupportFragmentManager().beginTransaction().replace(R.id.frame_word, WordFragment.newInstance()).commitAllowingStateLoss();
    }
    if (method.equals("V_C")) {
      getSupportFragmentManager().beginTransaction().replace(R.id.frame_kk, KkFragment.newInstance()).commitAllowingStateLoss();
    }

    GameTopFragment topFragment = getTopFragment();
    if (topFragment != null) {
      topFragment.updateQuestionBasedUI();
    }

    btnSound.setEnabled(true);
    if (flashMode) {
      tvAnswer.setText(global.getCurrentAnswer());
    } else {
      // Update options
      ArrayList<String> options = global.getCurrentOptions();
      // Buttons are reset to the normal image and enabled, since optionClicked disabled them and
      // may have marked them correct or wrong.
      for (int i = 0; i < options.size(); ++i) {
        choiceTvs[i].setText(options.get(i));
        choiceBtns[i].setEnabled(true);
        choiceBtns[i].setImageResource(R.drawable.btn_game_qa_normal);
      }
    }

    // Update question progress
    JSONArray questionList = global.missionInfo.optJSONArray("question");
    int total = questionList.length();
    // The int addition runs before the concatenation: index 0 of 10 questions reads "1/10".
    tvProgress.setText(global.questionIndex + 1 + "/" + total);
  }

  private void playWordSound() {
    // Clears any pending forward so that only the callback set up here can advance.
    handler.removeCallbacksAndMessages(null);
    Runnable callback = null;
    if (flashMode) {
      // Only the flash phase advances after the sound: the callback waits mission_flash_waiting
      // and then calls forward; in the game phase the timer or an answer moves on.
      callback = new Runnable() {
        @Override
        public void run() {
          final Runnable forwardRunnable = new Runnable() {
            @Override
            public void run() {
              forward();
            }
          };
          handler.postDelayed(forwardRunnable, getResources().getInteger(R.integer.mission_flash_waiting));
        }
      };
    }
    Global.getInstance(this).playWordSound(false, callback);
  }

  /**
   * An answered last entry means the delayed forward was removed by pause. Resume then advances
   * itself instead of restarting the timer, unless the result has been sent already.
   */
  private boolean checkAndForward() {
    Global global = Global.getInstance(this);
    // For example with 5 questions, index 4 and 5 recorded results, the last question is already
    // answered.
    if (global.questionIndex == questionResults.size() - 1) {
      if (!resultSent) {
        forward();
      }
      return true;
    }
    return false;
  }

  private boolean isFailed() {
    // Any wrong or timed-out answer fails the mission; an empty list passes.
    return questionResults.contains(false);
  }

  private void forward() {
    handler.removeCallbacksAndMessages(null);

    Global global = Global.getInstance(this);

    global.cancelWordSound(true);

    if (global.questionIndex == global.missionInfo.optJSONArray("question").length() - 1) {
      // Reach the end
      if (isFlashing()) {
        // At the end of the flash phase the dialog offers replaying it or starting the game.
        DialogFactory.showImageTwoBtnDialog(this, R.drawable.bg_pop_start_mission, R.drawable.btn_replay_daily, R.drawable.btn_ok, new Runnable() {
          @Override
          public void run() {
            startFlash();
          }
        }, new Runnable() {
          @Override
          public void run() {
            startGame();
          }
        });
      } else {
        // Set before sending so a resume cannot send again; the retry in apiFailed calls forward,
        // which sends again because the index is still on the last question.
        resultSent = true;
        sendMissionResult();
      }
    } else {
      ++global.questionIndex;
      onQuestionIndexChanged();
    }
  }

  private void showReward(final Runnable completion) {
    final Global global = Global.getInstance(this);
    // Null, empty or "0" means no reward; otherwise the dialog clears rewardDiamond and recurses,
    // so the second call runs completion, after at most one dialog.
    if (global.rewardDiamond == null || global.rewardDiamond.isEmpty() || global.rewardDiamond.equals("0")) {
      if (completion != null) {
        completion.run();
      }
    } else {
      DialogFactory.showGetDiamondDialog(this, global.rewardDiamond, new Runnable() {
        @Override
        public void run() {
          global.rewardDiamond = null;
          showReward(completion);
        }
      });
    }
  }

  private void showEndingDialog() {
    boolean passed = !isFailed();
    // The first button replays the flash phase and the second exits with RESULT_OK, each after the
    // reward is shown.
    DialogFactory.showGameEndDialog(this, passed, new Runnable() {
      @Override
      public void run() {
        showReward(new Runnable() {
          @Override
          public void run() {
            startFlash();
          }
        });
      }
    }, new Runnable() {
      @Override
      public void run() {
        showReward(new Runnable() {
          @Override
          public void run() {
            exit(true);
          }
        });
      }
    });
  }

  private void sendMissionResult() {
    Global.getInstance(this).sendMissionResult(isFailed() ? "fail" : "pass",this, this, true);
  }

  private void onQuestionIndexChanged() {
    updateQuestionBasedUI();

    Global.getInstance(this).cancelWordSound(true);

    handler.removeCallbacksAndMessages(null);
    playWordSound();

    // Only the game phase disables next and restarts the timer for each question.
    if (!flashMode) {
      btnNext.setEnabled(false);
      GameTopFragment topFragment = getTopFragment();
      if (topFragment != null) {
        topFragment.startTimer();
      }
    }
  }

  private void startFlash() {
    flashMode = true;
    updateModeBasedUI();

    Global global = Global.getInstance(this);
    // The flash phase uses question order unshuffled and the game phase shuffled; both restart at
    // question 0.
    global.isQuestionShuffled = false;
    global.questionIndex = 0;
    onQuestionIndexChanged();
  }

  private void startGame() {
    flashMode = false;
    updateModeBasedUI();

    Global global = Global.getInstance(this);
    global.isQuestionShuffled = true;
    global.questionIndex = 0;
    // Results and resultSent are reset so a replayed game records and sends afresh.
    questionResults.clear();
    resultSent = false;
    onQuestionIndexChanged();
  }

  private GameTopFragment getTopFragment() {
    // Only a visible GameTopFragment counts; callers skip their work when this returns null.
    for (Fragment fragment : getSupportFragmentManager().getFragments()) {
      if (fragment instanceof GameTopFragment && fragment.isVisible()) {
        return (GameTopFragment) fragment;
      }
    }
    return null;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_mission);
    handler = new Handler();
    questionResults = new ArrayList<>();

    rootView = findViewById(R.id.root_view);

    btnSound = findViewById(R.id.btn_play_sound);
    frameWord = findViewById(R.id.frame_word);
    frameKk = findViewById(R.id.frame_kk);

    choiceBtns = new ImageButton[BTN_CHOICE_ID.length];
    for (int i = 0; i < BTN_CHOICE_ID.length; ++i) {
      choiceBtns[i] = findViewById(BTN_CHOICE_ID[i]);
    }
    choiceTvs = new TextView[TV_CHOICE_ID.length];
    for (int i = 0; i < TV_CHOICE_ID.length; ++i) {
      choiceTvs[i] = findViewById(TV_CHOICE_ID[i]);
    }
    tvAnswer = findViewById(R.id.tv_answer);
    tvProgress = findViewById(R.id.tv_progress);
    btnNext = findViewById(R.id.btn_next);

    // The flash phase is not started here but on the first resume.
    updateGlobalUI();
    updateMissionBasedUI();

    initialFlashStarted = false;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Pending forward calls are removed so they cannot run after destroy.
    handler.removeCallbacksAndMessages(null);
    handler = null;
    questionResults = null;
  }

  @Override
  protected void onPause() {
    super.onPause();
    pause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    resume();
  }

  @Override
  public void onBackPressed() {
    // While the top bar is shown, back opens its pause dialog instead of leaving.
    GameTopFragment topFragment = getTopFragment();
    if (topFragment == null) {
      super.onBackPressed();
    } else {
      topFragment.showGamePauseDialog();
    }
  }

  @Override
  public void onAttachFragment(Fragment fragment) {
    super.onAttachFragment(fragment);
    if (fragment instanceof GameTopFragment) {
      GameTopFragment topFragment = (GameTopFragment) fragment;
      // Each GameTopFragment is wired up on attach, including the one that updateGlobalUI puts in
      // place.
      topFragment.listener = this;
      topFragment.missionDataSource = this;
    }
  }

  private void optionClicked(int optionIndex) {
    // All choices are disabled first, so only one answer per question is recorded.
    for (ImageButton btn : choiceBtns) {
      btn.setEnabled(false);
    }

    Global global = Global.getInstance(this);
    if (global.missionInfo == null) {
      return;
    }
    ArrayList<String> options = global.getCurrentOptions();
    String answer = global.getCurrentAnswer();

    // Index -1 means the timer ran out without an answer
    String selected = optionIndex == -1 ? null : options.get(optionIndex);
    if (selected != null && selected.equals(answer)) {
      choiceBtns[optionIndex].setImageResource(R.drawable.btn_game_qa_correct);
      questionResults.add(true);
      global.playSound(R.raw.question_pass_sound);
    } else {
      questionResults.add(false);

      if (optionIndex != -1) {
        choiceBtns[optionIndex].setImageResource(R.drawable.btn_game_qa_wrong);
      }

      // After a wrong answer or a timeout, the correct option is also marked.
      for (int i = 0; i < options.size(); ++i) {
        if (options.get(i).equals(answer)) {
          choiceBtns[i].setImageResource(R.drawable.btn_game_qa_correct);
        }
      }
      global.playSound(
          optionIndex == -1 ? R.raw.mission_timeup_sound : R.raw.mission_wrong_sound
      );
    }

    GameTopFragment topFragment = getTopFragment();
    if (topFragment != null) {
      topFragment.pause();
      topFragment.updateResultBasedUI();
    }

    btnSound.setEnabled(false);

    final Runnable forwardRunnable = new Runnable() {
      @Override
      public void run() {
        forward();
      }
    };
    // Pause removes this pending forward; resume then relies on checkAndForward to advance.
    handler.postDelayed(forwardRunnable, getResources().getInteger(R.integer.mission_answer_waiting));
  }

  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.btn_play_sound:
        playWordSound();
        break;
      case R.id.btn_next:
        forward();
        // Next stays disabled for 200 ms after a tap, so fast repeated taps are limited.
        btnNext.setEnabled(false);
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            btnNext.setEnabled(true);
          }
        }, 200);
        break;
      default:
        // Options
        optionClicked(Integer.parseInt((String) view.getTag()));
        break;
    }
  }

  @Override
  public ArrayList<Boolean> questionResults() {
    return questionResults;
  }

  @Override
  public boolean isFlashing() {
    return flashMode;
  }

  @Override
  public void pause() {
    Global global = Global.getInstance(this);
    global.cancelWordSound(false);
    handler.removeCallbacksAndMessages(null);
    GameTopFragment topFragment = getTopFragment();
    if (topFragment != null) {
      topFragment.pause();
    }
  }

  @Override
  public void resume() {
    if (!initialFlashStarted) {
      initialFlashStarted = true;
      startFlash();
      return;
    }

    if (flashMode) {
      playWordSound();
    } else {
      // In the game phase, an answered last question either forwards or does nothing; otherwise
      // the timer resumes.
      if (checkAndForward()) {
        return;
      }
      GameTopFragment topFragment = getTopFragment();
      if (topFragment != null) {
        topFragment.resume();
      }
    }
  }

  private void exit(boolean finished) {
    setResult(finished ? RESULT_OK : RESULT_CANCELED);
    // missionInfo is cleared before finishing in both the finished and the cancelled case.
    Global.getInstance(this).missionInfo = null;
    finish();
  }

  @Override
  public void onTimeUp() {
    optionClicked(-1);
  }

  @Override
  public void onPauseClick() {
    pause();
  }

  @Override
  public void onResumeClick() {
    resume();
  }

  @Override
  public void onExitClick() {
    exit(false);
  }

  @Override
  public void apiSuccess(String apiName, JSONObject response) {
    Global global = Global.getInstance(this);
    if (apiName.equals(getString(R.string.api_send_mission_result))) {
      // Kept in Global for showReward, which reads it once the ending dialog closes.
      global.rewardDiamond = response.optString("get_diamond");
      showEndingDialog();
    }
  }

  @Override
  public void apiFailed(String apiName, JSONObject response) {
    if (apiName.equals(getString(R.string.api_send_mission_result))) {
      // A missing or empty message falls back to the default error text; retry calls forward,
      // which sends the result again.
      String message = response == null ? "" : response.optString("message");
      final String tryMessage = message.isEmpty() ? getString(R.string.default_error_message) : message;
      DialogFactory.showRetryDialog(this, null, tryMessage + "\n\u904a\u6232\u7d50\u679c\u6c92\u6709\u9001\u51fa\uff0c\u91cd\u8a66\u6216\u96e2\u958b\uff1f", new Runnable() {
        @Override
        public void run() {
          forward();
        }
      }, new Runnable() {
        @Override
        public void run() {
          exit(false);
        }
      });
    } else {
      DialogFactory.showErrorDialogJSON(this, response, null);
    }
  }

  @Override
  protected int getBgmMode() {
    return BGM_MODE_SONG_CONTINUE;
  }

  @Override
  protected int getBgmResId() {
    return R.raw.mission_bgm;
  }
}

/*
 * Runs one checkpoint of the word game, from building the screen to finishing with a result.
 * onCreate calls startGame, which resets the per-checkpoint counters. onQuestionIndexChanged then
 * swaps in fresh keyboard, KK and word fragments for each question. Key clicks, drags, time-up and
 * pass/fail callbacks from those fragments end the question, and forward either advances
 * Global.questionIndex after a delay or computes score and star and sends the result. API
 * callbacks then drive the ending, reward and HP dialogs and finish the activity with a play-again
 * flag. Shared state lives in the Global singleton, and pause/resume gate play by clearing
 * isPlayable and every pending handler callback.
 */
package com.tortaria.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tortaria.game.activities.BgmActivity;
import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.interfaces.Pausable;
import com.tortaria.game.libs.AppResource;
import com.tortaria.game.models.CardAbility;
import com.tortaria.game.views.buttons.CardButton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameActivity extends BgmActivity
		implements Pausable, KkFragment.KkEventListener, KeyboardFragment.KeyboardListener,
			CardButton.ShowCardListener, GameTopFragment.TopBarListener, ApiReceiver {
	public static final String ARG_PLAY_AGAIN = "play_again";

	/**
	 * Status codes returned by getStatus; forward and showEndingDialog switch on them to decide
	 * between sending a result and advancing.
	 */
	private static final int STATUS_UNFINISHED = 0;
	private static final int STATUS_PASS = 1;
	private static final int STATUS_FAIL = 2;
	/**
	 * Values stored in hpAction, telling the no-HP dialog's close path and the HP-restore API
	 * success what to continue with.
	 */
	private static final int HP_ACTION_CANDLE = 0;
	private static final int HP_ACTION_RESTART = 1;

	/**
	 * Rows are indexed by countryIndex; columns 0-3 by levelIndex and column 4 by the boss stage,
	 * as getBgmResId reads them.
	 */
	private static final int[][] BGM = {
			{
					R.raw.country_1_fast,
					R.raw.country_1_fast,
					R.raw.country_1_medium,
					R.raw.country_1_slow,
					R.raw.country_1_boss,
			},
			{
					R.raw.country_2_fast,
					R.raw.country_2_fast,
					R.raw.country_2_medium,
					R.raw.country_2_slow,
					R.raw.country_2_boss,
			},
			{
					R.raw.country_3_fast,
					R.raw.country_3_fast,
					R.raw.country_3_medium,
					R.raw.country_3_slow,
					R.raw.country_3_boss,
			},
	};
	/**
	 * The four card buttons come first and the candle button is last, so index 4 means the candle
	 * throughout; onClick parses each button's tag as an index into this order.
	 */
	private static final int[] ABILITY_BTN_ID = {R.id.btn_item_1, R.id.btn_item_2,
			R.id.btn_item_3, R.id.btn_item_4, R.id.btn_candle};

	/**
	 * Carries the delayed word sound and the delayed forward steps; pause removes all of them at
	 * once.
	 */
	private final Handler handler = new Handler();

	private View rootView;
	private ImageButton btnSound;
	private ImageView ivYou;
	private ImageView ivEnemy;
	private ProgressBar yourHpBar;
	private ProgressBar enemyHpBar;
	private FrameLayout frameWord;
	private View abilityBar;
	private ImageButton abilityBtns[];

	private HpChangeReceiver hpChangeReceiver;
	private NoHpReceiver noHpReceiver;
	private int hpAction;
	/**
	 * Set on the first answer input of a question and cleared for each new one; card abilities
	 * (not the candle) can only be used while it is false.
	 */
	private boolean started;

	// Status
	private int totalQuestion;
	private int passedQuestion;
	private long totalTime;
	private long unusedTime;
	/**
	 * Per ability button, the question index of its last use, or -1 if unused this checkpoint;
	 * drives cool-downs and the unused-ability score.
	 */
	private int abilityLastUseQuestionIndex[];
	/**
	 * Reset to 0 for every question and raised by card abilities; they scale boss damage dealt and
	 * taken.
	 */
	private float bonusAtk;
	private float bonusDef;

	/**
	 * Countries 0 and 1 get the tall-keyboard layout; every other countryIndex gets the short one.
	 */
	private int getLayoutId() {
		return (Global.getInstance(this).countryIndex < 2) ?
				R.layout.activity_game_tall_keyboard : R.layout.activity_game_short_keyboard;
	}

	private void updateGlobalUI() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.frame_top, GameTopFragment.newInstance()).commitAllowingStateLoss();
	}

	/**
	 * The background is always set from the current country; the avatars, HP bars and ability bar
	 * are only toggled when checkpointInfo exists. Avatars and HP bars show only in a boss stage,
	 * and the ability bar and its buttons only when Global allows abilities.
	 */
	private void updateCheckpointBasedUI() {
		Global global = Global.getInstance(this);
		rootView.setBackground(AppResource.getDrawableFromAssets(
				this, global.getCurrentCountry().optString("game_pic")));
		if (global.checkpointInfo != null) {
			if (global.isInBossStage()) {
				ivYou.setVisibility(View.VISIBLE);
				ivEnemy.setVisibility(View.VISIBLE);
				yourHpBar.setVisibility(View.VISIBLE);
				enemyHpBar.setVisibility(View.VISIBLE);
				if (global.playerInfo != null) {
					ivYou.setImageDrawable(AppResource.getCharacterPic(this,
							global.playerInfo.optInt("avatar")));
				}
				if (global.checkpointInfo != null) {
					ivEnemy.setImageDrawable(AppResource.getCharacterPic(this,
							global.checkpointInfo.optJSONObject("body").optInt("host")));
				}
			} else {
				ivYou.setVisibility(View.INVISIBLE);
				ivEnemy.setVisibility(View.INVISIBLE);
				yourHpBar.setVisibility(View.INVISIBLE);
				enemyHpBar.setVisibility(View.INVISIBLE);
			}
			if (global.canUseAbility()) {
				abilityBar.setVisibility(View.VISIBLE);
				for (ImageButton btn : abilityBtns) {
					btn.setVisibility(View.VISIBLE);
				}
			} else {
				abilityBar.setVisibility(View.INVISIBLE);
				for (ImageButton btn : abilityBtns) {
					btn.setVisibility(View.INVISIBLE);
				}
			}
		}
		GameTopFragment topFragment = getTopFragment();
		if (topFragment != null) {
			topFragment.updateCheckpointBasedUI();
		}
	}

	/**
	 * Each question gets new keyboard and KK fragments, and a word fragment only when Global has a
	 * current word. Afterwards play is enabled and the button alphas are refreshed, because
	 * isAbilityEnabled reads isPlayable.
	 */
	private void updateQuestionBasedUI() {
		Global global = Global.getInstance(this);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.frame_keyboard, KeyboardFragment.newInstance()).commitAllowingStateLoss();
		transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.frame_kk, KkFragment.newInstance()).commitAllowingStateLoss();
		JSONObject word = global.getCurrentWord();
		frameWord.setVisibility(word == null ? View.GONE : View.VISIBLE);
		if (frameWord.getVisibility() == View.VISIBLE) {
			transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.frame_word, WordFragment.newInstance()).commitAllowingStateLoss();
		}
		GameTopFragment topFragment = getTopFragment();
		if (topFragment != null) {
			topFragment.updateQuestionBasedUI();
		}
		global.isPlayable = true;
		updateAbilityBtnAppearance();
		btnSound.setEnabled(true);
	}

	/**
	 * Nothing is usable while play is blocked. For example, a candle used at question 2 with a
	 * candle_cool_down of 3 becomes usable again at question 5 (5 - 2 = 3). Cards also need the
	 * answer not yet started.
	 */
	private boolean isAbilityEnabled(int index) {
		if (!Global.getInstance(this).isPlayable) {
			return false;
		}
		int questionIndex = Global.getInstance(this).questionIndex;
		if (index == 4) {
			return abilityLastUseQuestionIndex[4] < 0 || questionIndex - abilityLastUseQuestionIndex[4] >=
					getResources().getInteger(R.integer.candle_cool_down);
		} else {
			return !started && (
					abilityLastUseQuestionIndex[index] < 0 || questionIndex - abilityLastUseQuestionIndex[index] >=
							getResources().getInteger(R.integer.hint_cool_down));
		}
	}

	/**
	 * Effects stack: one ability can hint, add time, raise attack or defence, and refill HP. The
	 * time bonus is in seconds, so 2.5 becomes 2500 ms.
	 */
	private void applyAbility(CardAbility ability) {
		Global.getInstance(this).playSound(R.raw.ability_sound);
		if (ability.getHintCount() != 0) {
			KkFragment kk = getKkFragment();
			// Returning here when no KK fragment is visible also skips every later effect of this
			// ability.
			if (kk == null) return;
			kk.hint(ability.getHintCount(), ability.getHintKkTypes(), ability.isHintTone());
		}
		if (ability.getTimeBonus() != 0) {
			GameTopFragment top = getTopFragment();
			if (top != null) {
				top.extendTime(Math.round(ability.getTimeBonus() * 1000));
			}
		}
		if (ability.getAtk() != 0) {
			bonusAtk += ability.getAtk();
		}
		if (ability.getDef() != 0) {
			bonusDef += ability.getDef();
		}
		if (ability.isHpRecover()) {
			yourHpBar.setProgress(yourHpBar.getMax());
		}
	}

	/**
	 * The sound button is handled first; any other view must carry a numeric string tag. The
	 * candle (index 4) opens the candle dialog unless isExCandle holds, in which case the
	 * "candle_debug" ability applies at once. A card index looks up ability_sn in bagList at the
	 * position stored in Global.abilities.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.btn_play_sound) {
			playWordSound();
			return;
		}
		ArrayList<Integer> abilities = Global.getInstance(this).abilities;
		int index = Integer.parseInt((String)v.getTag());
		if (!isAbilityEnabled(index)) {
			return;
		}
		int cardIndex = -1;
		if (index < 4) {
			cardIndex = abilities.get(index);
		}
		JSONArray bagList = Global.getInstance(this).bagList;
		String abilitySn;
		if (cardIndex == -1) {
			if (!Global.getInstance(this).isExCandle()) {
				showCandle();
				return;
			}
			abilitySn = "candle_debug";
		} else {
			abilitySn = bagList.optJSONObject(cardIndex).optString("ability_sn");
		}
		applyAbility(CardAbility.getInstance(abilitySn));
		// Recording the current question starts this button's cool-down and removes it from the
		// unused count used in scoring.
		abilityLastUseQuestionIndex[index] = Global.getInstance(this).questionIndex;
		updateAbilityBtnAppearance();
	}

	private void initializeAbilityCoolDown() {
		abilityLastUseQuestionIndex = new int[ABILITY_BTN_ID.length];
		for (int i = 0 ; i < ABILITY_BTN_ID.length; i++) {
			abilityLastUseQuestionIndex[i] = -1;
		}
	}

	/**
	 * With no bagList all five buttons, the candle included, show the empty head and are disabled.
	 * Otherwise each entry in abilities names a bagList position whose pic and big_pic fill one
	 * card button, so abilities may hold at most four entries.
	 */
	private void updateAbilityBtnImage() {
		ArrayList<Integer> abilities = Global.getInstance(this).abilities;
		JSONArray bagList = Global.getInstance(this).bagList;
		if (bagList == null) {
			for (ImageButton btn : abilityBtns) {
				btn.setImageResource(R.drawable.head_empty);
				btn.setEnabled(false);
				btn.setAlpha(1.0f);
			}
			return;
		}
		for (int i = 0 ; i < abilities.size(); i++) {
			JSONObject card = bagList.optJSONObject(abilities.get(i));
			abilityBtns[i].setImageDrawable(AppResource.getDrawableFromAssets(
					this, card.optString("pic")));
			((CardButton)abilityBtns[i]).cardPic = card.optString("big_pic");
		}
		// The bound stops before the last button so the candle keeps its own image.
		for (int i = abilities.size(); i < abilityBtns.length - 1; i++) {
			abilityBtns[i].setImageResource(R.drawable.head_empty);
			abilityBtns[i].setEnabled(false);
			abilityBtns[i].setAlpha(1.0f);
		}
	}

	private void updateAbilityBtnAppearance() {
		ArrayList<Integer> abilities = Global.getInstance(this).abilities;
		for (int i = 0 ; i < abilities.size(); i++) {
			abilityBtns[i].setAlpha(isAbilityEnabled(i) ? 1.0f : 0.5f);
		}
		// The candle icon uses the same HP threshold of 80 that showCandle checks before offering
		// the candle.
		abilityBtns[4].setImageResource(
				Global.getInstance(this).getHp() >= 80 ?
						R.drawable.icon_game_hint_able : R.drawable.icon_game_hint_disable);
		if (isAbilityEnabled(4)) {
			abilityBtns[4].setAlpha(1.0f);
		} else {
			abilityBtns[4].setAlpha(0.5f);
		}
	}

	/**
	 * The response arrives in apiSuccess under api_get_checkpoint_tip, which resumes play and
	 * applies the candle.
	 */
	private void requestCandleHint() {
		Global.getInstance(this).getCandleTip(this, this, true);
	}

	/**
	 * totalQuestion is at least 1 once startGame has run, since onQuestionIndexChanged increments
	 * it for the first question.
	 */
	private float getCorrectRatio() {
		return ((float)passedQuestion) / totalQuestion;
	}

	private float getTimeRatio() {
		return ((float)unusedTime) / totalTime;
	}

	private float getRemainingHpRatio() {
		return ((float)yourHpBar.getProgress()) / yourHpBar.getMax();
	}

	/**
	 * Counts the four card slots still at -1; the loop bound leaves the candle out.
	 */
	private int getUnusedAbilityCount() {
		int count = 0;
		for (int i = 0; i < ABILITY_BTN_ID.length - 1; i++) {
			if (abilityLastUseQuestionIndex[i] < 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * In a boss stage the player's HP is checked before the enemy's, so if both fall below the
	 * min_alive_hp fraction the result is a fail; reaching the last question with both alive is
	 * also a fail. A normal stage is decided only on the last question. For example, 8 of 10
	 * correct gives 80, which passes if the level's normal_stage_pass_percent entry is 70.
	 */
	private int getStatus() {
		Global global = Global.getInstance(this);
		int totalQuestionCount = global.checkpointInfo.optJSONArray("question").length();
		int questionIndex = global.questionIndex;
		if (global.isInBossStage()) {
			if (yourHpBar.getProgress() < yourHpBar.getMax() * AppResource.getFloatFromRes(this, R.dimen.min_alive_hp)) {
				return STATUS_FAIL;
			} else if (enemyHpBar.getProgress() < enemyHpBar.getMax() * AppResource.getFloatFromRes(this, R.dimen.min_alive_hp)) {
				return STATUS_PASS;
			} else if (questionIndex == totalQuestionCount - 1) {
				return STATUS_FAIL;
			}
		} else {
			if (questionIndex == totalQuestionCount - 1) {
				int percent[] = getResources().getIntArray(R.array.normal_stage_pass_percent);
				if (getCorrectRatio() * 100 >= percent[global.levelIndex]) {
					return STATUS_PASS;
				} else {
					return STATUS_FAIL;
				}
			}
		}
		return STATUS_UNFINISHED;
	}

	/**
	 * Weights come from arrays indexed by countryIndex. For example, a correct ratio of 0.8 with
	 * weight 50 gives 40, and a time ratio of 0.5 with weight 30 in a timer stage adds 15. Unused
	 * abilities and remaining HP add their parts only when the stage allows abilities or is a boss
	 * stage, and the total is rounded.
	 */
	private int getScore() {
		Global global = Global.getInstance(this);
		int countryIndex = global.countryIndex;
		int correctPercent[] = getResources().getIntArray(R.array.correct_coefficient);
		int timePercent[] = getResources().getIntArray(R.array.time_coefficient);
		int abilityPercent[] = getResources().getIntArray(R.array.ability_coefficient);
		int hpPercent[] = getResources().getIntArray(R.array.hp_coefficient);
		float totalScore = getCorrectRatio() * correctPercent[countryIndex];
		if (global.isInTimerStage()) {
			totalScore += getTimeRatio() * timePercent[countryIndex];
		}
		if (global.canUseAbility()) {
			totalScore += getUnusedAbilityCount() * abilityPercent[countryIndex];
		}
		if (global.isInBossStage()) {
			totalScore += getRemainingHpRatio() * hpPercent[countryIndex];
		}
		return Math.round(totalScore);
	}

	/**
	 * One star per star_level threshold reached: with thresholds 50, 70 and 90, an 80% correct
	 * ratio earns 2 stars.
	 */
	private int getStar() {
		int percent[] = getResources().getIntArray(R.array.star_level);
		float correctRatio = getCorrectRatio();
		int star = 0;
		for (int p : percent) {
			if (correctRatio * 100 >= p) {
				star++;
			}
		}
		return star;
	}

	/**
	 * The cool-downs must be reset before updateAbilityBtnImage and the first question, since
	 * button state reads abilityLastUseQuestionIndex. Also reached after a reload of checkpoint
	 * info, so every counter is reset here.
	 */
	private void startGame() {
		updateCheckpointBasedUI();
		initializeAbilityCoolDown();
		updateAbilityBtnImage();

		Global global = Global.getInstance(this);
		global.questionIndex = 0;
		if (global.isInBossStage()) {
			yourHpBar.setProgress(yourHpBar.getMax());
			enemyHpBar.setProgress(enemyHpBar.getMax());
		}

		totalTime = 0;
		unusedTime = 0;
		totalQuestion = 0;
		passedQuestion = 0;

		onQuestionIndexChanged();
	}

	/**
	 * Each new question rebuilds its block positions, clears started and schedules the word sound
	 * after game_starting_delay seconds. It also counts the question and adds its allotted time.
	 */
	private void onQuestionIndexChanged() {
		Global global = Global.getInstance(this);
		global.createBlockPositionList();
		global.blockIndex = 0;

		started = false;
		updateQuestionBasedUI();
		handler.postDelayed(this::playWordSound, (long) (AppResource.getFloatFromRes(this, R.dimen.game_starting_delay) * 1000));

		bonusAtk = 0;
		bonusDef = 0;

		totalQuestion++;
		// The body time is in seconds; for example, 20 becomes 20000 ms.
		totalTime += global.checkpointInfo.optJSONObject("body").optInt("time") * 1000;
	}

	/**
	 * Called from resume: if the question was finished while paused, the forward steps removed by
	 * pause are started again.
	 */
	private boolean checkAndForward() {
		KkFragment kk = getKkFragment();
		if (kk != null) {
			if (kk.isQuestionFinished()) {
				forward(true, true, 0);
				return true;
			}
		}
		return false;
	}

	/**
	 * With delay true it only schedules the next step. A correct answer reveals the answer and
	 * waits the success delay, shorter in easy levels. A wrong answer waits
	 * game_show_answer_delay, reveals the answer, then re-enters with answerStage 1 to wait
	 * game_fail_delay. With delay false it acts on getStatus. Every step runs on handler, so pause
	 * cancels the chain.
	 */
	private void forward(boolean delay, boolean isCorrect, int answerStage) {
		Global global = Global.getInstance(this);
		if (delay) {
			if (isCorrect) {
				if (getKkFragment() != null) {
					getKkFragment().setShowAnswer(true);
				}
				if (global.isInEasyLevel()) {
					handler.postDelayed(() -> forward(false, true, -1),
							(long) (AppResource.getFloatFromRes(this,
									R.dimen.game_success_delay_easy) * 1000));
				} else {
					handler.postDelayed(() -> forward(false, true, -1),
							(long) (AppResource.getFloatFromRes(this,
									R.dimen.game_success_delay) * 1000));
				}
			} else {
				if (answerStage == 0) {
					handler.postDelayed(() -> {
						if (getKkFragment() != null) {
							getKkFragment().setShowAnswer(true);
						}
						forward(true, false, 1);
					}, (long) (AppResource.getFloatFromRes(this, R.dimen.game_show_answer_delay) * 1000));
				} else {
					handler.postDelayed(() -> forward(false, false, -1),
							(long) (AppResource.getFloatFromRes(this, R.dimen.game_fail_delay) * 1000));
				}
			}
			return;
		}
		// A pass or fail stores score and star in Global before sending, and apiSuccess continues
		// from there; otherwise the next question starts.
		switch (getStatus()) {
			case STATUS_PASS:
				global.score = getScore();
				global.star = getStar();
				global.sendCheckpointResult("pass", this, this, true);
				break;
			case STATUS_FAIL:
				global.score = getScore();
				global.star = getStar();
				global.sendCheckpointResult("fail", this, this, true);
				break;
			case STATUS_UNFINISHED:
				global.questionIndex++;
				onQuestionIndexChanged();
				break;
		}
	}

	/**
	 * Clearing isPlayable blocks abilities, and removing all handler callbacks drops any pending
	 * word sound or forward step.
	 */
	public void pause() {
		Global global = Global.getInstance(this);
		global.cancelWordSound(false);
		global.isPlayable = false;
		handler.removeCallbacksAndMessages(null);
		GameTopFragment topFragment = getTopFragment();
		if (topFragment != null) {
			topFragment.pause();
		}
	}

	/**
	 * When the question is already finished, play stays blocked and only the forward chain
	 * restarts.
	 */
	public void resume() {
		Global global = Global.getInstance(this);
		if (checkAndForward()) {
			return;
		}
		global.isPlayable = true;
		updateAbilityBtnAppearance();
		GameTopFragment topFragment = getTopFragment();
		if (topFragment != null) {
			topFragment.resume();
		}
	}

	/**
	 * Input is locked before the result is processed. In easy levels the word sound plays first,
	 * and its completion continues through the correct-answer delay path whatever passed is.
	 */
	private void endQuestion(boolean passed) {
		btnSound.setEnabled(false);
		if (getKkFragment() != null) {
			getKkFragment().enabled = false;
		}
		Global.getInstance(this).isPlayable = false;
		updateAbilityBtnAppearance();
		if (Global.getInstance(this).isInEasyLevel()) {
			Global.getInstance(this).playWordSound(true, () -> forward(true, true, 0));
		} else {
			forward(true, passed, 0);
		}
	}

	/**
	 * The fail sound is skipped only for levelIndex 3 outside a boss stage. For example,
	 * failed_damage 20 with bonusDef 0.5 removes 20 × 0.5 / 100 = 0.1 of the bar; at max 100,
	 * progress 60 becomes 50.
	 */
	private void onQuestionFailed() {
		Global global = Global.getInstance(this);
		if (global.isInBossStage() || global.levelIndex != 3) {
			global.playSound(R.raw.question_fail_sound);
		}
		if (global.isInBossStage()) {
			float damage = getResources().getInteger(R.integer.failed_damage) * (1 - bonusDef) / 100;
			yourHpBar.setProgress(Math.round(yourHpBar.getProgress() - damage * yourHpBar.getMax()));
		}
		endQuestion(false);
	}

	public void onQuestionPassed() {
		passedQuestion++;
		Global global = Global.getInstance(this);
		if (global.isInBossStage() || global.levelIndex != 3) {
			global.playSound(R.raw.question_pass_sound);
		}
		// Damage per answer is (1 + bonusAtk) divided by the number of correct answers needed. For
		// example, 10 questions at 30% gives 3 answers, each removing a third of the enemy bar.
		// Boss counts other than 3, 5 or 7 leave percent null, so no damage is dealt, though the
		// correct_healing fraction still heals the player.
		if (global.isInBossStage()) {
			int totalBoss = global.getBossList().length();
			int percent[] = null;
			if (totalBoss == 3) {
				percent = getResources().getIntArray(R.array.boss_stage_pass_percent_3);
			} else if (totalBoss == 5) {
				percent = getResources().getIntArray(R.array.boss_stage_pass_percent_5);
			} else if (totalBoss == 7) {
				percent = getResources().getIntArray(R.array.boss_stage_pass_percent_7);
			}
			if (global.checkpointInfo != null && percent != null) {
				int questionCount = global.checkpointInfo.optJSONArray("question").length();
				float damage = (1 + bonusAtk) / (questionCount * percent[global.getBossIndex()] / 100.0f);
				enemyHpBar.setProgress(Math.round(enemyHpBar.getProgress() - damage * enemyHpBar.getMax()));
			}
			float healing = getResources().getInteger(R.integer.correct_healing) / 100.0f;
			yourHpBar.setProgress(Math.round(yourHpBar.getProgress() + healing * yourHpBar.getMax()));
		}
		GameTopFragment topFragment = getTopFragment();
		if (topFragment != null) {
			// The timer is paused before reading the remaining time, so the value added to
			// unusedTime stops changing.
			topFragment.pause();
			unusedTime += topFragment.getRemainingTime();
		}
		endQuestion(true);
	}

	/**
	 * Only the first input of a question takes effect: it locks card abilities and starts the
	 * timer.
	 */
	public void onStartAnswer() {
		if (!started) {
			started = true;
			updateAbilityBtnAppearance();
			GameTopFragment topFragment = getTopFragment();
			if (topFragment != null) {
				topFragment.startTimer();
			}
		}
	}

	@Override
	public void onDragStart() {
		onStartAnswer();
	}

	public void onKeyClick(int index) {
		onStartAnswer();
		KkFragment kkFragment = getKkFragment();
		if (kkFragment != null) {
			// The keyboard key is consumed only when the KK fragment accepts the answer.
			if (kkFragment.clickAnswer(index)) {
				getKeyboardFragment().useKeyAt(index);
			}
		}
	}

	public void onTimeUp() {
		onQuestionFailed();
	}

	public void onPauseClick() {
		pause();
	}

	public void onResumeClick() {
		resume();
	}

	public void onExitClick() {
		exit(false, false);
	}

	/**
	 * In stages that allow abilities, the activity exits with the play-again flag for its caller;
	 * otherwise checkpoint info is reloaded, and apiSuccess calls startGame.
	 */
	private void retry() {
		if (Global.getInstance(this).canUseAbility()) {
			exit(false, true);
		} else {
			Global.getInstance(this).loadCheckpointInfo(this, this, true);
		}
	}

	/**
	 * Clearing checkpointInfo first keeps the finished checkpoint out of Global; RESULT_OK is
	 * returned only on success.
	 */
	private void exit(boolean succeed, boolean retry) {
		Global.getInstance(this).checkpointInfo = null;
		Intent intent = new Intent();
		intent.putExtra(ARG_PLAY_AGAIN, retry);
		setResult(succeed ? RESULT_OK : RESULT_CANCELED, intent);
		finish();
	}

	/**
	 * Pausing first stops the timer while a dialog is open. Confirming the candle dialog requests
	 * a tip and cancelling resumes; below 80 HP the no-HP dialog opens instead, with the candle
	 * action remembered.
	 */
	private void showCandle() {
		pause();
		if (Global.getInstance(this).getHp() >= 80) {
			DialogFactory.showCandleDialog(this, this::requestCandleHint, this::resume);
		} else {
			showNoHp(HP_ACTION_CANDLE);
		}
	}

	/**
	 * The stored action lets both this dialog's close path and the later HP-restore success in
	 * apiSuccess know whether to reopen the candle or retry.
	 */
	private void showNoHp(int action) {
		hpAction = action;
		DialogFactory.showNoHpDialog(this, false, () -> Global.getInstance(this).recoverFullHp(this, this, true), () -> {
			switch (hpAction) {
				case HP_ACTION_CANDLE:
					resume();
					break;
				case HP_ACTION_RESTART:
					exit(false, false);
					break;
			}
		});
	}

	/**
	 * Reuses the hpAction stored by the last showNoHp call. OK continues as closing the dialog does.
	 */
	private void showNoDiamond() {
		Runnable close = () -> {
			switch (hpAction) {
				case HP_ACTION_CANDLE:
					resume();
					break;
				case HP_ACTION_RESTART:
					exit(false, false);
					break;
			}
		};
		DialogFactory.showNoHpDialog(this, true, close, close);
	}

	/**
	 * Pending rewards are shown one at a time: the diamond first, then the card, each field
	 * cleared before recursing so it shows once. Null, empty or "0" values are skipped, and
	 * completion runs after both.
	 */
	private void showReward(final Runnable completion) {
		Global global = Global.getInstance(this);

		if (global.rewardDiamond != null && !global.rewardDiamond.isEmpty() && !global.rewardDiamond.equals("0")) {
			DialogFactory.showGetDiamondDialog(this, global.rewardDiamond, () -> {
				global.rewardDiamond = null;
				showReward(completion);
			});
			return;
		}

		if (global.rewardCard != null && !global.rewardCard.isEmpty() && !global.rewardCard.equals("0")) {
			DialogFactory.showCardRewardDialog(this, Integer.parseInt(global.rewardCard), () -> {
				global.rewardCard = null;
				showReward(completion);
			});
			return;
		}

		if (completion != null) {
			completion.run();
		}
	}

	/**
	 * Only a decided status opens the end dialog. Its first choice retries and its second exits,
	 * and both show pending rewards first.
	 */
	private void showEndingDialog() {
		boolean success;
		switch (getStatus()) {
			case STATUS_PASS:
				success = true;
				break;
			case STATUS_FAIL:
				success = false;
				break;
			default:
				return;
		}
		DialogFactory.showGameEndDialog(this, success, () -> showReward(this::retry), () -> showReward(() -> exit(success, false)));
	}

	@Override
	public void apiSuccess(String api, JSONObject json) {
		Global global = Global.getInstance(this);
		if (api.equals(getString(R.string.api_send_checkpoint_result))) {
			if (getStatus() == STATUS_FAIL) {
				showEndingDialog();
			} else {
				global.rewardDiamond = json.optString("get_diamond");
				global.rewardCard = json.optString("get_card");
				global.transferVideo = json.optString("transfer_video_url");
				if (Global.getInstance(this).isInScoreStage()) {
					exit(true, false);
				} else {
					showEndingDialog();
				}
			}
		} else if (api.equals(getString(R.string.api_get_checkpoint_info))) {
			startGame();
		} else if (api.equals(getString(R.string.api_get_checkpoint_tip))) {
			// Play resumes before the candle applies, so the hint reaches the now-playable
			// question and its cool-down starts from the current index.
			resume();
			applyAbility(CardAbility.getInstance("candle"));
			abilityLastUseQuestionIndex[4] = Global.getInstance(this).questionIndex;
			updateAbilityBtnAppearance();
		} else if (api.equals(getString(R.string.api_restore_player_hp))) {
			switch (hpAction) {
				case HP_ACTION_CANDLE:
					showCandle();
					break;
				case HP_ACTION_RESTART:
					retry();
					break;
			}
		}
	}

	@Override
	public void apiFailed(String api, JSONObject json) {
		// A "Diamond is not enough" code from any API opens the no-diamond dialog first.
		if (json != null && json.optString("code").equals("Diamond is not enough")) {
			showNoDiamond();
			return;
		}
		if (api.equals(getString(R.string.api_send_checkpoint_result))) {
			// The message is the server text or the default error, followed by a line asking
			// whether to retry sending the result or leave. Retrying calls forward without delay,
			// which re-evaluates the status and sends again.
			DialogFactory.showRetryDialog(this, null,
					(json == null ? "" : json.optString("message")) + (
							(json == null || json.optString("message").isEmpty()) ?
									getString(R.string.default_error_message) : "") +
							"\n遊戲結果沒有送出，重試或離開？",
					() -> forward(false, false, 0), () -> exit(false, false));
		} else {
			DialogFactory.showErrorDialogJSON(this, json, null);
		}
	}

	/**
	 * Reacts to HP_NOT_ENOUGH broadcasts with the no-HP dialog in restart mode.
	 */
	private class NoHpReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			showNoHp(HP_ACTION_RESTART);
		}
	}

	/**
	 * Reacts to HP_CHANGED broadcasts so the candle icon and alpha follow the new HP.
	 */
	private class HpChangeReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			updateAbilityBtnAppearance();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getLayoutId());

		Global global = Global.getInstance(this);
		// Set before startGame so the checkpoint's questions are treated as shuffled.
		global.isQuestionShuffled = true;

		rootView = findViewById(R.id.root_view);
		btnSound = findViewById(R.id.btn_play_sound);
		ivYou = findViewById(R.id.iv_you);
		ivEnemy = findViewById(R.id.iv_enemy);
		yourHpBar = findViewById(R.id.hp_bar_you);
		enemyHpBar = findViewById(R.id.hp_bar_enemy);
		frameWord = findViewById(R.id.frame_word);
		abilityBar = findViewById(R.id.iv_item_box);
		abilityBtns = new ImageButton[ABILITY_BTN_ID.length];
		for (int i = 0; i < ABILITY_BTN_ID.length; i++) {
			abilityBtns[i] = findViewById(ABILITY_BTN_ID[i]);
			// Only the four card buttons are cast to CardButton; the candle button is a plain
			// ImageButton here.
			if (i < 4) {
				((CardButton) abilityBtns[i]).showCardListener = this;
			}
		}

		updateGlobalUI();
		startGame();
	}

	/**
	 * Both receivers are unregistered and cleared here, so broadcasts are handled only between
	 * onResume and onPause; the null checks skip any that are not registered.
	 */
	protected void onPause() {
		super.onPause();
		pause();

		if (noHpReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(noHpReceiver);
			noHpReceiver = null;
		}
		if (hpChangeReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(hpChangeReceiver);
			hpChangeReceiver = null;
		}
	}

	protected void onResume() {
		super.onResume();
		resume();

		noHpReceiver = new NoHpReceiver();
		IntentFilter intentFilter = new IntentFilter("com.tortaria.game.HP_NOT_ENOUGH");
		LocalBroadcastManager.getInstance(this).registerReceiver(
				noHpReceiver, intentFilter);

		hpChangeReceiver = new HpChangeReceiver();
		intentFilter = new IntentFilter("com.tortaria.game.HP_CHANGED");
		LocalBroadcastManager.getInstance(this).registerReceiver(
				hpChangeReceiver, intentFilter);
	}

	/**
	 * Fragments are replaced on every question, so each new instance gets this activity as its
	 * listener here.
	 */
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragment instanceof KkFragment) {
			((KkFragment)fragment).listener = this;
		} else if (fragment instanceof KeyboardFragment) {
			((KeyboardFragment)fragment).listener = this;
		} else if (fragment instanceof GameTopFragment) {
			((GameTopFragment)fragment).listener = this;
		}
	}

	/**
	 * While the top bar is visible, back opens its pause dialog instead of leaving.
	 */
	@Override
	public void onBackPressed() {
		GameTopFragment top = getTopFragment();
		if (top == null) {
			super.onBackPressed();
			return;
		}
		top.showGamePauseDialog();
	}

	@Override
	protected int getBgmMode() {
		return BGM_MODE_SONG_CONTINUE;
	}

	/**
	 * For example, countryIndex 1 at levelIndex 2 plays country_2_medium; any boss stage uses
	 * column 4.
	 */
	@Override
	protected int getBgmResId() {
		return BGM[Global.getInstance(this).countryIndex][Global.getInstance(this).isInBossStage() ? 4 : Global.getInstance(this).levelIndex];
	}

	private void playWordSound() {
		Global.getInstance(this).playWordSound(false, null);
	}

	@Override
	public void needShowCard(String filename) {
		DialogFactory.showFullImageDialog(this, AppResource.getDrawableFromAssets(this, filename));
	}

	/**
	 * Only a visible fragment is returned; null means none is attached or it is hidden, so callers
	 * check before use.
	 */
	private GameTopFragment getTopFragment() {
		for (Fragment f : getSupportFragmentManager().getFragments()) {
			if (f instanceof GameTopFragment) {
				if (f.isVisible()) {
					return (GameTopFragment) f;
				}
			}
		}
		return null;
	}

	private KkFragment getKkFragment() {
		for (Fragment f : getSupportFragmentManager().getFragments()) {
			if (f instanceof KkFragment) {
				if (f.isVisible()) {
					return (KkFragment) f;
				}
			}
		}
		return null;
	}

	private KeyboardFragment getKeyboardFragment() {
		for (Fragment f : getSupportFragmentManager().getFragments()) {
			if (f instanceof KeyboardFragment) {
				if (f.isVisible()) {
					return (KeyboardFragment) f;
				}
			}
		}
		return null;
	}
}

package com.tortaria.game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tortaria.game.libs.AppResource;
import com.tortaria.game.server.GameServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Steps shared by the stage tests: log in, walk the map to a level, play its questions. */
abstract class StageSteps extends MapSteps {
    ActivityController<ActivityMain> mainCtl;
    ActivityMain main;
    GameActivity game;
    private Intent gameRequest;


    /** Logs the seeded player in from the launcher and keeps the main screen's lifecycle. */
    void login() {
        registerSeededPlayer();
        ActivityLogin login = launch();
        mainCtl = Robolectric.buildActivity(ActivityMain.class, awaitStarted(login, ActivityMain.class)).setup();
        main = mainCtl.get();
        settle();
    }

    static View find(View v, int id, Object tag) {
        if (v.getId() == id && (tag == null || tag.equals(v.getTag())))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), id, tag);
            if (f != null)
                return f;
        }
        return null;
    }

    /** Country 1 → island 11 → ethnic group → checkpoint (indexes): its level list. */
    void openLevels(int ethnic, int checkpoint) {
        toCheckpoint(toEthnic(toIsland(toCountry(main, 0), 0), ethnic), checkpoint);
    }

    /** Taps a level; level 0 first shows the team, where these bag positions are chosen. */
    void play(int level, int... cards) {
        tapLevel(main, level);
        if (level == 0)
            chooseTeam(cards);
        enterGame();
    }

    void chooseTeam(int... cards) {
        waitFor("team", () -> g.bagList != null && shown(main, BagInnerFragment.class) != null);
        layout(main);
        for (int c : cards)
            tap(row(shown(main, BagInnerFragment.class), R.id.btn_slot, c));
        tap(main.findViewById(R.id.btn_confirm));
    }

    /** The game opens over the main screen, which pauses and stops. */
    void enterGame() {
        gameRequest = awaitStarted(main, GameActivity.class);
        mainCtl.pause().stop();
        game = Robolectric.buildActivity(GameActivity.class, gameRequest).setup().get();
        settle();
    }

    /** The finished game's result reaches the main screen as Android delivers it. */
    void leaveGame() {
        assertTrue(game.isFinishing());
        mainCtl.restart();
        shadowOf(main).receiveResult(gameRequest, shadowOf(game).getResultCode(), shadowOf(game).getResultIntent());
        mainCtl.resume();
        settle();
    }

    void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    View inGame(int frame, int id, Object tag) {
        Fragment f = game.getSupportFragmentManager().findFragmentById(frame);
        return f == null || f.getView() == null ? null : find(f.getView(), id, tag);
    }

    View key(int i) {
        return inGame(R.id.frame_keyboard, R.id.iv_block, i + 100 * g.questionIndex);
    }

    View block(int i) {
        return inGame(R.id.frame_kk, R.id.iv_block, i);
    }

    String progress() {
        return ((TextView) inGame(R.id.frame_top, R.id.tv_progress, null)).getText().toString();
    }

    /** The answer keys of the current question in tap order: with toneFirst a column's tone first. */
    List<JSONObject> plan(boolean toneFirst) {
        JSONArray p;
        try {
            p = GameServer.answerPlan(new JSONObject().put("kk", g.getCurrentKk()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        List<JSONObject> steps = new ArrayList<>();
        for (int i = 0; i < p.length(); i++)
            steps.add(p.optJSONObject(i));
        if (toneFirst)
            steps.sort(Comparator.comparingInt((JSONObject s) -> s.optInt("column"))
                    .thenComparing(s -> !s.optBoolean("tone")));
        return steps;
    }

    /** A visible key of this kind and value, or -1. */
    int keyOf(JSONObject step) {
        JSONArray keys = g.getCurrentKeyboard();
        for (int i = 0; i < keys.length(); i++) {
            JSONObject k = keys.optJSONObject(i);
            if (k.optString("type").equals("tone") == step.optBoolean("tone")
                    && k.optString("value").equals(step.optString("value"))
                    && key(i).getVisibility() == View.VISIBLE)
                return i;
        }
        return -1;
    }

    /** A key the answer does not use. */
    int wrongKey() {
        String plan = plan(false).toString();
        JSONArray keys = g.getCurrentKeyboard();
        for (int i = 0; ; i++)
            if (!plan.contains("\"value\":\"" + keys.optJSONObject(i).optString("value") + "\""))
                return i;
    }

    boolean twoRows() {
        JSONArray kk = g.getCurrentKk();
        for (int i = 0; i < kk.length(); i++)
            if (!kk.optJSONObject(i).optString("kk_img").isEmpty() && !kk.optJSONObject(i).optString("tone_img").isEmpty())
                return true;
        return false;
    }

    int blockOf(int column, boolean tone) {
        return twoRows() ? column * 2 + (tone ? 0 : 1) : column;
    }

    int blockOf(JSONObject step) {
        return blockOf(step.optInt("column"), step.optBoolean("tone"));
    }

    /** Puts each key the current question still needs into its block, by drag or by tap. */
    void answer() {
        GameMode mode = g.getGameMode();
        for (JSONObject s : plan(mode == GameMode.CLICK_TONE_FIRST)) {
            int k = keyOf(s);
            if (k < 0)
                continue;
            if (mode == GameMode.DRAG)
                drag(key(k), block(blockOf(s)));
            else
                key(k).performClick();
            advance(20);
        }
    }

    /** The user touches a key and drops it on a block; the test plays the drag framework's part. */
    static void drag(View key, View block) {
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        key.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, key, false));
        boolean dropped = block.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, key, false));
        if (dropped)
            block.dispatchDragEvent(drag(DragEvent.ACTION_DROP, key, true));
        key.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENDED, key, dropped));
    }

    private static DragEvent drag(int action, View key, boolean result) {
        return DragEventBuilder.newBuilder().setAction(action).setLocalState(key).setResult(result).build();
    }

    /** Answers the stage's three questions right, up to its result. */
    void playAll() {
        for (int q = 0; q < 3; q++) {
            answer();
            nextQuestion();
        }
        waitFor("result", () -> dialog() != null || game.isFinishing());
    }

    /** Starts the timer with a wrong key and lets the question run out of time. */
    void timeOut() {
        View k = key(wrongKey());
        if (g.getGameMode() == GameMode.DRAG)
            drag(k, block(0));
        else
            k.performClick();
        advance(g.checkpointInfo.optJSONObject("body").optInt("time") * 1000L + 100);
        nextQuestion();
    }

    /** Waits out the pause after a question: the next question, or the stage's result. */
    void nextQuestion() {
        int q = g.questionIndex;
        waitFor("next question", () -> {
            advance(500);
            return g.questionIndex != q || dialog() != null || game.isFinishing();
        });
    }

    /** The word as WordFragment draws it: one letter picture per letter. */
    boolean showsWord(boolean upper, boolean redVowels) {
        JSONArray letters = g.getCurrentWord().optJSONObject("b").optJSONArray("lowercase");
        for (int i = 0; i < letters.length(); i++) {
            JSONObject l = letters.optJSONObject(i);
            boolean red = redVowels && l.optString("color").equals("r");
            String pic = "files/alphabet/alphabet_" + l.optString("text") + (upper ? "" : "_s") + (red ? "_r" : "") + ".png";
            if (!shows(inGame(R.id.frame_word, 100 + i, null), pic))
                return false;
        }
        return true;
    }

    static int pixel(Drawable d) {
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    boolean shows(View v, String asset) {
        return pixel(((ImageView) v).getDrawable()) == pixel(AppResource.getDrawableFromAssets(g, asset));
    }

    boolean shows(View v, int drawable) {
        Drawable d = v instanceof ImageView ? ((ImageView) v).getDrawable() : v.getBackground();
        return pixel(d) == pixel(g.getDrawable(drawable));
    }

    /** The parameters of the last request the server got on this path. */
    JSONObject lastRequest(String path) {
        JSONArray r = server.requests();
        for (int i = r.length() - 1; i >= 0; i--)
            if (r.optJSONObject(i).optString("path").equals(path))
                return r.optJSONObject(i).optJSONObject("params");
        return null;
    }

    String param(String path, String name) {
        JSONObject p = lastRequest(path);
        return p == null ? null : p.optJSONArray(name).optString(0);
    }
}

/*
 * Plays one video named by intent extras, in either the YouTube or the plain video fragment, and
 * reports back through the activity result. RESULT_OK is set when the fragment reports the end,
 * RESULT_CANCELED on skip. With must-see-once set, back is ignored and the skip button stays
 * hidden until the video is first watched, unless Global allows skipping. The watched flag lives
 * in Global's local storage under the path plus "_watched".
 */
package com.tortaria.game.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.tortaria.game.Global;
import com.tortaria.game.R;
import com.tortaria.game.fragments.ArgumentFragment;
import com.tortaria.game.fragments.VideoFragment;
import com.tortaria.game.fragments.YoutubeFragment;

public class ActivityVideo extends AppCompatActivity
        implements VideoFragment.VideoFragmentListener, YoutubeFragment.YoutubeFragmentListener {

    public static final String PARAM_IS_YOUTUBE = "is_youtube";
    public static final String PARAM_MUST_SEE_ONCE = "must_see_once";
    public static final String PARAM_PATH = "path";

    private String path;
    private boolean mustSeeOnce;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        path = getIntent().getStringExtra(PARAM_PATH);
        mustSeeOnce = getIntent().getBooleanExtra(PARAM_MUST_SEE_ONCE, false);
        boolean isYoutube = getIntent().getBooleanExtra(PARAM_IS_YOUTUBE, false);

        ImageButton skipBtn = findViewById(R.id.btn_skip);
        // Skip is hidden only when all three hold: the video must be seen once, it has not been
        // watched yet, and Global does not allow skipping.
        if (mustSeeOnce && !isVideoWatched() && !Global.getInstance(this).canSkipAnim()) {
            skipBtn.setVisibility(View.INVISIBLE);
        } else {
            skipBtn.setVisibility(View.VISIBLE);
        }

        // A recreated activity keeps the fragment restored with it, and so the place in the video.
        if (savedInstanceState != null)
            return;

        // Both fragment types share ArgumentFragment, so one transaction embeds whichever the
        // extra selects.
        ArgumentFragment fragment =
                isYoutube ? YoutubeFragment.newInstance(path) : VideoFragment.newInstance(path);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.video_frame, fragment)
                .commitAllowingStateLoss();

    }

    /**
     * Skipping sets no watched flag, so a must-see video keeps hiding skip on its next showing.
     */
    public void skipClick(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    private boolean isVideoWatched() {
        return Global.getInstance(this).getLocalStorage()
                .getBoolean(videoWatchedKey(path), false);
    }

    /**
     * apply writes in the background, so the flag is set in memory at once, before finish runs.
     */
    private void setVideoWatched() {
        SharedPreferences.Editor editor = Global.getInstance(this).getLocalStorage().edit();
        editor.putBoolean(videoWatchedKey(path), true);
        editor.apply();
    }

    @Override
    public void onVideoFinished() {
        setVideoWatched();

        setResult(RESULT_OK);
        finish();
    }

    /**
     * A path such as "intro.mp4" gives "intro.mp4_watched"; a null path gives "null_watched".
     */
    private static String videoWatchedKey(String path) {
        return path + "_watched";
    }

    @Override
    public void onBackPressed() {
        // back is ignored when the video must be seen once
        if (!mustSeeOnce) {
            super.onBackPressed();
        }
    }
}

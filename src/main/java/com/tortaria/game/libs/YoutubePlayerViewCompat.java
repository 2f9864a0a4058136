/*
 * Extends the library's YouTubePlayerView and forwards its three view constructors unchanged. It
 * also declares LifecycleObserver and adds no methods or state of its own.
 */
package com.tortaria.game.libs;

import android.content.Context;
import android.util.AttributeSet;

import androidx.lifecycle.LifecycleObserver;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;

public class YoutubePlayerViewCompat extends YouTubePlayerView implements LifecycleObserver {

    public YoutubePlayerViewCompat(Context context) {
        super(context);
    }

    public YoutubePlayerViewCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YoutubePlayerViewCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

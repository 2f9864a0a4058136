// Stand-in for android-youtube-player 8.x (not served here; the served 10.x+ has another API):
// the player view. A plain, empty FrameLayout: initialize() always succeeds, a listener added to
// the player gets onReady, and a loaded video ends at once (ENDED). Every callback is posted to the
// main looper, so a Robolectric test sees them when it idles that looper.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.ui.PlayerUIController;

import java.util.ArrayList;
import java.util.List;

public class YouTubePlayerView extends FrameLayout {

    private final PlayerUIController playerUIController = new PlayerUIController() {
        @Override
        public void showUI(boolean show) {
            // No controls are drawn.
        }
    };

    private final StandInPlayer player = new StandInPlayer();

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PlayerUIController getPlayerUIController() {
        return playerUIController;
    }

    /**
     * The listener gets onInitSuccess on the main looper. handleNetworkEvents is accepted and
     * ignored: nothing here uses the network.
     */
    public void initialize(final YouTubePlayerInitListener initListener, boolean handleNetworkEvents) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (initListener != null)
                    initListener.onInitSuccess(player);
            }
        });
    }

    private static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static final class StandInPlayer implements YouTubePlayer {
        private final List<YouTubePlayerListener> listeners = new ArrayList<>();

        @Override
        public void addListener(final YouTubePlayerListener listener) {
            if (listener == null || listeners.contains(listener))
                return;
            listeners.add(listener);
            postToMain(new Runnable() {
                @Override
                public void run() {
                    listener.onReady();
                }
            });
        }

        @Override
        public void loadVideo(String videoId, float startSeconds) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    // A copy, so a listener may add another while being told.
                    for (YouTubePlayerListener listener : new ArrayList<>(listeners))
                        listener.onStateChange(PlayerConstants.PlayerState.ENDED);
                }
            });
        }
    }
}

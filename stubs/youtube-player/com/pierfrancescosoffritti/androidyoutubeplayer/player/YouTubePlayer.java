// Stand-in for android-youtube-player 8.x (not served here; the served 10.x+ has another API):
// the player handed to YouTubePlayerInitListener.onInitSuccess.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

public interface YouTubePlayer {
    /**
     * The player is ready as soon as it is handed out, so each added listener gets onReady, on
     * the main looper.
     */
    void addListener(YouTubePlayerListener listener);

    /**
     * Nothing plays: every listener gets onStateChange(ENDED) on the main looper, whatever the id.
     */
    void loadVideo(String videoId, float startSeconds);
}

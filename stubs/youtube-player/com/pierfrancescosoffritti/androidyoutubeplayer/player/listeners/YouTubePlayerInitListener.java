// Stand-in for android-youtube-player 8.x (not served here; the served 10.x+ has another API):
// told when YouTubePlayerView.initialize has a player ready. The stand-in always succeeds.
package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;

public interface YouTubePlayerInitListener {
    void onInitSuccess(YouTubePlayer youTubePlayer);
}

// Stand-in for android-youtube-player 8.x (not served here; the served 10.x+ has another API):
// the events a YouTubePlayer reports to its listeners.
package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;

public interface YouTubePlayerListener {
    void onReady();

    void onStateChange(PlayerConstants.PlayerState state);
}

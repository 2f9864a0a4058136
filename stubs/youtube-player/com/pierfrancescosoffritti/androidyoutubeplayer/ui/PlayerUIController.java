// Stand-in for android-youtube-player 8.x (not served here; the served 10.x+ has another API):
// the player's control panel, as YouTubePlayerView.getPlayerUIController() returns it. The
// stand-in draws no controls, so showing or hiding them changes nothing on screen.
package com.pierfrancescosoffritti.androidyoutubeplayer.ui;

public interface PlayerUIController {
    void showUI(boolean show);
}

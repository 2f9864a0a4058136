// Stand-in for android-youtube-player 8.x (not served here; the served 10.x+ has another API):
// the player's constants. Only the state the app waits for is here.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

public class PlayerConstants {

    private PlayerConstants() {
    }

    /**
     * Playback states reported through YouTubePlayerListener.onStateChange. The stand-in only
     * ever reports ENDED.
     */
    public enum PlayerState {
        ENDED
    }
}

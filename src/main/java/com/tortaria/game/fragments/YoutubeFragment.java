/*
 * Plays a YouTube video, chosen by an id passed as an argument, in a player view with its controls
 * hidden, and tells the host activity when the video ends. The player view observes this
 * fragment's lifecycle. Once the player reports ready it loads the video, and a state listener
 * forwards the ENDED state to the host through YoutubeFragmentListener, which the host must
 * implement. No playback position is kept, so a recreated fragment starts the video from the
 * beginning.
 */
package com.tortaria.game.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;
import com.tortaria.game.R;
import com.tortaria.game.libs.YoutubePlayerViewCompat;

public class YoutubeFragment extends ArgumentFragment {

    private static final String ARG_VIDEO_ID = "video_id";

    private String videoId;

    private YoutubeFragmentListener listener;

    /**
     * Parameters & arguments setting.
     */
    @Override
    public void loadArguments() {
        super.loadArguments();
        Bundle b = getArguments();

        if (b != null) {
            // videoId is read later, inside onReady, so it must be set before the player becomes
            // ready.
            videoId = b.getString(ARG_VIDEO_ID);
        }
    }

    /**
     * Use this factory method to create a new instance of this
     * fragment using the provided parameters.
     *
     * @param videoId Id of the video to be played.
     * @return A new instance of fragment {@code YoutubeFragment}.
     */
    public static YoutubeFragment newInstance(final String videoId) {
        final YoutubeFragment f = new YoutubeFragment();

        Bundle b = new Bundle();
        b.putString(ARG_VIDEO_ID, videoId);
        f.setArguments(b);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout root must be a YoutubePlayerViewCompat or this cast throws.
        final YoutubePlayerViewCompat playerView = (YoutubePlayerViewCompat) inflater.inflate(R.layout.fragment_youtube, container, false);

        //Lifecycle registration.
        getLifecycle().addObserver(playerView);

        //Hide player controller panel.
        playerView.getPlayerUIController().showUI(false);

        //Initialization
        playerView.initialize(new YouTubePlayerInitListener() {
            @Override
            public void onInitSuccess(final YouTubePlayer youTubePlayer) {
                youTubePlayer.addListener(new AbstractYouTubePlayerListener() {
                    @Override
                    public void onReady() {
                        // Loads from offset 0, so every load begins at the start of the video.
                        youTubePlayer.loadVideo(videoId, 0);
                    }

                    @Override
                    public void onStateChange(PlayerConstants.PlayerState state) {
                        // The null check drops end events that arrive after onDetach cleared the
                        // listener.
                        if (state.equals(PlayerConstants.PlayerState.ENDED) && listener != null) {
                            listener.onVideoFinished();
                        }
                    }
                });
            }
        }, true);

        return playerView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof YoutubeFragmentListener) {
            listener = (YoutubeFragmentListener) context;
        } else {
            // A host without the interface aborts the attach.
            throw new RuntimeException(context.toString() + " must implement YoutubeFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Interface defining communications between the {@code YoutubeFragment}
     * and other components.
     */
    public interface YoutubeFragmentListener {
        void onVideoFinished();
    }

}

/*
 * Plays a local video from a path passed as an argument and tells the host activity when playback
 * finishes. The path is read by loadArguments, and the host must implement VideoFragmentListener
 * or attaching fails. The playback position is recorded on pause and saved with instance state, so
 * both resuming and recreation continue from the same point. The inflated layout root is used
 * directly as the VideoView.
 */
package com.tortaria.game.fragments;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.tortaria.game.R;

public class VideoFragment extends ArgumentFragment implements MediaPlayer.OnCompletionListener {

    private static final String ARG_VIDEO_PATH = "videoPath";
    private static final String STATE_POSITION = "position";

    private String videoPath;

    //Variable for saving VideoView position when fragment is paused.
    private int position = 0;

    private VideoFragmentListener listener;

    /**
     * Parameters & arguments setting.
     */
    @Override
    public void loadArguments() {
        super.loadArguments();
        Bundle b = getArguments();

        if (b != null) {
            // videoPath stays null when no arguments were set or the key is absent.
            videoPath = b.getString(ARG_VIDEO_PATH);
        }
    }

    /**
     * Stores the path in the arguments bundle so it survives recreation and is read back by
     * loadArguments.
     */
    public static VideoFragment newInstance(final String videoPath) {
        final VideoFragment f = new VideoFragment();

        Bundle b = new Bundle();
        b.putString(ARG_VIDEO_PATH, videoPath);
        f.setArguments(b);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A recreated fragment goes on from the position saved before.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt(STATE_POSITION);
        }
        return inflater.inflate(R.layout.fragment_video, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, position);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getView() == null) {
            return;
        }

        // Captured here because this value is what onResume seeks to and what onSaveInstanceState
        // stores.
        position = ((VideoView) getView()).getCurrentPosition();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() == null) {
            return;
        }

        VideoView videoView = ((VideoView) getView());
        videoView.setOnCompletionListener(this);
        // The path is set again on every resume and then seeked to the stored position. A first
        // start therefore uses 0, and later ones continue where onPause left off.
        videoView.setVideoPath(videoPath);
        videoView.seekTo(position);
        videoView.start();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof VideoFragmentListener) {
            listener = (VideoFragmentListener) context;
        } else {
            // Any host that does not implement the interface aborts the attach with this
            // exception.
            throw new RuntimeException(context.toString() + " must implement VideoFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (listener != null) {
            listener.onVideoFinished();
        }
    }

    /**
     * Interface defining communications between the {@code VideoFragment}
     * and other components.
     */
    public interface VideoFragmentListener {
        void onVideoFinished();
    }

}

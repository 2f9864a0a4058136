/*
 * Shows the checkpoints of the current ethnic as a three-column staggered grid, built from
 * Global's checkpointList. When global.getHintVideo() is non-empty, a full-width hint cell is put
 * first. It plays the video when tapped, and the first time a given ethnic sn is seen in onCreate,
 * it is marked as entered and the video plays automatically. Tapping a checkpoint stores its index
 * in Global and loads the level list, with this fragment as the receiver. On a successful
 * level-list reply, the fragment calls the public listener field, which the host sets and onDetach
 * clears.
 */
package com.tortaria.game;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.libs.AppResource;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckpointListFragment extends Fragment implements
        View.OnClickListener, ApiReceiver {

    public interface CheckpointListListener {
        void goToLevelListFromEthnic();
    }

    private CheckpointAdapter adapter;
    public CheckpointListListener listener;

    public static CheckpointListFragment newInstance() {
        return new CheckpointListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created before the early returns below, so it exists even when the
        // hint-video check is skipped.
        adapter = new CheckpointAdapter();

        // Show the hint video the first time this ethnic is entered
        Context context = getContext();
        // Without a context, the first-entry check and the automatic video are skipped.
        if (context == null) return;

        Global global = Global.getInstance(context);
        String key = global.getEthnicSn();
        // With no ethnic sn, there is no key to record, so the hint video is not shown
        // automatically.
        if (key == null) return;

        if (!global.isEthnicEntered(key)) {
            // The key is marked before the video starts, so the automatic playback happens only on
            // the first entry for that key.
            global.setEthnicEntered(key, true);
            showHintVideo();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_checkpoint_list, container, false);
        RecyclerView recyclerView =  view.findViewById(R.id.recycler_view);
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(
                3 , StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener stops a late API reply from calling into a host that is gone.
        listener = null;
    }

    private void showHintVideo() {
        if (getContext() == null || getActivity() == null) return;

        Global global = Global.getInstance(getContext());
        String hintVideo = global.getHintVideo();
        // An empty string means the ethnic has no hint video.
        if (hintVideo.isEmpty()) return;
        Global.getInstance(getContext()).showVideo(getActivity(), hintVideo, false, false);
    }

    @Override
    public void onClick(View v) {
        // A tag of -1 marks the hint cell; any other value is the checkpoint index, already
        // shifted in onBindViewHolder.
        int tag = (int) v.getTag();
        if (tag == -1) {
            showHintVideo();
        } else {
            Context c = getContext();
            if (c != null) {
                Global.getInstance(c).checkpointIndex = tag;
                // The result arrives in apiSuccess or apiFailed, with this fragment as the
                // receiver.
                Global.getInstance(c).loadLevelList(
                        this, getActivity(), true);
            }
        }
    }

    @Override
    public void apiSuccess(String command, JSONObject response) {
        Context context = getContext();
        if (context == null) return;

        // Only the level-list reply triggers navigation; without a listener it is dropped.
        if (command.equals(getString(R.string.api_get_checkpoint_level_list))) {
            if (listener != null) {
                listener.goToLevelListFromEthnic();
            }
        }
    }

    @Override
    public void apiFailed(String command, JSONObject error) {
        DialogFactory.showErrorDialogJSON(getActivity(), error, null);
    }

    private class CheckpointAdapter extends RecyclerView.Adapter<CheckpointHolder> {

        @NonNull
        @Override
        public CheckpointHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    viewType, parent, false);
            return new CheckpointHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull CheckpointHolder holder, int position) {
            Context c = getContext();
            if (c == null) return;

            // When the hint cell is present, adapter positions shift down by one. For example, a
            // hint plus 4 checkpoints gives positions 0 to 4, which become -1 to 3, so position 1
            // binds checkpoint 0.
            if (!Global.getInstance(c).getHintVideo().isEmpty()) position--;
            holder.button.setTag(position);
            holder.button.setOnClickListener(CheckpointListFragment.this);
            if (position == -1) {
                StaggeredGridLayoutManager.LayoutParams layoutParams =
                        (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                // Makes the hint cell span all three columns.
                layoutParams.setFullSpan(true);
            } else {
                JSONArray checkpointList;
                // With no checkpoint list, the cell keeps its tag and listener but shows no image
                // or state.
                if ((checkpointList = Global.getInstance(c).checkpointList) == null) return;

                holder.button.setImageDrawable(AppResource.getDrawableFromAssets(c,
                        checkpointList.optJSONObject(position).optString(
                                "btn_pic")));
                // A checkpoint is enabled when its "enabled" field is 1 or free entry is on; a
                // missing field reads as 0.
                holder.button.setEnabled(checkpointList.optJSONObject(position).optInt(
                        "enabled") == 1 || Global.getInstance(c).isFreeEnter());
                // INVISIBLE keeps the space of the passed mark so the cells keep their size.
                holder.ivPass.setVisibility(checkpointList.optJSONObject(position).optInt(
                        "passed") == 1 ? View.VISIBLE : View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            Context c = getContext();
            int count = 0;
            if (c == null) return count;

            Global global = Global.getInstance(c);
            // The count is the checkpoint count plus one when a hint video exists; it is 0 while
            // detached.
            if (!global.getHintVideo().isEmpty()) count++;

            if (global.checkpointList != null) {
                count += global.checkpointList.length();
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            Context c = getContext();

            Global global = Global.getInstance(c);
            String hintVideo = global.getHintVideo();
            // Position 0 gets the hint layout only when a hint exists; every other cell uses
            // checkpoint_cell. The returned layout id is inflated by onCreateViewHolder.
            if (position == 0 && !hintVideo.isEmpty()) {
                return R.layout.ethnic_hint_cell;
            } else {
                return R.layout.checkpoint_cell;
            }
        }
    }

    private class CheckpointHolder extends RecyclerView.ViewHolder {

        public ImageButton button;
        public ImageView ivPass;

        private CheckpointHolder(View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.button);
            ivPass = itemView.findViewById(R.id.iv_passed);
        }
    }
}

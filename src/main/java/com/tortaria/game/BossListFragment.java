/*
 * Shows a RecyclerView of challenge buttons, one per entry in the boss list that Global holds,
 * with each row's layout picked from the list size and the row position. Tapping a button stores
 * the row position in Global. If global.isInCastle() is true, the position is stored as
 * ethnicIndex and the checkpoint list is loaded, with this fragment as the ApiReceiver. A
 * successful get-checkpoint-list reply then sends the choose-teammate broadcast. Otherwise the
 * position is stored as checkpointIndex and the broadcast goes out at once. Failed API calls show
 * an error dialog.
 */
package com.tortaria.game;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.libs.AppResource;

import org.json.JSONArray;
import org.json.JSONObject;

public class BossListFragment extends Fragment implements View.OnClickListener, ApiReceiver {

    private BossListAdapter adapter;

    public static BossListFragment newInstance() {
        return new BossListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built once per fragment instance, so each onCreateView call reattaches
        // the same adapter to a fresh RecyclerView.
        adapter = new BossListAdapter();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated root must itself be a RecyclerView, or this cast throws; it is not attached
        // to the container because the fragment manager adds the returned view.
        RecyclerView rv = (RecyclerView) inflater.inflate(R.layout.fragment_recycler_view, container, false);
        rv.setAdapter(adapter);
        rv.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        return rv;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        Context context = getContext();
        // Clicks that arrive after the fragment is detached are ignored.
        if (context == null) return;
        Global global = Global.getInstance(context);
        if (global.isInCastle()) {
            // The tag is the adapter position set in onBindViewHolder, so it unboxes to an int; in
            // castle mode that position is read as an ethnic index.
            global.ethnicIndex = (int) v.getTag();
            // Reset so that a checkpoint index left over from an earlier choice is not applied to
            // the newly chosen ethnic.
            global.checkpointIndex = 0;
            // Navigation continues only when apiSuccess receives the checkpoint-list reply.
            global.loadCheckpointList(this, getActivity(), true);
        } else {
            global.checkpointIndex = (int) v.getTag();

            goToChooseTeammate();
        }
    }

    private void goToChooseTeammate() {
        Context context = getContext();
        if (context == null) return;

        Intent intent = new Intent(ActivityMain.ACTION_GO_TO_CHOOSE_TEAMMATE);
        // The intent goes through LocalBroadcastManager, so only receivers registered inside this
        // app process get it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void apiSuccess(String command, JSONObject response) {
        Context context = getContext();
        if (context == null) return;

        // Only the checkpoint-list reply moves on to teammate selection; other commands are
        // ignored.
        if (command.equals(getString(R.string.api_get_checkpoint_list))) {
            goToChooseTeammate();
        }
    }

    @Override
    public void apiFailed(String command, JSONObject error) {
        DialogFactory.showErrorDialogJSON(getActivity(), error, null);
    }

    private class BossListAdapter extends RecyclerView.Adapter<BossListItemHolder> {

        @NonNull
        @Override
        public BossListItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // viewType is the layout resource id returned by getItemViewType, so it is inflated
            // directly as the row layout.
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new BossListItemHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull BossListItemHolder holder, int position) {
            Context context = getContext();
            if (context == null) return;

            Global global = Global.getInstance(context);
            JSONArray bossList;
            // With no boss list the holder is left unbound.
            if ((bossList = global.getBossList()) == null) return;

            holder.btnChallenge.setImageDrawable(AppResource.getDrawableFromAssets(
                    context, bossList.optJSONObject(position).optString("btn_pic")));
            // optInt yields 0 for a missing key, so a row without "enabled" is disabled unless
            // free entry is on.
            holder.btnChallenge.setEnabled(bossList.optJSONObject(position).optInt("enabled") == 1 || global.isFreeEnter());
            // INVISIBLE rather than GONE keeps the passed mark's space, so rows stay aligned.
            holder.ivPassed.setVisibility(bossList.optJSONObject(position).optInt("passed") == 1 ? View.VISIBLE : View.INVISIBLE);
            // The position stored here is what onClick reads back as the ethnic or checkpoint
            // index.
            holder.btnChallenge.setTag(position);
            holder.btnChallenge.setOnClickListener(BossListFragment.this);
            // Only the first row (the "top" layout) gets the boss picture, taken from the current
            // island's "host_pic".
            if (position == 0) {
                holder.ivBoss.setImageDrawable(AppResource.getDrawableFromAssets(
                        context, global.getCurrentIsland().optString("host_pic")));
            }
        }

        @Override
        public int getItemCount() {
            Context context = getContext();
            // Reports an empty list while detached or before a boss list exists.
            if (context == null) return 0;

            JSONArray bossList;
            if ((bossList = Global.getInstance(context).getBossList()) == null) return 0;

            return bossList.length();
        }

        @Override
        public int getItemViewType(int position) {
            Context context = getContext();
            if (context == null) return 0;

            Global global = Global.getInstance(context);
            if (global.getBossList() == null) return 0;

            // The size picks a layout family. For example, 7 bosses give boss_list_7_10_top for
            // row 0 and boss_list_7_item for rows 1 to 6. Sizes 3 and 5 share the 3_5 top row.
            int size = global.getBossList().length();
            if (position == 0) {
                if (size <= 5) {
                    return R.layout.boss_list_3_5_top;
                } else {
                    return R.layout.boss_list_7_10_top;
                }
            } else {
                switch (size) {
                    case 3:
                        return R.layout.boss_list_3_item;
                    case 5:
                        return R.layout.boss_list_5_item;
                    case 7:
                        return R.layout.boss_list_7_item;
                    case 10:
                        return R.layout.boss_list_10_item;
                    default:
                        // Sizes other than 3, 5, 7 or 10 get 0 for every row after the first.
                        return 0;
                }
            }
        }
    }

    private class BossListItemHolder extends RecyclerView.ViewHolder {

        private ImageButton btnChallenge;
        private ImageView ivBoss, ivPassed;

        private BossListItemHolder(@NonNull View itemView) {
            super(itemView);
            btnChallenge = itemView.findViewById(R.id.btn_challenge);
            ivBoss = itemView.findViewById(R.id.iv_boss);
            ivPassed = itemView.findViewById(R.id.iv_passed);
        }
    }
}

/*
 * A scrolling list of ethnic groups read straight from Global.ethnicList; each row shows a
 * picture, a passed mark and an optional bonus with its remaining hours. Tapping a row stores its
 * position in Global.ethnicIndex and asks Global to load that group's checkpoint list, with this
 * fragment as the receiver. When that API succeeds, listener is told to open the ethnic screen.
 * The adapter keeps no data of its own, so rows reflect whatever Global holds when they are bound.
 */
package com.tortaria.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.libs.AppResource;

import org.json.JSONArray;
import org.json.JSONObject;

public class EthnicListFragment extends Fragment implements View.OnClickListener, ApiReceiver {

    /**
     * Created in onCreate, so the same adapter is reattached whenever the view is rebuilt.
     */
    private EthnicAdapter adapter;

    /**
     * Set by the host and cleared in onDetach; the callback is made only after the checkpoint list
     * loads.
     */
    public EthnicListListener listener;

    public interface EthnicListListener {
        void goToEthnicFromEthnicList();
    }

    public static EthnicListFragment newInstance() {
        return new EthnicListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new EthnicAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout's root view must be a RecyclerView for this cast to succeed.
        RecyclerView v = (RecyclerView) inflater.inflate(R.layout.fragment_recycler_view, container, false);
        v.setAdapter(adapter);
        v.setLayoutManager(new LinearLayoutManager(inflater.getContext()));

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View view) {
        if(getContext() == null) {
            return;
        }

        // The tag is the row position set in onBindViewHolder, which also serves as the index into
        // Global.ethnicList.
        Global.getInstance(getContext()).ethnicIndex = (int) view.getTag();
        Global.getInstance(getContext()).loadCheckpointList(this, getActivity(), true);
    }

    @Override
    public void apiSuccess(@NonNull String apiName, @NonNull JSONObject response) {

        if (getContext() == null) {
            return;
        }

        if (apiName.equals(getString(R.string.api_get_checkpoint_list))) {
            if(listener != null) {
                listener.goToEthnicFromEthnicList();
            }
        }
    }

    @Override
    public void apiFailed(@NonNull String apiName, JSONObject errorJSON) {
        DialogFactory.showErrorDialogJSON(getActivity(), errorJSON, null);
    }

    private class EthnicAdapter extends RecyclerView.Adapter<EthnicBlockHolder> {

        @NonNull
        @Override
        public EthnicBlockHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new EthnicBlockHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ethnic_block, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull EthnicBlockHolder holder, int position) {

            // A detached fragment or a missing list leaves the recycled row with whatever it
            // showed before.
            if(getContext() == null || Global.getInstance(getContext()).ethnicList == null){
                return;
            }

            JSONObject ethnicData = Global.getInstance(getContext()).ethnicList.optJSONObject(position);

            holder.btnEthnic.setImageDrawable(AppResource.getDrawableFromAssets(getContext(), ethnicData.optString("island_pic")));
            holder.ivPass.setVisibility(ethnicData.optInt("passed") == 1 ? View.VISIBLE : View.INVISIBLE);

            String bonusType = ethnicData.optString("bonus_type");

            // Only "HalfHP" has a label; any other or missing bonus type hides the event view.
            holder.eventView.setVisibility(View.VISIBLE);

            switch (bonusType) {
                case "HalfHP":
                    holder.tvBonus.setText(R.string.half_hp);
                    break;
                default:
                    holder.eventView.setVisibility(View.INVISIBLE);
                    break;
            }

            // Seconds are rounded to whole hours. For example, 5400 s gives 1.5 and becomes 2, and
            // 1799 s gives about 0.5 and becomes 0; a missing key reads as 0.
            String remainStr = getString(R.string.remain) + ": " +
                    Math.round(ethnicData.optInt("bonus_remain_second")/3600f) +
                    " " + getString(R.string.hour);

            holder.tvTime.setText(remainStr);

            // onClick reads this position back from the tag.
            holder.btnEthnic.setTag(position);
            holder.btnEthnic.setOnClickListener(EthnicListFragment.this);
        }

        @Override
        public int getItemCount() {
            // The list shows no rows while detached or before Global has an ethnic list.
            if(getContext() == null) {
                return 0;
            }

            JSONArray ethnicList = Global.getInstance(getContext()).ethnicList;

            return ethnicList == null ? 0 : ethnicList.length();
        }
    }

    private class EthnicBlockHolder extends RecyclerView.ViewHolder {

        private ImageButton btnEthnic;
        private ImageView ivPass;
        private View eventView;
        private TextView tvBonus;
        private TextView tvTime;

        private EthnicBlockHolder(View v) {
            super(v);

            btnEthnic = v.findViewById(R.id.btn_ethnic_block);
            ivPass = v.findViewById(R.id.iv_pass);
            eventView = v.findViewById(R.id.event_view);
            tvBonus = v.findViewById(R.id.tv_bonus);
            tvTime = v.findViewById(R.id.tv_time);
        }

    }
}

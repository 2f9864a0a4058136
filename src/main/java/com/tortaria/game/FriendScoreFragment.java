/*
 * Shows friends' results for the current checkpoint and level as a horizontal row of cells, each
 * with an avatar, a name, up to three stars and a formatted score. onCreate builds the adapter and
 * requests the checkpoint pass list. The reply is stored in friendScores and the adapter is
 * redrawn. The layout manager blocks scrolling and, after each layout, centres the cells when they
 * are narrower than the view. refresh lets a parent redraw the cells from the data already held.
 */
package com.tortaria.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.libs.AppResource;

import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Visualize Friend Score
 */

public class FriendScoreFragment extends Fragment implements ApiReceiver {


    public FriendScoreFragment() {
        // Required empty public constructor
    }
    public static FriendScoreFragment newInstance(){
        return new FriendScoreFragment();
    }
    //=======================------------- Models
    private FriendScoreAdapter adapter;
    /**
     * Null until the pass-list reply arrives; getItemCount reports 0 in the meantime.
     */
    JSONArray friendScores;
    //=======================------------- Life Cycle
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the context check, so onCreateView always has an adapter to attach even
        // when no request is sent.
        adapter=new FriendScoreAdapter();
        if(getContext()==null)
            return;
        Global global=Global.getInstance(getContext());
        // API Call
        global.callGetCheckpointPassListAPI(global.getCheckpointSn(),global.getLevelSn(),this,getActivity(),true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(
                R.layout.fragment_recycler_view, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(container.getContext(), OrientationHelper.HORIZONTAL,false){
            // Center Content
            private boolean enableScroll=false;
            @Override
            public boolean canScrollHorizontally() {
                return enableScroll;
            }
            @Override
            public boolean canScrollVertically() {
                return false;
            }
            @Override
            public void onLayoutCompleted(RecyclerView.State state) {
                super.onLayoutCompleted(state);
                // RecyclerView reports a horizontal scroll range of 0 when its layout manager
                // cannot scroll that way, so scrolling is turned on briefly to read the real
                // content width.
                enableScroll=true;
                int totalWidth=recyclerView.computeHorizontalScrollRange();
                enableScroll=false;
                // Example: a view 1000 wide with content 600 wide shifts every child right by
                // (1000-600)/2 = 200. Content as wide as the view or wider stays in place.
                if(totalWidth<recyclerView.getWidth()) { // content narrower than parent: shift it to the center
                    recyclerView.getLayoutManager().offsetChildrenHorizontal((recyclerView.getWidth()- totalWidth) / 2);
                }
            }
            @Override
            public boolean isAutoMeasureEnabled() {
                // Turns off auto-measure, so the view is sized from its layout parameters rather
                // than by measuring its cells.
                return false;
            }
        });
        // root view need to be Recycler View
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    @Override
    public void apiSuccess(String apiName, JSONObject jsonObject) {
        if(getContext()==null)
            return;
        if (apiName.equals(getString(R.string.api_get_checkpoint_pass_list))) {
            // Replies from other APIs are ignored here.
            friendScores = jsonObject.optJSONArray("info");
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void apiFailed(String apiName, JSONObject jsonObject) {
        DialogFactory.showErrorDialogJSON(getActivity(),jsonObject,null);
    }
    //=======================------------ Forward From Parent
    public void refresh(){
        // Redraws from the stored friendScores without requesting new data.
        adapter.notifyDataSetChanged();
    }
    //=======================------------- Star views
    private static final int[] STAR_ID={R.id.iv_star_1,R.id.iv_star_2,R.id.iv_star_3};
    //=======================------------- Recycler View
    private class FriendScoreAdapter extends RecyclerView.Adapter<FriendScoreHolder>{
        @NonNull
        @Override
        public FriendScoreHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new FriendScoreHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.friend_score_cell,parent,false));
        }
        @Override
        public void onBindViewHolder(@NonNull FriendScoreHolder holder, int position) {
            if(getContext()==null)
                return;
            JSONObject jsonObject=friendScores.optJSONObject(position);
            holder.ivAvatar.setImageDrawable(AppResource.getDrawableFromAssets(getContext(),jsonObject.optString("pic")));
            holder.tvName.setText(jsonObject.optString("name"));
            // Shows the first star views and hides the rest. Example: star 2 makes stars 1 and 2
            // visible and star 3 GONE, while 0 or a missing field hides all three.
            int star=jsonObject.optInt("star");
            for(int i=0 ;i<star;i++) // star off --> on
                holder.ivStars[i].setVisibility(View.VISIBLE);
            for(int i=star ;i<holder.ivStars.length;i++) // star on --> off
                holder.ivStars[i].setVisibility(View.GONE);
            // Score
            String scoreStr= NumberFormat.getNumberInstance().format(jsonObject.optInt("score"));
            holder.tvScore.setText(scoreStr);
        }
        @Override
        public int getItemCount() {
            if(friendScores==null)
                return 0;
            return friendScores.length();
        }
    }
    private class FriendScoreHolder extends RecyclerView.ViewHolder{
        private ImageView ivAvatar;
        private TextView tvName;
        private ImageView[] ivStars;
        private TextView tvScore;
        private FriendScoreHolder(View v){
            super(v);
            ivAvatar=v.findViewById(R.id.iv_avatar);
            tvName=v.findViewById(R.id.tv_name);
            ivStars=new ImageView[STAR_ID.length];
            for(int i=0 ;i<STAR_ID.length;i++)
                ivStars[i]=v.findViewById(STAR_ID[i]);
            tvScore=v.findViewById(R.id.tv_score);
        }
    }
}

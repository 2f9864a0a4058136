/*
 * Hosts the friend screen's inner panel: a frame holding one FriendListFragment child, which
 * starts in send-HP mode, plus buttons to send HP, add a friend and accept requests, and a badge
 * with the pending-request count. The child reports selection changes through
 * SelectionChangeListener, and those calls enable or disable the send-HP button. The send button
 * reads the child's selected serial numbers and calls the give-HP API. The add and accept buttons
 * do not swap the child themselves; they ask outerFragment to switch lists. API replies arrive in
 * apiSuccess and apiFailed, matched by API name.
 */
package com.tortaria.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.fragments.ContainerFragment;
import com.tortaria.game.interfaces.ApiReceiver;

import org.json.JSONObject;

/**
 * Inner Fragment:
 *  load List of the following different types.
 *  Send HP to selected FBFriend (<= 3)
 *  Receive HP from Player 1 by 1
 *  Accept Friend
 *  Enter player id & send friend request
 */

public class FriendInnerFragment extends ContainerFragment implements View.OnClickListener,
        ApiReceiver, FriendListFragment.SelectionChangeListener {

    /**
     * Toggled by onNoSelection and onHasSelection, which both skip the call while it is still null
     * before onCreateView runs.
     */
    private ImageButton btnSendHp;
    /**
     * Badge container that updateInviteCount hides when there are no pending requests;
     * tvInviteCount holds the number shown in it.
     */
    private View inviteCountView;
    private TextView tvInviteCount;

    public FriendInnerFragment() {
    }
    public static FriendInnerFragment newInstance(){
        return new FriendInnerFragment();
    }
    /**
     * Returns MODE_SEND_HP when the current child is not a FriendListFragment, including when
     * there is no child yet.
     */
    int getMode(){
        Fragment child = getCurrentChild();
        if(child instanceof FriendListFragment)
            return ((FriendListFragment)child).getMode();
        return FriendListFragment.MODE_SEND_HP;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_friend_inner, container, false);
        btnSendHp=view.findViewById(R.id.btn_send_hp);
        btnSendHp.setOnClickListener(this);

        inviteCountView=view.findViewById(R.id.accept_badge);
        tvInviteCount=view.findViewById(R.id.tv_badge_accept);

        ImageButton btnAddFriend=view.findViewById(R.id.btn_add_friend);
        ImageButton btnAcceptFriend=view.findViewById(R.id.btn_accept_friend);
        btnAddFriend.setOnClickListener(this);
        btnAcceptFriend.setOnClickListener(this);

        // Fetched each time the view is created; the reply comes back to apiSuccess under the
        // badge API name and is passed on to updateInviteCount.
        loadInviteCount();

        return view;
    }
    private void loadInviteCount(){
        if(getContext()==null)
            return;
        Global.getInstance(getContext()).callGetAcceptFriendRequestBadgeAPI(this,getActivity(),false,false);
    }
    private void updateInviteCount(String count){
        // A null, empty or "0" count hides the badge, and INVISIBLE keeps its layout space. Any
        // other text, such as "5", is shown as it is.
        if(count==null || count.isEmpty() || count.equals("0"))
            inviteCountView.setVisibility(View.INVISIBLE);
        else {
            inviteCountView.setVisibility(View.VISIBLE);
            tvInviteCount.setText(count);
        }
    }



    /**
     * Each attached child is cast to FriendListFragment and gets this fragment as its listener, so
     * the child's selection drives the send-HP button.
     */
    @Override
    public void onAttachFragment(@NonNull Fragment childFragment) {
        super.onAttachFragment(childFragment);
        ((FriendListFragment)childFragment).listener=this;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment keeps no reference to its parent; onClick checks it for
        // null before navigating.
        outerFragment=null;
    }
    //=======================------------ ContainerFragment implementation
    @Override
    protected Fragment getInitialChild() {
        return FriendListFragment.newInstance(FriendListFragment.MODE_SEND_HP);
    }
    @Override
    protected int getContentFrame() {
        return R.id.friend_list_frame;
    }
    OuterFragment outerFragment;
    /**
     * Implemented by the enclosing screen to show the list for a given FriendListFragment mode,
     * such as MODE_ADD_FRIEND.
     */
    public interface OuterFragment{
        void goToSpecificList(int mode);
    }

    // Action
    private void reloadFriendList(){
        Fragment child=getCurrentChild();
        if(child==null)
            return;
        ((FriendListFragment)child).reloadFriendList();

    }

    // OnClickListener
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_send_hp:{
                // Sends HP to the to_player_sn values of the child's selected rows; an empty
                // selection makes no API call.
                if(getContext()==null || getCurrentChild()==null)
                    return;
                String[] friendSn=((FriendListFragment)getCurrentChild()).getSelectedFriendSn();
                if(friendSn.length==0)
                    return;
                Global.getInstance(getContext()).callGivePlayerHpApi(friendSn,this,getActivity(),true);
                break;}
            case R.id.btn_add_friend:{
                if(outerFragment!=null)
                    outerFragment.goToSpecificList(FriendListFragment.MODE_ADD_FRIEND);
                break;}
            case R.id.btn_accept_friend:{
                if(outerFragment!=null)
                    outerFragment.goToSpecificList(FriendListFragment.MODE_ACCEPT_FRIEND);
                break;}
        }
    }

    // ApiReceiver implementation
    @Override
    public void apiSuccess(String apiName, JSONObject jsonObject) {
        if(getContext()==null)
            return;
        // After a successful gift, the message dialog's callback reloads the child's list, which
        // also clears its selection.
        if(apiName.equals(getString(R.string.api_give_player_hp))) {
            DialogFactory.showMessageDialog(getActivity(),
                    null,
                    getString(R.string.send_hp_success),
                    new Runnable() {
                        @Override
                        public void run() {
                            reloadFriendList();
                        }
                    }
            );
        }
        else if(apiName.equals(getString(R.string.api_get_accept_friend_request_badge)))
            updateInviteCount(jsonObject.optString("info"));
    }

    @Override
    public void apiFailed(String apiName, JSONObject jsonObject) {
        DialogFactory.showErrorDialogJSON(getActivity(),jsonObject,null);
    }

    //=======================-------- SelectionChangeListener implementation
    @Override
    public void onNoSelection() {
        if(btnSendHp!=null)
            btnSendHp.setEnabled(false);
    }

    @Override
    public void onHasSelection() {
        if(btnSendHp!=null)
            btnSendHp.setEnabled(true);
    }
}

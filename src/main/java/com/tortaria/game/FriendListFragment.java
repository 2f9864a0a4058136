/*
 * Shows one of four friend lists, chosen by the mode argument at creation: friends to send HP to,
 * HP gifts to receive, sent friend requests with an enter-ID header row, and incoming requests to
 * accept or skip. reloadFriendList picks the load API for the mode. In apiSuccess, a list reply
 * replaces friendList, clears the selection and refreshes the adapter, while an action reply
 * reloads the list, some after a message dialog. The ListFragment callbacks read rows from
 * friendList by index and vary text, buttons and clicks by mode. Selection exists only in send-HP
 * mode and is reported to listener.
 */
package com.tortaria.game;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.libs.AppResource;
import com.tortaria.game.views.recycler_list.ListFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manage friend list by chosen mode
 *
 */

public class FriendListFragment extends ListFragment implements ApiReceiver {
    //=======================------------- Fragment args
    private static final String ARG_MODE = "mode";  // parameter
    /**
     * Set from the arguments in loadArguments; stays 0, which is MODE_SEND_HP, when there are no
     * arguments.
     */
    private int mode;

    /**
     * Keeps the mode in the fragment arguments so loadArguments can read it again when the system
     * recreates the fragment.
     */
    public static FriendListFragment newInstance(int mode) {
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        FriendListFragment fragment = new FriendListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    //=======================------------- Modes
    static final int MODE_SEND_HP =0;
    static final int MODE_RECEIVE_HP=1;
    static final int MODE_ADD_FRIEND =2;   // with top Button
    static final int MODE_ACCEPT_FRIEND=3;
    int getMode(){
        return mode;
    }
    //=======================------------- Selection Listener reports
    private ArrayList<Integer> selectedRows=new ArrayList<>();
    /**
     * Set by the parent in onAttachFragment and cleared in onDetach.
     */
    public SelectionChangeListener listener;
    public interface SelectionChangeListener{
        void onNoSelection();
        void onHasSelection();
    }
    /**
     * Reports only whether the selection is empty or not, never the count.
     */
    private void notifySelectionChanged(){
        if(listener!=null){
            if(selectedRows.isEmpty())
                listener.onNoSelection();
            else listener.onHasSelection();
        }
    }
    //=======================------------ Life Cycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any row can be selected, so a listener attached by now hears onNoSelection
        // first.
        notifySelectionChanged();
        reloadFriendList();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener=null;
    }

    @Override
    public void loadArguments() {
        super.loadArguments();
        if(getArguments()!=null)
            mode=getArguments().getInt(ARG_MODE);
    }
    //=======================------------- Global JSON Data
    private JSONArray friendList;
    /**
     * Maps each selected row to its to_player_sn in the order the rows were selected. Example:
     * selecting rows 4 then 1 gives row 4's serial followed by row 1's. No selection gives an
     * empty array.
     */
    String[] getSelectedFriendSn(){
        String[] friendSn=new String[selectedRows.size()];
        for(int i=0 ;i<selectedRows.size();i++)
            friendSn[i]=friendList.optJSONObject(selectedRows.get(i)).optString("to_player_sn");
        return friendSn;
    }
    //=======================------------- API Actions
    void reloadFriendList(){
        if(getContext()==null)
            return;
        switch (mode){
            case MODE_SEND_HP:
                Global.getInstance(getContext()).loadFriendList(this,getActivity(),true); break;
            case MODE_RECEIVE_HP:
                Global.getInstance(getContext()).callGetFriendHpListAPI(this,getActivity(),true); break;
            case MODE_ADD_FRIEND:
                Global.getInstance(getContext()).callGetSendFriendRequestListAPI(this,getActivity(),true); break;
            case MODE_ACCEPT_FRIEND:
                Global.getInstance(getContext()).callGetAcceptFriendRequestListAPI(this,getActivity(),true); break;
        }
    }
    // Selection only available on mode = MODE_SEND_HP
    private void changeSelection(int row){
        // Clicking a selected row deselects it without any of the checks below.
        if(selectedRows.contains(row)){
            selectedRows.remove(Integer.valueOf(row));
        }
        else {  // change from not selected --> selected
            if(getContext()==null || friendList==null)
                return;
            if(friendList.optJSONObject(row).optInt("enabled")!=1)
                return; // click on disable row,  does nothing
            // Disabled rows count against the limit of 3 together with the current selection.
            // Example: with 1 disabled row and 2 selected, 1+2=3 reaches the limit, so a further
            // selection is refused. With no disabled rows, three rows can be selected.
            int notEnableCount=0;
            for(int i=0 ;i<friendList.length();i++){
                if(friendList.optJSONObject(i).optInt("enabled")!=1)
                    notEnableCount++;
            }
            if(notEnableCount+selectedRows.size()>=3) // go over the limit (3)
                return;
            selectedRows.add(row);
        }
        // Reached only when the selection really changed; refused clicks return earlier without
        // redrawing.
        notifySelectionChanged();
        // Redraws only this row, so getBgColor shows its new selected or normal colour.
        adapter.notifyItemChanged(row);
    }
    // Receive Hp from Friend = only in mode Receive Hp
    private void getGift(int row){
        if(getContext()==null)
            return;
        // Uses the row's sn field, not to_player_sn. On success the player-HP branch of apiSuccess
        // shows the received-gift message and then reloads.
        Global.getInstance(getContext()).receiveFriendHp(friendList.optJSONObject(row).optString("sn"),
                this,getActivity(),true);
    }

    // For API

    private void acceptFriend(String friendSn){
        if(getContext()==null)
            return;
        // On success apiSuccess shows the accept message, and its callback reloads the list.
        Global.getInstance(getContext()).callAcceptFriendRequestAPI(friendSn,this,getActivity(),true);
    }
    private void rejectFriend(String friendSn){
        if(getContext()==null)
            return;
        // The skip reply is handled by the final else of apiSuccess, which reloads the list
        // without a message.
        Global.getInstance(getContext()).callSkipFriendRequestAPI(friendSn,this,getActivity(),true);
    }
    private void deleteFriendRequest(String friendSn){
        if(getContext()==null)
            return;
        Global.getInstance(getContext()).callDeleteFriendRequestAPI(friendSn,this,getActivity(),true);
    }
    private void deleteFriend(String friendSn){
        if(getContext()==null)
            return;
        Global.getInstance(getContext()).callDeleteFriendAPI(friendSn,this,getActivity(),true);
    }
    private void addFriendById(String friendId){
        if(getContext()==null)
            return;
        // friendId is the text typed in the header row, which the header checks is non-empty; on
        // success the sent-request message is shown and the list reloads.
        Global.getInstance(getContext()).callSendFriendRequestAPI(friendId,this,getActivity(),true);
    }


    //=======================------------ ApiReceiver implementation
    @Override
    public void apiSuccess(String apiName, JSONObject jsonObject) {
        if(getContext()==null)
            return;
        // All four load replies share one branch, so whichever list reply arrives is stored,
        // whatever the current mode.
        if(apiName.equals(getString(R.string.api_get_friend_list)) ||
                apiName.equals(getString(R.string.api_get_friend_hp_list)) ||
                apiName.equals(getString(R.string.api_get_accept_friend_request_list)) ||
                apiName.equals(getString(R.string.api_get_send_friend_request_list))){
            // Replacing the array makes old row indexes meaningless, so the selection is cleared
            // and the listener told before the adapter redraws.
            friendList=jsonObject.optJSONArray("info");
            selectedRows.clear();
            notifySelectionChanged();
            adapter.notifyDataSetChanged();
        }
        else if(apiName.equals(getString(R.string.api_get_player_hp))){
            DialogFactory.showMessageDialog(getActivity(), null, getString(R.string.receive_friend_gift), new Runnable() {
                @Override
                public void run() {
                    reloadFriendList();
                }
            });
        }
        else if(apiName.equals(getString(R.string.api_accept_friend_request))){
            DialogFactory.showMessageDialog(getActivity(), null, getString(R.string.accept_friend_success), new Runnable() {
                @Override
                public void run() {
                    reloadFriendList();
                }
            });
        }
        else if(apiName.equals(getString(R.string.api_send_friend_request))){
            DialogFactory.showMessageDialog(getActivity(), null, getString(R.string.sent_friend_request), new Runnable() {
                @Override
                public void run() {
                    reloadFriendList();
                }
            });
        }
        else reloadFriendList();
    }

    @Override
    public void apiFailed(String apiName, JSONObject jsonObject) {
        DialogFactory.showErrorDialogJSON(getActivity(),jsonObject,null);
    }

    // List
    @Override
    public int getRowCount() {
        // Zero rows until the first list reply arrives, so the list shows empty until then.
        if(friendList==null)
            return 0;
        return friendList.length();
    }

    @Override
    public int getBgColor(int row) {
        JSONObject jsonObject=friendList.optJSONObject(row);
        int id;
        // Only send-HP mode colours rows: disabled takes precedence over selected, and selected
        // over normal. Every other mode uses the normal colour.
        if(mode==MODE_SEND_HP)
            if(jsonObject.optInt("enabled")!=1) // row enabled of not
                id=R.color.list_row_bg_disabled;
            else if(selectedRows.contains(row)) // row selected of not
                id=R.color.list_row_bg_selected;
            else id=R.color.list_row_bg_normal;
        else id=R.color.list_row_bg_normal;
        return getResources().getColor(id);
    }

    @Override
    public boolean hasHeader(){
        // The enter-ID header row appears only in add-friend mode.
        return mode==MODE_ADD_FRIEND;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderHolder(ViewGroup parent) {
        return new EnterIdHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.enter_id_row,parent,false));
    }
    @Override
    public void onBindHeader(RecyclerView.ViewHolder vh) {
        // The add button reads the typed ID when it is clicked; an empty ID shows a prompt instead
        // of calling the API.
        final EnterIdHolder holder =(EnterIdHolder)vh;
        holder.btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String friendId=holder.etId.getText().toString();
                if(friendId.isEmpty())
                    DialogFactory.showMessageDialog(getActivity(),
                            null,
                            getString(R.string.enter_friend_id),
                            null
                    );
                else addFriendById(friendId);
            }
        });
    }

    @Override
    public Drawable getPic(int row) {
        if(getContext()==null)
            return null;
        JSONObject jsonObject=friendList.optJSONObject(row);
        return AppResource.getDrawableFromAssets(getContext(),jsonObject.optString("pic"));
    }

    @Override
    public String getTitle(int row) {
        JSONObject jsonObject=friendList.optJSONObject(row);
        return jsonObject.optString("name");
    }

    @Override
    public String getDetail(int row) {
        // Only send-HP mode shows per-row data, the schedule field. The other modes show a fixed
        // string, and an unknown mode gives null.
        switch (mode){
            case MODE_SEND_HP: {
                JSONObject jsonObject=friendList.optJSONObject(row);
                return jsonObject.optString("schedule"); }
            case MODE_RECEIVE_HP:
                return getString(R.string.receive_friend_gift);
            case MODE_ADD_FRIEND:
                return getString(R.string.wait_for_accept);
            case MODE_ACCEPT_FRIEND:
                return getString(R.string.want_friend);
        }
        return null;
    }
    @Override
    public int buttonCount(int row) {
        // Receive-HP rows and unknown modes have no buttons; accept mode has two, for accept and
        // skip.
        switch (mode){
            case MODE_SEND_HP:
            case MODE_ADD_FRIEND:
                return 1;
            case MODE_ACCEPT_FRIEND:
                return 2;
        }
        return 0;
    }
    @Override
    public int btnImage(int row,int btnId) {
        // In accept mode list_btn_1 gets the check image and the other button gets the exit image.
        // Send-HP and add-friend use the exit image for their single button, and other modes
        // return 0.
        switch (mode){
            case MODE_SEND_HP:
            case MODE_ADD_FRIEND:
                return R.drawable.btn_exit;
            case MODE_ACCEPT_FRIEND:
                break;
            default:
                return 0;
        }
        if(btnId==R.id.list_btn_1)
            return R.drawable.btn_check_actived;
        else return R.drawable.btn_exit;
    }
    @Override
    public void onButtonClick(int row,int btnId) {
        // Buttons only open confirmation dialogs; the API call runs from the dialog's yes
        // callback.
        switch (mode){
            case MODE_SEND_HP:
                showDeleteFriendDialog(row);
                break;
            case MODE_ADD_FRIEND:
                showDeleteFriendRequestDialog(row);
                break;
            case MODE_ACCEPT_FRIEND:
                if(btnId==R.id.list_btn_1)
                    showAcceptFriendDialog(row);
                else  showRejectFriendDialog(row);
                break;
        }
    }

    @Override
    public void onRowClick(int row) {
        // Tapping a row toggles selection in send-HP mode, claims the gift at once in receive
        // mode, does nothing in add-friend mode and opens the accept dialog in accept mode.
        switch (mode){
            case MODE_SEND_HP:
                changeSelection(row);
                break;
            case MODE_RECEIVE_HP:
                getGift(row);
                break;
            case MODE_ADD_FRIEND:
                break;
            case MODE_ACCEPT_FRIEND:
                showAcceptFriendDialog(row);
                break;
        }
    }

    @Override
    public boolean showFbIcon(int row) {   // Only Mode Send Hp
        // True only for send-HP rows whose origin field is exactly "facebook".
        if(mode==MODE_SEND_HP){
            JSONObject jsonObject=friendList.optJSONObject(row);
            return jsonObject.optString("origin").equals("facebook");
        }
        return false;
    }

    // Dialogs
    private void showDeleteFriendRequestDialog(int row){
        JSONObject jsonObject=friendList.optJSONObject(row);
        // The message is built from string resources around the friend's name, so the wording and
        // its order come from the resources.
        String msg=getString(R.string.cancel_or_not)+
                getString(R.string.quotation_mark_left) +
                jsonObject.optString("name")+   // name
                getString(R.string.quotation_mark_right)+
                getString(R.string.friend_request_sent)+
                getString(R.string.question_mark);
        // Sent requests are identified by to_player_sn, while the incoming requests in the accept
        // and skip dialogs use from_player_sn.
        final String friendSn=jsonObject.optString("to_player_sn");
        DialogFactory.showYesNoDialog(getActivity(), null,
                msg, new Runnable() {
                    @Override
                    public void run() {
                        deleteFriendRequest(friendSn);
                    }
                }, null);
    }
    private void showAcceptFriendDialog(int row){
        JSONObject jsonObject=friendList.optJSONObject(row);
        String msg=getString(R.string.accept_or_not)+
                getString(R.string.quotation_mark_left) +
                jsonObject.optString("name")+   // name
                getString(R.string.quotation_mark_right)+
                getString(R.string.become_friend)+
                getString(R.string.question_mark);
        final String friendSn=jsonObject.optString("from_player_sn");
        DialogFactory.showYesNoDialog(getActivity(), null,
                msg, new Runnable() {
                    @Override
                    public void run() {
                        acceptFriend(friendSn);
                    }
                }, null);
    }

    private void showRejectFriendDialog(int row){
        JSONObject jsonObject=friendList.optJSONObject(row);
        String msg=getString(R.string.skip_or_not)+
                getString(R.string.quotation_mark_left) +
                jsonObject.optString("name")+   // name
                getString(R.string.quotation_mark_right)+
                getString(R.string.friend_request)+
                getString(R.string.question_mark);
        final String friendSn=jsonObject.optString("from_player_sn");
        DialogFactory.showYesNoDialog(getActivity(), null,
                msg, new Runnable() {
                    @Override
                    public void run() {
                        rejectFriend(friendSn);
                    }
                }, null);
    }
    private void showDeleteFriendDialog(int row){
        JSONObject jsonObject=friendList.optJSONObject(row);
        String msg=getString(R.string.delete_or_not)+
                getString(R.string.quotation_mark_left) +
                jsonObject.optString("name")+   // name
                getString(R.string.quotation_mark_right)+
                getString(R.string.this_friend)+
                getString(R.string.question_mark);
        // Existing friends are deleted by to_player_sn, the same field that is used when sending
        // HP.
        final String friendSn=jsonObject.optString("to_player_sn");
        DialogFactory.showYesNoDialog(getActivity(), null,
                msg, new Runnable() {
                    @Override
                    public void run() {
                        deleteFriend(friendSn);
                    }
                }, null);
    }
}

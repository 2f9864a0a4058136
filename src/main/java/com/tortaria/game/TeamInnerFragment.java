/*
 * Lets the player pick up to four ability cards from the bag to form a team, then start the game.
 * The picks live in the shared Global abilities list as bag positions. Tapping a bag card in the
 * BagInnerFragment child adds or removes it, and tapping a filled team slot removes that slot.
 * Each change sends ABILITY_CARDS_CHANGED. A receiver, registered only between onResume and
 * onPause, answers by redrawing the four slots from abilities and the Global bagList. The confirm
 * button sends the start-game broadcast.
 */
package com.tortaria.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.fragments.ContainerFragment;
import com.tortaria.game.libs.AppResource;
import com.tortaria.game.views.buttons.CardButton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamInnerFragment extends ContainerFragment implements BagInnerFragment.InnerBagListener, View.OnClickListener, CardButton.ShowCardListener {

    /**
     * selectCard and deselectCard send this after each change to the shared selection, and
     * AbilityChangeReceiver receives it.
     */
    static final String ACTION_ABILITY_CARDS_CHANGED = "com.tortaria.game.ABILITY_CARDS_CHANGED";

    private AbilityChangeReceiver abilityChangeReceiver;

    /**
     * Four slots. The array length is also the selection limit that selectCard checks.
     */
    private CardButton[] btnTeamMembers;

    public TeamInnerFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment TeamInnerFragment.
     */
    public static TeamInnerFragment newInstance() {
        return new TeamInnerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_team_inner, container, false);
        btnTeamMembers = new CardButton[4];
        btnTeamMembers[0] = (CardButton) view.findViewById(R.id.btn_team_1);
        btnTeamMembers[1] = (CardButton) view.findViewById(R.id.btn_team_2);
        btnTeamMembers[2] = (CardButton) view.findViewById(R.id.btn_team_3);
        btnTeamMembers[3] = (CardButton) view.findViewById(R.id.btn_team_4);

        for (int i = 0; i < btnTeamMembers.length; i++) {
            btnTeamMembers[i].setOnClickListener(this);
            btnTeamMembers[i].showCardListener = this;
            // The tag is the slot index, which onClick passes to deselectCard.
            btnTeamMembers[i].setTag(i);
        }
        ImageButton btnConfirm = (ImageButton) view.findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(this);

        // Draws the slots at once, because the receiver is not registered until onResume.
        updateTeamMemberBtns();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getContext() == null) {
            return;
        }

        if (abilityChangeReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(abilityChangeReceiver);
            abilityChangeReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() == null) {
            return;
        }

        // Selection changes made while paused (the game clears the team when it returns) are drawn
        // here; later ones arrive by broadcast.
        updateTeamMemberBtns();
        abilityChangeReceiver = new AbilityChangeReceiver();
        IntentFilter filter = new IntentFilter(ACTION_ABILITY_CARDS_CHANGED);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(abilityChangeReceiver, filter);
    }

    private void updateTeamMemberBtns() {
        if (getContext() == null) {
            return;
        }

        ArrayList<Integer> abilitiesTmpList = Global.getInstance(getContext()).abilities;
        JSONArray bagListTmp = Global.getInstance(getContext()).bagList;

        // Empties the unused slots first: with two picks, slots 2 and 3 are disabled and show
        // head_empty.
        for (int i = abilitiesTmpList.size(); i < btnTeamMembers.length; i++) {
            Log.d(getString(R.string.debug_tag), "Disable button " + i);
            btnTeamMembers[i].setEnabled(false);
            btnTeamMembers[i].setImageResource(R.drawable.head_empty);
        }

        // Without a loaded bag list, the picked slots keep whatever they showed before.
        if (bagListTmp == null) {
            return;
        }

        for (int i = 0; i < abilitiesTmpList.size(); i++) {
            // Each value in abilities is a position in bagList, as onCardClick receives it.
            JSONObject bagItem = bagListTmp.optJSONObject(abilitiesTmpList.get(i));
            btnTeamMembers[i].setEnabled(true);
            btnTeamMembers[i].setImageDrawable(AppResource.getDrawableFromAssets(getContext(), bagItem.optString("pic")));
            // Stores the large image name, which the slot hands back through needShowCard to show
            // the full card.
            btnTeamMembers[i].cardPic = bagListTmp.optJSONObject(abilitiesTmpList.get(i)).optString("big_pic");
        }
    }

    @Override
    protected int getContentFrame() {
        return R.id.frame_bag;
    }

    @Override
    protected Fragment getInitialChild() {
        return BagInnerFragment.newInstance(true, BagInnerFragment.HIGHLIGHT_MODE_ABILITY, false);
    }

    @Override
    public void onAttachFragment(@NonNull Fragment childFragment) {
        super.onAttachFragment(childFragment);
        ((BagInnerFragment) childFragment).listener = this;
    }

    @Override
    public void onCardClick(int position) {
        if (getContext() == null) {
            return;
        }

        // indexOf autoboxes the int, so it searches for the bag position as a value and returns
        // its slot. With abilities [5, 2], position 2 gives slot 1, which is removed. Position 7
        // gives -1, so the card is added.
        int index = Global.getInstance(getContext()).abilities.indexOf(position);
        if (index >= 0) {
            deselectCard(index);
        } else {
            selectCard(position);
        }
    }

    @Override
    public void onLoadingFailed() {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_confirm) {
            // Only the start-game broadcast is sent here. The selection itself stays in Global
            // abilities.
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(ActivityMain.ACTION_START_GAME));
        } else {
            // Any other clicked view is a team slot, so its tag is the slot index.
            deselectCard((int) v.getTag());
        }
    }

    private void selectCard(int position) {
        if (getContext() == null) {
            return;
        }

        // A fifth pick is dropped without feedback once all four slots are filled.
        if (Global.getInstance(getContext()).abilities.size() == btnTeamMembers.length) {
            return;
        }
        Global.getInstance(getContext()).abilities.add(position);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(ACTION_ABILITY_CARDS_CHANGED));
    }

    private void deselectCard(int index) {
        if (getContext() == null) {
            return;
        }

        // index is a primitive int, so this calls remove by position. Passing an Integer would
        // remove a matching value instead.
        Global.getInstance(getContext()).abilities.remove(index);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(ACTION_ABILITY_CARDS_CHANGED));
    }

    // ShowCardListener

    @Override
    public void needShowCard(String picName) {
        if (getContext() == null) {
            return;
        }

        // Shows the named card image from the assets in the full-image dialog.
        DialogFactory.showFullImageDialog(getActivity(), AppResource.getDrawableFromAssets(getContext(), picName));
    }


    /**
     * Redraws all four slots on each selection change, including changes made by this fragment
     * itself.
     */
    private class AbilityChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateTeamMemberBtns();
        }
    }
}

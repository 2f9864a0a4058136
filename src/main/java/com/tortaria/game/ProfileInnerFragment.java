/*
 * Fills the profile page with the player's name, progress, id and character picture from
 * Global.playerInfo. Button taps lead to a rename, an avatar change, a social login request or
 * entering the world map. Which buttons show depends on the OuterFragment's mode, which
 * ProfileFragment sets when this child attaches. In new-account mode the world-map button is shown
 * and the profile buttons are not. While resumed, a local receiver for PLAYER_INFO_CHANGED reruns
 * refreshViews; it is registered in onResume and unregistered in onPause.
 */
package com.tortaria.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.libs.AppResource;

import org.json.JSONObject;

public class ProfileInnerFragment extends Fragment implements View.OnClickListener, DialogFactory.InputDialogCallback, ApiReceiver {
    /**
     * Set by ProfileFragment.onAttachFragment and cleared in onDetach. Both places that read it
     * check it for null first.
     */
    OuterFragment outerFragment;
    private ImageView ivCharacter;
    private TextView tvName, tvProgress, tvId;
    private View idBlock;
    private ImageButton btnChangeName, btnChangeAvatar, btnEnterWorldMap, btnFacebook, btnWechat;
    private PlayerInfoChangeReceiver infoChangeReceiver;

    /**
     * Returns null when the outer fragment is missing, and callers check the result before calling
     * it.
     */
    private ProfileFragment.ProfileEventListener getProfileEventListener() {
        return outerFragment == null ? null : outerFragment.getProfileEventListener();
    }

    public static ProfileInnerFragment newInstance() {
        return new ProfileInnerFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile_inner, container, false);

        ivCharacter = v.findViewById(R.id.iv_character);

        tvName = v.findViewById(R.id.tv_title);
        tvProgress = v.findViewById(R.id.tv_progress);
        tvId = v.findViewById(R.id.tv_id);
        idBlock = v.findViewById(R.id.id_block);

        btnChangeName = v.findViewById(R.id.btn_change_name);
        btnChangeAvatar = v.findViewById(R.id.btn_change_avatar);
        btnFacebook = v.findViewById(R.id.btn_facebook);
        btnWechat = v.findViewById(R.id.btn_wechat);
        btnEnterWorldMap = v.findViewById(R.id.btn_enter_world_map);

        btnChangeName.setOnClickListener(this);
        btnChangeAvatar.setOnClickListener(this);
        btnEnterWorldMap.setOnClickListener(this);
        btnFacebook.setOnClickListener(this);
        btnWechat.setOnClickListener(this);

        refreshViews();
        return v;
    }

    private void refreshViews() {
        // With no outer fragment, the page falls back to the view-profile layout.
        boolean isNewAccount = outerFragment != null && outerFragment.getMode() == ProfileFragment.MODE_NEW_ACCOUNT;
        int infoVisibilityMode = isNewAccount ? View.INVISIBLE : View.VISIBLE;
        int worldMapVisibilityMode = isNewAccount ? View.VISIBLE : View.INVISIBLE;
        // These defaults apply when there is no context: the buttons stay enabled and the Facebook
        // button ends up GONE.
        boolean isFbBound = false;
        boolean isWechatBound = false;
        boolean isFbEnabled = false;
        if (getContext() != null) {
            Global g = Global.getInstance(getContext());
            isFbBound = g.isFbBound();
            isWechatBound = g.isWechatBound();
            isFbEnabled = g.isFbEnabled();
        }

        btnChangeName.setVisibility(infoVisibilityMode);
        btnChangeAvatar.setVisibility(infoVisibilityMode);
        btnFacebook.setVisibility(infoVisibilityMode);
        btnWechat.setVisibility(infoVisibilityMode);
        // A bound account disables its button instead of hiding it.
        btnFacebook.setEnabled(!isFbBound);
        // This overrides the visibility set two lines above. Facebook shows only when it is
        // enabled and the page is not a new account, and it becomes GONE rather than INVISIBLE
        // otherwise.
        btnFacebook.setVisibility(isFbEnabled && !isNewAccount ? View.VISIBLE : View.GONE);
        btnWechat.setEnabled(!isWechatBound);

        btnEnterWorldMap.setVisibility(worldMapVisibilityMode);

        // The text and picture are only written when Global holds player info. Otherwise the views
        // keep their previous contents.
        if (getContext() == null)
            return;

        JSONObject data = Global.getInstance(getContext()).playerInfo;
        if (data == null)
            return;

        tvName.setText(data.optString("name"));
        // Each label is a resource prefix followed by the raw value, for example label_progress
        // followed by the "schedule" field.
        tvProgress.setText(getString(R.string.label_progress) + data.optString("schedule"));
        tvId.setText(getString(R.string.label_id) + data.optString("uid"));
        ivCharacter.setImageDrawable(AppResource.getCharacterPic(getContext(), data.optInt("avatar")));
    }

    /**
     * ProfileFragment calls this around its snapshot. It needs onCreateView to have run, because
     * idBlock is found there.
     */
    void setIdHidden(boolean hidden) {
        idBlock.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver exists only after onResume, so a pause before any resume skips
        // unregistering.
        if (infoChangeReceiver != null && getContext() != null)
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(infoChangeReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() != null) {
            // A fresh receiver is made on each resume and paired with the unregister in onPause,
            // so broadcasts refresh the page only while it is resumed.
            infoChangeReceiver = new PlayerInfoChangeReceiver();
            IntentFilter filter = new IntentFilter("com.tortaria.game.PLAYER_INFO_CHANGED");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(infoChangeReceiver, filter);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the outer fragment so that a detached page can no longer reach its mode or
        // listener.
        outerFragment = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_change_name:
                showSetNameDialog();
                break;
            case R.id.btn_change_avatar:
                if (getProfileEventListener() != null)
                    getProfileEventListener().changeAvatarClicked();
                break;
            case R.id.btn_facebook:
                // The login request is broadcast locally with ActivityMain's action and is not
                // started from this page.
                if (getContext() != null)
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(ActivityMain.ACTION_REQUEST_FB_LOGIN));
                break;
            case R.id.btn_wechat:
                if (getContext() != null)
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(ActivityMain.ACTION_REQUEST_WECHAT_LOGIN));
                break;
            case R.id.btn_enter_world_map:
                if (getProfileEventListener() != null)
                    getProfileEventListener().enterWorldMapClicked();
                break;
        }
    }

    private void showSetNameDialog() {
        // The dialog answers through onInputFinish or onCancel on this fragment.
        DialogFactory.showInputDialog(getActivity(), getString(R.string.player_nickname), null, null, true, this);
    }

    @Override
    public void onInputFinish(String text) {
        if (getContext() == null)
            return;
        // The reply comes back to this fragment. Success needs no handling here, and a failure
        // shows the error dialog in apiFailed.
        Global.getInstance(getContext()).updatePlayerName(text, this, getActivity(), true);
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void apiSuccess(String name, JSONObject response) {
    }

    @Override
    public void apiFailed(String name, JSONObject response) {
        DialogFactory.showErrorDialogJSON(getActivity(), response, null);
    }

    /**
     * The hosting sheet implements this so the page can read the mode and the event listener
     * without touching ProfileFragment's fields.
     */
    public interface OuterFragment {
        int getMode();

        ProfileFragment.ProfileEventListener getProfileEventListener();
    }

    private class PlayerInfoChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every player-info broadcast redraws the buttons and the text from Global's current
            // state.
            refreshViews();
        }
    }
}

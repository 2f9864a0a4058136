/*
 * Shows the energy panel inside HpFragment: the next energy value and the recovery countdown read
 * from Global, and a receive-energy friend list in gift_frame. Both texts refresh on creation, on
 * resume and on the local broadcasts MAX_HP_CHANGED and HP_TIMER_COUNT_DOWN, whose receivers exist
 * only between onResume and onPause. Invite goes through outerFragment to the host's listener;
 * recover only broadcasts HP_NOT_ENOUGH. After the first layout, the energy and time texts take
 * the recovery-time label's size.
 */
package com.tortaria.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tortaria.game.fragments.ContainerFragment;

public class HpInnerFragment extends ContainerFragment implements View.OnClickListener, View.OnLayoutChangeListener {

    /**
     * Set by HpFragment.onAttachFragment and cleared in onDetach.
     */
    OuterFragment outerFragment;

    private TextView tvRecoveryTime;
    private TextView tvHp;
    private TextView tvTime;
    private NextHpReceiver nextHpReceiver;
    private HpTimerReceiver hpTimerReceiver;


    public static HpInnerFragment newInstance() {
        return new HpInnerFragment();
    }

    private void updateTextSize() {
        // getTextSize returns pixels, so reapplying it in COMPLEX_UNIT_PX copies the size exactly.
        tvHp.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvRecoveryTime.getTextSize());
        tvTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvRecoveryTime.getTextSize());
    }

    @Override
    protected Fragment getInitialChild() {
        return FriendListFragment.newInstance(FriendListFragment.MODE_RECEIVE_HP);
    }

    @Override
    protected int getContentFrame() {
        return R.id.gift_frame;
    }

    private void refreshMaxHp() {
        if(getContext() == null) return;
        String nextHp = Global.getInstance(getContext()).nextHp;
        // Shows the loading string while Global has no value yet.
        tvHp.setText(nextHp != null?  nextHp : getString(R.string.loading));
    }

    private void refreshHpTimer() {
        if(getContext() == null) return;
        String hpUpdateTime = Global.getInstance(getContext()).hpUpdateTime;
        tvTime.setText(hpUpdateTime != null?  hpUpdateTime : getString(R.string.loading));
    }

    /**
     * Receivers live only between onResume and onPause, so onResume redraws what changed while
     * paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(getContext() == null) return;
        // Nulling after unregistering stops a repeated onPause from unregistering twice; onResume
        // creates new receivers.
        if(nextHpReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(nextHpReceiver);
            nextHpReceiver = null;
        }
        if(hpTimerReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(hpTimerReceiver);
            hpTimerReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getContext() == null) return;
        nextHpReceiver = new NextHpReceiver();
        IntentFilter nextHpFilter = new IntentFilter("com.tortaria.game.MAX_HP_CHANGED");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(nextHpReceiver, nextHpFilter);
        hpTimerReceiver = new HpTimerReceiver();
        IntentFilter hpTimerFilter = new IntentFilter("com.tortaria.game.HP_TIMER_COUNT_DOWN");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(hpTimerReceiver, hpTimerFilter);
        // Redraws after registering, so values broadcast while paused are not lost.
        refreshHpTimer();
        refreshMaxHp();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_hp_inner, container, false);

        tvRecoveryTime = v.findViewById(R.id.tv_hp_recovery_time);
        tvHp = v.findViewById(R.id.tv_hp);
        tvTime = v.findViewById(R.id.tv_time);

        // One-shot listener: onLayoutChange removes itself on its first call.
        v.addOnLayoutChangeListener(this);

        ImageButton btnInviteFriend = v.findViewById(R.id.btn_invite_friend);
        ImageButton btnRecoverHp = v.findViewById(R.id.btn_recover_hp);
        btnInviteFriend.setOnClickListener(this);
        btnRecoverHp.setOnClickListener(this);

        refreshHpTimer();
        refreshMaxHp();
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        outerFragment = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_invite_friend:
                // After detach either link may be null, and the click then does nothing.
                if(outerFragment != null && outerFragment.getEventListener() != null) {
                    outerFragment.getEventListener().goToFriendFromHp();
                }
                break;
            case R.id.btn_recover_hp:
                if(getContext() != null) {
                    // The recover button only broadcasts; nothing here handles the request.
                    LocalBroadcastManager.getInstance(getContext()).
                            sendBroadcast(new Intent("com.tortaria.game.HP_NOT_ENOUGH"));
                }
                break;
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Removing first makes this run once. The requestLayout is posted so it runs after the
        // current layout pass and remeasures with the copied sizes.
        v.removeOnLayoutChangeListener(this);
        updateTextSize();
        final View view = v;
        view.post(new Runnable() {
            @Override
            public void run() {
                view.requestLayout();
            }
        });
    }

    public interface OuterFragment {
        HpFragment.HpEventListener getEventListener();
    }

    /**
     * Ignores the intent's content and re-reads the value from Global.
     */
    private class NextHpReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshMaxHp();
        }
    }

    private class HpTimerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshHpTimer();
        }
    }
}

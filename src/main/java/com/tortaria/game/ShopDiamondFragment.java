/*
 * Shows the player's diamond count above a list of diamond packs. The list is the initial child,
 * placed in shop_list_frame, and the count label is read from the shared Global playerInfo. The
 * label is filled when the view is created and again on each DIAMOND_CHANGED local broadcast. The
 * receiver for that broadcast exists only between onResume and onPause. After the first layout,
 * the label's text size is scaled to the height of the diamond icon.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tortaria.game.fragments.ContainerFragment;
import com.tortaria.game.libs.AppResource;

public class ShopDiamondFragment extends ContainerFragment implements View.OnLayoutChangeListener {

    private ImageView ivDiamond;
    private TextView tvDiamond;

    /**
     * Non-null only while resumed. onPause sets it back to null, so a later pause does not
     * unregister it twice and each onResume registers a fresh receiver.
     */
    private DiamondChangeReceiver diamondChangeReceiver;

    public ShopDiamondFragment() {
        // Required empty public constructor
    }

    @Override
    protected Fragment getInitialChild() {
        return ShopListFragment.newInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getContext() == null) {
            return;
        }

        if (diamondChangeReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(diamondChangeReceiver);
            diamondChangeReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() == null) {
            return;
        }

        diamondChangeReceiver = new DiamondChangeReceiver();
        IntentFilter filter = new IntentFilter("com.tortaria.game.DIAMOND_CHANGED");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(diamondChangeReceiver, filter);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ShopDiamondFragment.
     */
    public static ShopDiamondFragment newInstance() {
        return new ShopDiamondFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop_diamond, container, false);
        ivDiamond = (ImageView) view.findViewById(R.id.iv_diamond);
        tvDiamond = (TextView) view.findViewById(R.id.tv_diamond);
        view.addOnLayoutChangeListener(this);

        updateDiamondCount();

        return view;
    }

    private void updateDiamondCount() {
        if (getContext() == null) {
            return;
        }

        // Builds the label from the "diamond" field: a value of 25 gives "x 25". optString returns
        // the value as text whether the field holds a number or a string.
        String diamond = "x " + Global.getInstance(getContext()).playerInfo.optString("diamond");
        tvDiamond.setText(diamond);
    }

    @Override
    protected int getContentFrame() {
        return R.id.shop_list_frame;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (getContext() == null) {
            return;
        }

        // Removing the listener first makes the sizing below run once, on the first layout, and
        // not again on the relayout it triggers.
        v.removeOnLayoutChangeListener(this);
        // The size is set in pixels as icon height times a resource factor, so a 60 px icon with a
        // factor of 0.5 gives 30 px text.
        tvDiamond.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                ivDiamond.getHeight() * AppResource.getFloatFromRes(getContext(), R.dimen.shop_diamond_count_text_size)
        );

        // The relayout is posted so it is requested after the current layout pass has finished,
        // not from inside it.
        v.post(new Runnable() {
            @Override
            public void run() {
                tvDiamond.requestLayout();
            }
        });
    }

    /**
     * onResume registers this receiver for DIAMOND_CHANGED. It only reruns updateDiamondCount,
     * which returns early once the fragment has no context.
     */
    private class DiamondChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateDiamondCount();
        }
    }
}

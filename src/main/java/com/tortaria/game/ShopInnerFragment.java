/*
 * Switches the shop between a draw-card page and a buy-diamond page inside shop_content_frame. Two
 * tab buttons show, by their images, which page is embedded. The first page comes from the outer
 * fragment's getInitialPage. Later switches come from tab clicks, or from the draw-card child
 * reporting that the player lacks diamonds. Each switch embeds a new child instance.
 */
package com.tortaria.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.tortaria.game.fragments.ContainerFragment;

public class ShopInnerFragment extends ContainerFragment implements View.OnClickListener, DrawCardFragment.DrawCardListener {

    /**
     * ShopFragment sets this when this fragment attaches to it, and onDetach clears it. It may be
     * null, which getInitialChild handles.
     */
    OuterFragment outerFragment;

    private ImageButton btnDrawCard;
    private ImageButton btnBuyDiamond;

    public ShopInnerFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ShopInnerFragment.
     */
    public static ShopInnerFragment newInstance() {
        return new ShopInnerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_shop_inner, container, false);
        btnDrawCard = (ImageButton) view.findViewById(R.id.btn_draw_card);
        btnBuyDiamond = (ImageButton) view.findViewById(R.id.btn_buy_diamond);
        btnDrawCard.setOnClickListener(this);
        btnBuyDiamond.setOnClickListener(this);

        return view;
    }

    @Override
    protected int getContentFrame() {
        return R.id.shop_content_frame;
    }

    @Override
    protected Fragment getInitialChild() {
        // A null link or page 0 gives the draw-card page in diamond-cost mode. Any other page,
        // such as PAGE_BUY_DIAMOND (1), gives the diamond page.
        return outerFragment == null || outerFragment.getInitialPage() == ShopFragment.PAGE_DRAW_CARD ?
                DrawCardFragment.newInstance(DrawCardFragment.MODE_COST_DIAMOND) : ShopDiamondFragment.newInstance();
    }

    @Override
    public void onAttachFragment(@NonNull Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // Only draw-card children get this listener, so they can send the player to the diamond
        // page through drawCardNoDiamond.
        if (childFragment instanceof DrawCardFragment) {
            ((DrawCardFragment) childFragment).listener = this;
        }
    }

    @Override
    protected void updateChildDependentUI(Fragment currentFragment) {
        super.updateChildDependentUI(currentFragment);

        // The tab buttons exist only after onCreateView, so a call made before then changes
        // nothing.
        if (btnDrawCard == null) {
            return;
        }

        // Any child that is not a draw-card page, such as ShopDiamondFragment, marks the
        // buy-diamond tab as active.
        boolean isCurrentDrawCardFragment = currentFragment instanceof DrawCardFragment;
        btnDrawCard.setImageResource(isCurrentDrawCardFragment ? R.drawable.btn_getcard_actived : R.drawable.btn_getcard_normal);
        btnBuyDiamond.setImageResource(isCurrentDrawCardFragment ? R.drawable.btn_byudiamond_normal : R.drawable.btn_byudiamond_actived);
    }

    private void goToDrawCard() {
        embedChild(DrawCardFragment.newInstance(DrawCardFragment.MODE_COST_DIAMOND));
    }

    private void goToBuyDiamond() {
        embedChild(ShopDiamondFragment.newInstance());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        outerFragment = null;
    }

    // OnClickListener

    @Override
    public void onClick(View v) {
        // Clicks on other views are ignored. Clicking the tab that is already active still embeds
        // a fresh copy of its page.
        switch (v.getId()) {
            case R.id.btn_buy_diamond:
                goToBuyDiamond();
                break;
            case R.id.btn_draw_card:
                goToDrawCard();
                break;
        }
    }

    // DrawCardListener

    @Override
    public void drawCardNoDiamond() {
        goToBuyDiamond();
    }

    public interface OuterFragment {
        int getInitialPage();
    }
}

/*
 * Opens the shop sheet with a back button, no right button and the shop title image. It holds a
 * ShopInnerFragment as content and passes it the requested starting page. The page is stored in
 * the fragment arguments, read back by loadArguments, and reaches the inner fragment through the
 * OuterFragment link set when that child attaches.
 */
package com.tortaria.game;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.tortaria.game.fragments.SheetFragment;

public class ShopFragment extends SheetFragment implements ShopInnerFragment.OuterFragment {

    private static final String ARG_INITIAL_PAGE = "initial_page";

    /**
     * Page numbers accepted by newInstance. ShopInnerFragment treats any value other than
     * PAGE_DRAW_CARD as the diamond page.
     */
    static final int PAGE_DRAW_CARD = 0;
    static final int PAGE_BUY_DIAMOND = 1;

    private int initialPage;

    public ShopFragment() {
        // Required empty public constructor
    }

    public static ShopFragment newInstance(int initialPage) {
        ShopFragment fragment = new ShopFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INITIAL_PAGE, initialPage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void loadArguments() {
        super.loadArguments();
        if (getArguments() != null) {
            // Bundle.getInt returns 0 for a missing key, so a fragment without this argument
            // starts on PAGE_DRAW_CARD.
            initialPage = getArguments().getInt(ARG_INITIAL_PAGE);
        }
    }

    @Override
    public void onAttachFragment(@NonNull Fragment childFragment) {
        super.onAttachFragment(childFragment);

        // Gives the inner fragment a way to ask for the starting page. ShopInnerFragment clears
        // this link in its onDetach.
        if (childFragment instanceof ShopInnerFragment) {
            ((ShopInnerFragment) childFragment).outerFragment = this;
        }
    }

    @Override
    protected Fragment getInitialContent() {
        return ShopInnerFragment.newInstance();
    }

    @Override
    public int getInitialPage() {
        return initialPage;
    }

    @Override
    public int getLeftBtnMode() {
        return BTN_MODE_BACK;
    }

    @Override
    public int getRightBtnMode() {
        return BTN_MODE_HIDE;
    }

    @Override
    protected int getTitleImage() {
        return R.drawable.text_shop;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

}

/*
 * Pages through the large card pictures of the entries in Global's bagList, using a ViewPager with
 * left and right arrow buttons. The pager opens at a position passed in through the fragment
 * arguments. Each arrow moves one page. Every page change, whether from an arrow or a swipe, runs
 * onPageSelected, which hides the left arrow on the first page and the right arrow on the last.
 */
package com.tortaria.game;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tortaria.game.fragments.ArgumentFragment;
import com.tortaria.game.libs.AppResource;

public class CardSlideFragment extends ArgumentFragment implements ViewPager.OnPageChangeListener,
        View.OnClickListener {

    /**
     * Bundle key shared by newInstance and loadArguments.
     */
    private static final String ARG_INITIAL_POSITION = "initial_position";
    private CardAdapter adapter;
    private ViewPager cardPager;
    private ImageButton btnTurnLeft, btnTurnRight;
    private int initialPosition;

    @Override
    public void loadArguments() {
        super.loadArguments();
        // Without arguments, initialPosition stays 0 and the pager opens on the first card.
        if (getArguments() != null) initialPosition = getArguments().getInt(ARG_INITIAL_POSITION);
    }

    public static CardSlideFragment newInstance(int initialPosition) {
        CardSlideFragment fragment = new CardSlideFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INITIAL_POSITION, initialPosition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new CardAdapter();
    }

    /**
     * With 4 cards, page 0 hides the left arrow and page 3 hides the right one; a single card
     * hides both.
     */
    private void updateArrowBtns() {
        btnTurnLeft.setVisibility(cardPager.getCurrentItem() == 0 ? View.INVISIBLE : View.VISIBLE);
        btnTurnRight.setVisibility(cardPager.getCurrentItem() == adapter.getCount() - 1 ?
                View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card_slide, container, false);
        btnTurnLeft = view.findViewById(R.id.btn_turn_left);
        btnTurnRight = view.findViewById(R.id.btn_turn_right);
        btnTurnLeft.setOnClickListener(this);
        btnTurnRight.setOnClickListener(this);
        cardPager = view.findViewById(R.id.card_pager);
        cardPager.setAdapter(adapter);
        // The listener is registered before setCurrentItem, so the selection made below reaches
        // onPageSelected and sets the arrows.
        cardPager.addOnPageChangeListener(this);
        // When the initial position already equals the current item, setCurrentItem would not
        // change the page or fire onPageSelected, so the arrows are updated directly.
        if (initialPosition == cardPager.getCurrentItem()) updateArrowBtns();
        else cardPager.setCurrentItem(initialPosition);
        return view;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // nothing to do
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the arrows in step with every page change, including swipes.
        updateArrowBtns();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // nothing to do
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_turn_left:
                // ViewPager clamps out-of-range items, and this arrow is hidden on the first page
                // anyway.
                cardPager.setCurrentItem(cardPager.getCurrentItem() - 1);
                break;
            case R.id.btn_turn_right:
                // ViewPager clamps the target to the last page, where this arrow is already
                // hidden.
                cardPager.setCurrentItem(cardPager.getCurrentItem() + 1);
                break;
        }
    }

    private class CardAdapter extends PagerAdapter {

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The page is inflated unattached and then added by hand, as PagerAdapter requires;
            // the view itself is returned as the page key.
            View view = LayoutInflater.from(getContext()).inflate(
                    R.layout.card_pager_image, container, false);
            container.addView(view);
            ImageView ivCard = view.findViewById(R.id.iv_card);
            // The image comes from the "big_pic" field of the bag entry at this page position.
            ivCard.setImageDrawable(AppResource.getDrawableFromAssets(
                    getContext(), Global.getInstance(getContext()).bagList.optJSONObject(position).optString(
                            "big_pic")));
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The key object is the view returned by instantiateItem, so it can be removed
            // directly.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            Context context = getContext();
            if (context == null) return 0;

            // The page count follows bagList's length, and is 0 while the fragment is detached.
            return Global.getInstance(context).bagList.length();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Holds because instantiateItem uses the page view itself as its key.
            return view == object;
        }
    }
}

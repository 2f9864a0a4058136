package com.tortaria.game.views.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A card's button. A click works as in SoundImageButton; a long press hands cardPic (the asset
 * path of the card's large picture) to showCardListener so the card can be shown in full.
 */
public class CardButton extends SoundImageButton implements View.OnLongClickListener {
    // Asset path of the large card picture; set by the caller whenever the button shows a card.
    public String cardPic;
    // Null turns the long press off; the press then ends as an ordinary click.
    public ShowCardListener showCardListener;

    public CardButton(Context context) {
        this(context, null, 0);
    }

    public CardButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        super.setOnLongClickListener(this);
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the press unhandled, so releasing it still clicks. A button
        // without a listener or without a card picture has nothing to show.
        if (showCardListener == null || cardPic == null || cardPic.isEmpty())
            return false;
        showCardListener.needShowCard(cardPic);
        return true;
    }

    public interface ShowCardListener {
        void needShowCard(String cardPic);
    }
}

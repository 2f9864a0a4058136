/*
 * Image button that plays a shared click sound after running the caller's click listener. The
 * button registers itself as the real click listener and keeps the caller's listener in a field,
 * so onClick always runs first. The platform click sound is turned off so that only the custom
 * sound plays, and an XML attribute can disable the custom sound.
 */
package com.tortaria.game.views.buttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

import com.tortaria.game.Global;
import com.tortaria.game.R;

public class SoundImageButton extends AppCompatImageButton implements View.OnClickListener {
    private View.OnClickListener innerOnclickListener;
    private boolean soundEnabled;

    public SoundImageButton(Context context) {
        this(context, null, 0);
    }

    public SoundImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SoundImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Uses super because the override below would only store the listener instead of
        // registering it.
        super.setOnClickListener(this);
        setSoundEffectsEnabled(false);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.SoundImageButton, defStyleAttr, 0);
        try {
            // Read once at construction; no setter exists, so the sound choice is fixed per
            // instance.
            soundEnabled = a.getBoolean(R.styleable.SoundImageButton_soundEffects, true);
        } finally {
            a.recycle();
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The view stays registered as the platform listener; passing null only stops the caller's
        // callback, not the sound.
        innerOnclickListener = l;
    }

    @Override
    public void onClick(View v) {
        if (innerOnclickListener != null)
            innerOnclickListener.onClick(v);
        // Plays after the caller's listener, so it still plays if that listener hides or detaches
        // the button.
        if (soundEnabled) {
            if (getContext() != null) {
                Global.getInstance(getContext()).playSound(R.raw.btn_click);
            }
        }
    }
}

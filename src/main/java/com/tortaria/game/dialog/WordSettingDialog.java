/*
 * Presents word display settings and a game mode choice through child views of this layout,
 * looking each one up by id on every call rather than caching it. Two checkboxes hold the
 * uppercase and red-vowel flags, and a radio group holds the mode. Two private helpers map each
 * GameMode to its radio button id and back. Because setters and getters go straight to those
 * views, the layout holding these ids must already be inflated into this view before any of them
 * is called.
 */
package com.tortaria.game.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import androidx.annotation.IdRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.tortaria.game.GameMode;
import com.tortaria.game.R;

public class WordSettingDialog extends ConstraintLayout {

    public WordSettingDialog(Context context) {
        super(context);
    }

    public WordSettingDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WordSettingDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setUppercase(boolean toggle) {
        ((CheckBox) findViewById(R.id.switch_uppercase)).setChecked(toggle);
    }

    public void setRedVowels(boolean toggle) {
        ((CheckBox) findViewById(R.id.switch_red_vowels)).setChecked(toggle);
    }

    public void setGameMode(GameMode mode) {
        ((RadioGroup) findViewById(R.id.rg_mode)).check(getModeRadioButtonId(mode));
    }

    public boolean isUppercase() {
        return ((CheckBox) findViewById(R.id.switch_uppercase)).isChecked();
    }

    public boolean isRedVowels() {
        return ((CheckBox) findViewById(R.id.switch_red_vowels)).isChecked();
    }

    public GameMode getGameMode() {
        return getGameMode(((RadioGroup) findViewById(R.id.rg_mode)).getCheckedRadioButtonId());
    }

    @IdRes
    private int getModeRadioButtonId(GameMode mode) {
        // Stays -1 for a mode with no case, and RadioGroup.check(-1) clears the selection; a null
        // mode throws in the switch.
        int buttonId = -1;

        switch (mode) {
            case DRAG:
                buttonId = R.id.rb_drag;
                break;
            case CLICK_KK_FIRST:
                buttonId = R.id.rb_click_kk_first;
                break;
            case CLICK_TONE_FIRST:
                buttonId = R.id.rb_click_tone_first;
                break;
        }

        return buttonId;
    }

    private GameMode getGameMode(@IdRes int buttonId) {
        // Any id without a match falls back to DRAG, including -1 when nothing is checked.
        return buttonId == R.id.rb_drag ? GameMode.DRAG :
                buttonId == R.id.rb_click_kk_first ? GameMode.CLICK_KK_FIRST :
                        buttonId == R.id.rb_click_tone_first ? GameMode.CLICK_TONE_FIRST :
                                GameMode.DRAG;
    }

}

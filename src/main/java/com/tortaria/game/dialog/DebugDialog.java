/*
 * Holds four debug switches as checkboxes in the dialog layout and exposes each one as a boolean
 * getter and setter. Every call looks its checkbox up by id, so the view must already be inflated
 * with those ids. The checkboxes are the only state: DialogFactory.showDebugModeDialog fills them
 * from Global and reads them back.
 */
package com.tortaria.game.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.tortaria.game.R;

public class DebugDialog extends ConstraintLayout {
    public DebugDialog(Context context) {
        super(context);
    }

    public DebugDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DebugDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Setting a value only changes the checkbox; nothing is stored until the debug dialog's cancel
     * listener reads the value back.
     */
    public void setFreeEnter(boolean value) {
        ((CheckBox) findViewById(R.id.switch_free_enter)).setChecked(value);
    }

    public void setSkipAnim(boolean value) {
        ((CheckBox) findViewById(R.id.switch_skip_anim)).setChecked(value);
    }

    public void setDeleteAccount(boolean value) {
        ((CheckBox) findViewById(R.id.switch_delete_account)).setChecked(value);
    }

    public void setExCandle(boolean value) {
        ((CheckBox) findViewById(R.id.switch_ex_candle)).setChecked(value);
    }

    public boolean isFreeEnter() {
        return ((CheckBox) findViewById(R.id.switch_free_enter)).isChecked();
    }

    public boolean isSkipAnim() {
        return ((CheckBox) findViewById(R.id.switch_skip_anim)).isChecked();
    }

    public boolean isDeleteAccount() {
        return ((CheckBox) findViewById(R.id.switch_delete_account)).isChecked();
    }

    public boolean isExCandle() {
        return ((CheckBox) findViewById(R.id.switch_ex_candle)).isChecked();
    }
}

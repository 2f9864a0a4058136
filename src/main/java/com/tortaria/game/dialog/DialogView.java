/*
 * Root layout for dialogs whose text is sized relative to the title. Each draw recomputes the
 * sizes of the message, second message and input field from the title's current pixel size.
 * setInputHint fills in the input field's hint and starting text.
 */
package com.tortaria.game.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.tortaria.game.R;
import com.tortaria.game.libs.AppResource;

public class DialogView extends ConstraintLayout {

    public DialogView(Context context) {
        super(context);
    }

    public DialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateTextSize();
    }

    /**
     * Returns early when there is no context or no tv_title, leaving every size as it was. Each
     * view that is present gets the title size in pixels times a factor read from resources. For
     * example, a 40 px title with a factor of 0.8 gives 32 px text. Views absent from the layout
     * are skipped.
     */
    public void updateTextSize() {
        Log.d("SamDebug", "updateTextSize");
        Context context = getContext();
        if (context == null) {
            return;
        }
        AppCompatTextView title = findViewById(R.id.tv_title);
        if (title == null)
            return;
        TextView message = findViewById(R.id.tv_message);
        if (message != null)
            message.setTextSize(TypedValue.COMPLEX_UNIT_PX
                    , title.getTextSize() * AppResource.getFloatFromRes(context,  R.dimen.dialog_msg_text_size));

        message = findViewById(R.id.tv_message_2);
        if (message != null)
            message.setTextSize(TypedValue.COMPLEX_UNIT_PX
                    , title.getTextSize() * AppResource.getFloatFromRes(context,  R.dimen.dialog_msg_text_size));

        EditText input = findViewById(R.id.et_input);
        if (input != null)
            input.setTextSize(TypedValue.COMPLEX_UNIT_PX
                    , title.getTextSize() * AppResource.getFloatFromRes(context,  R.dimen.dialog_input_text_size));
    }

    /**
     * A null hint or text leaves the layout's value in place; non-null text replaces whatever the
     * field held.
     */
    public void setInputHint(String hint, String text) {
        EditText editText = findViewById(R.id.et_input);
        if (editText != null) {
            if (hint != null)
                editText.setHint(hint);
            if (text != null) {
                editText.setText("");
                editText.append(text);
            }
        }
    }
}

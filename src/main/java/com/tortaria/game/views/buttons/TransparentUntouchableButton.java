/*
 * Sound button that ignores touches landing on fully transparent pixels of its image, letting them
 * reach views underneath. The check runs only on ACTION_DOWN: returning false there means the view
 * receives no further events of that gesture, so no click follows.
 */
package com.tortaria.game.views.buttons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TransparentUntouchableButton extends SoundImageButton {
    public TransparentUntouchableButton(Context context) {
        super(context);
    }

    public TransparentUntouchableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransparentUntouchableButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // check if it touch the transparent part of the image
            Bitmap img = ((BitmapDrawable) getDrawable()).getBitmap();

            float touchRatioX = event.getX() / getWidth();
            float touchRatioY = event.getY() / getHeight();

            // Maps the touch point proportionally, assuming the image is stretched over the whole
            // view; e.g. (50, 25) on a 100×50 view with a 200×100 bitmap reads pixel (100, 50).
            int imgX = (int) (img.getWidth() * touchRatioX);
            int imgY = (int) (img.getHeight() * touchRatioY);

            // do nothing if touch at transparent part
            if (Color.alpha(img.getPixel(imgX, imgY)) == 0)
                return false;
        }

        return super.onTouchEvent(event);
    }
}

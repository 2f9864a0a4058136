package com.tortaria.game.libs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Draws a view into a new bitmap, e.g. to share a screen as an image.
 */
public class ViewSnapshot {

    /**
     * Returns an ARGB_8888 bitmap of the view's size with the view drawn into it. A view that has
     * not been laid out (zero size) and has no parent is measured and laid out at its wanted size
     * first; a size that is still zero becomes 1 px, so a bitmap is always returned.
     */
    public static Bitmap getSnapshot(View view) {
        int width = view.getWidth();
        int height = view.getHeight();

        if ((width <= 0 || height <= 0) && view.getParent() == null) {
            // A view inside a hierarchy is left to its parent's layout.
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            width = view.getWidth();
            height = view.getHeight();
        }

        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
}

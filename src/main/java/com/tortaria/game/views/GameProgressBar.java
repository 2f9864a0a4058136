package com.tortaria.game.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.tortaria.game.R;

public class GameProgressBar extends View {
    /**
     * Fraction of the track that is filled: 0 draws no fill and puts the thumb at thumbStartX, 1
     * fills the whole track and puts it at thumbEndX; no clamping is done here.
     */
    private float progress;
    /**
     * Source rectangle inside progressImg; reused on each draw so onDraw allocates nothing.
     */
    private Rect progressImageWindow;
    private RectF trackBound;
    private RectF progressBound;
    private RectF thumbBound;

    private Bitmap trackImg;
    private Bitmap progressImg;
    private Bitmap thumbImg;

    /**
     * Thumb height in track heights; the default 2 makes the thumb twice as tall as the track.
     */
    private float thumbHeight;
    /**
     * Vertical centre of the thumb in track heights measured from the track top, so 0.5 centres it
     * on the track.
     */
    private float thumbCenterY;
    /**
     * Thumb centre at progress 0 and at progress 1, in track widths from the track's left edge.
     */
    private float thumbStartX;
    private float thumbEndX;

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public GameProgressBar(Context context) {
        this(context, null, 0);

    }

    public GameProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GameProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Each image attribute falls back to a bundled drawable when absent, and each one is cast
        // to BitmapDrawable, so vector or shape drawables throw a ClassCastException here.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.GameProgressBar, defStyleAttr, 0);

        try {
            Drawable trackDrawable = a.getDrawable(R.styleable.GameProgressBar_trackImg);
            if (trackDrawable == null) {
                trackDrawable = context.getDrawable(R.drawable.game_progressbar_1);
            }
            trackImg = ((BitmapDrawable) trackDrawable).getBitmap();

            Drawable progressDrawable = a.getDrawable(R.styleable.GameProgressBar_progressImg);
            if (progressDrawable == null) {
                progressDrawable = context.getDrawable(R.drawable.game_progressbar_2);
            }
            progressImg = ((BitmapDrawable) progressDrawable).getBitmap();

            Drawable thumbDrawable = a.getDrawable(R.styleable.GameProgressBar_thumbImg);
            if (thumbDrawable == null) {
                thumbDrawable = context.getDrawable(R.drawable.game_progressbar_3);
            }
            thumbImg = ((BitmapDrawable) thumbDrawable).getBitmap();

            thumbHeight = a.getFloat(R.styleable.GameProgressBar_thumbHeight, 2f);
            thumbCenterY = a.getFloat(R.styleable.GameProgressBar_thumbCenterY, .5f);
            thumbStartX = a.getFloat(R.styleable.GameProgressBar_thumbStartX, 0f);
            thumbEndX = a.getFloat(R.styleable.GameProgressBar_thumbEndX, 1f);

            progress = a.getFloat(R.styleable.GameProgressBar_initProgress, 0f);
        } finally {
            // Recycled in finally so the TypedArray goes back to the pool even if a cast above
            // throws.
            a.recycle();
        }

        trackBound = new RectF();
        progressBound = new RectF();
        progressImageWindow = new Rect();
        thumbBound = new RectF();
    }

    private float getTrackRatio() {
        return ((float) trackImg.getWidth()) / trackImg.getHeight();
    }

    // thumbImg.width / thumbImg.height
    private float getThumbRatio() {
        return ((float) thumbImg.getWidth()) / thumbImg.getHeight();
    }

    // normalized width of thumb relative to the progress bar
    private float getThumbWidth() {
        float trackRatio = getTrackRatio();
        float thumbRatio = getThumbRatio();

        // Thumb pixel width is thumbHeight × trackHeightPx × thumbRatio; dividing by trackWidthPx
        // (trackHeightPx × trackRatio) gives track widths. Example: track 200×20 (ratio 10), thumb
        // 40×40, thumbHeight 2 gives 2 × 1 / 10 = 0.2.
        return thumbHeight * thumbRatio / trackRatio;
    }

    // view.width / view.height
    private float getDimRatio() {
        // Content width over content height in pixels. With the 200×20 track and 40×40 thumb,
        // height spans -0.5..1.5 = 2 track heights and width 1.2 track widths, so 10 × 1.2 / 2 = 6
        // (240 px by 40 px).
        float trackRatio = getTrackRatio();

        // normalized view's height
        float normalizedHeight = Math.max(thumbCenterY + thumbHeight / 2f, 1f) -
                Math.min(thumbCenterY - thumbHeight / 2f, 0f);

        // normalized view's width
        float normalizedWidth = 1f / getTrackWidth();

        return trackRatio * normalizedWidth / normalizedHeight;
    }

    // trackImg.width / view.width
    private float getTrackWidth() {
        // Content width is the union of the track (0..1) and the thumb's extent at both ends; with
        // thumb width 0.2 and ends 0 and 1 that is -0.1..1.1 = 1.2, so the track takes 1/1.2 ≈
        // 0.833 of the width.
        float thumbWidth = getThumbWidth();

        // normalized view's width
        return 1f / (
                Math.max(thumbEndX + thumbWidth / 2f, 1f)
                        - Math.min(thumbStartX - thumbWidth / 2f, 0f)
        );
    }

    private float getTrackHeight() {
        // Track height as a fraction of content height; in the example 0.833 × 6 / 10 = 0.5 (20 px
        // of 40).
        return getTrackWidth() * getDimRatio() / getTrackRatio();
    }

    // trackImg.left / view.width
    private float getTrackLeft() {
        // Only a thumb sticking out on the left shifts the track right; in the example left =
        // -0.1, giving 0.1 × 0.833 ≈ 0.083 of the width (20 px of 240).
        float left = thumbStartX - (getThumbWidth() / 2f);
        if (left >= 0f) {
            return 0f;
        } else {
            return -left * getTrackWidth();
        }
    }

    private float getTrackTop() {
        // Same idea vertically: a thumb rising above the track pushes the track down, e.g. top
        // -0.5 × 0.5 = 0.25 of the height (10 px of 40).
        float top = thumbCenterY - thumbHeight / 2f;
        if (top >= 0f) {
            return 0;
        } else {
            return -top * getTrackHeight();
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        float height = viewHeight;
        float width = viewWidth;
        float horizontalOffset = 0;
        float verticalOffset = 0;

        // calculate correct width and height to draw on the view
        if (getDimRatio() > width / height) {
            // view is taller than the content needs, fit to width
            height = width / getDimRatio();
            // Letterboxing: the fitted content box is centred, and the offsets are added to every
            // position below.
            verticalOffset = (viewHeight - height) / 2;
        } else {
            width = height * getDimRatio();
            horizontalOffset = (viewWidth - width) / 2;
        }

        float trackWidth = getTrackWidth() * width;
        // Derived from the width so the track bitmap keeps its own aspect ratio inside the fitted
        // box.
        float trackHeight = trackWidth / getTrackRatio();

        float trackLeft = horizontalOffset + getTrackLeft() * width;
        float trackTop = verticalOffset + getTrackTop() * height;

        trackBound.set(trackLeft, trackTop, trackLeft + trackWidth, trackTop + trackHeight);
        canvas.drawBitmap(trackImg, null, trackBound, null);

        progressBound.set(trackLeft, trackTop, trackLeft + trackWidth * this.progress, trackTop + trackHeight);
        // Crops the fill bitmap to the same fraction instead of squeezing the whole image into the
        // shorter bound; at 0.5 a 200 px wide image shows its left 100 px.
        progressImageWindow.set(0, 0, (int) (progressImg.getWidth() * this.progress), progressImg.getHeight());
        canvas.drawBitmap(progressImg, progressImageWindow, progressBound, null);

        float thumbHeight = this.thumbHeight * trackHeight;
        float thumbWidth = thumbHeight * getThumbRatio();

        // Linear interpolation between the start and end centres, scaled by track width from the
        // track's left edge.
        float thumbCenterX = trackLeft + trackWidth * ((1 - progress) * thumbStartX + progress * thumbEndX);
        float thumbLeft = thumbCenterX - thumbWidth / 2;
        // Local thumbHeight is in pixels while this.thumbHeight stays in track heights, so the top
        // uses the field.
        float thumbTop = trackTop + trackHeight * (thumbCenterY - this.thumbHeight / 2);

        thumbBound.set(
                thumbLeft,
                thumbTop,
                thumbLeft + thumbWidth,
                thumbTop + thumbHeight);
        canvas.drawBitmap(
                thumbImg,
                null,
                thumbBound,
                null
        );
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int height = heightSize;
        int width = widthSize;
        int tmpWidth;

        if (heightMode == MeasureSpec.EXACTLY) {
            if (widthMode != MeasureSpec.EXACTLY) {
                // Height is fixed, so width follows the content ratio and is capped only under
                // AT_MOST; when both modes are EXACTLY both sizes are kept as given.
                tmpWidth = Math.round(height * getDimRatio());
                if (widthMode == MeasureSpec.AT_MOST) {
                    width = Math.min(tmpWidth, widthSize);
                } else {
                    width = tmpWidth;
                }
            }
        } else {
            if (widthMode == MeasureSpec.EXACTLY) {
                // Width is fixed, so height follows from the ratio, e.g. 240 px wide with ratio 6
                // gives 40 px.
                height = Math.round(width / getDimRatio());
                if (heightMode == MeasureSpec.AT_MOST) {
                    height = Math.min(height, heightSize);
                }
            } else {
                // Neither side is fixed: a 30 px height (or less under AT_MOST) is used and the
                // width derived from it, e.g. ratio 6 gives 180 px.
                height = heightMode == MeasureSpec.AT_MOST ? Math.min(30, heightSize) : 30;
                tmpWidth = Math.round(height * getDimRatio());

                if (widthMode == MeasureSpec.AT_MOST) {
                    width = Math.min(tmpWidth, widthSize);
                } else {
                    width = tmpWidth;
                }
            }
        }

        setMeasuredDimension(width, height);
    }
}

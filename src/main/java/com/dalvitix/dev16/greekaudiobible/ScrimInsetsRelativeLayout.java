/*
 * A RelativeLayout that paints a scrim drawable over the edge strips covered by system windows,
 * after its children are drawn. The drawable is read from the ScrimInsetsFrameLayout styleable;
 * fitSystemWindows stores the insets and enables drawing when a scrim exists, and draw fills the
 * four inset strips. The drawable's callback points at this view only while attached.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    /**
     * No methods are declared; setOnInsetsCallback just keeps the instance.
     */
    public static interface InsetsCallback {
    }

    private Drawable scrim;
    private Rect scrimBounds, insets;
    private InsetsCallback insetscallback;

    public ScrimInsetsRelativeLayout(final Context context, final AttributeSet attributeset) {
        super(context, attributeset);
        scrimBounds = new Rect();
        initFromAttributes(context, attributeset, 0);
    }

    public ScrimInsetsRelativeLayout(final Context context, final AttributeSet attributeset, int defStyle) {
        super(context, attributeset, defStyle);
        scrimBounds = new Rect();
        initFromAttributes(context, attributeset, defStyle);
    }

    private void initFromAttributes(Context context, AttributeSet attributeset, int defStyle) {
        // Attribute index 0 of the ScrimInsetsFrameLayout styleable holds the scrim drawable.
        TypedArray typedarray = context.obtainStyledAttributes(attributeset, StyleResources.StyleableIds.ScrimInsetsFrameLayout, defStyle, 0);
        if (typedarray == null) {
            return;
        } else {
            scrim = typedarray.getDrawable(0);
            typedarray.recycle();
            // Stays off until fitSystemWindows provides insets.
            setWillNotDraw(true);
            return;
        }
    }

    protected boolean fitSystemWindows(final Rect rect) {
        insets = new Rect(rect);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets as consumed.
        return true;
    }

    public void draw(final Canvas canvas) {
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if (insets != null && scrim != null) {
            int saveCount = canvas.save();
            // Translating by the scroll offset pins the strips to the visible area.
            canvas.translate(getScrollX(), getScrollY());
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // With a height of 1920 and a bottom inset of 144 the bottom strip covers y 1776 to
            // 1920; the side strips then fill only the band between the top and bottom strips.
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Lets the drawable request redraws while attached; it is reset to null on detach.
            scrim.setCallback(this);
        }
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback callback) {
        insetscallback = callback;
    }

}

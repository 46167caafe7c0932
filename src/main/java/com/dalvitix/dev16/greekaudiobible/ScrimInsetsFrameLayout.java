/*
 * Draws a scrim drawable over the strips of the view that lie under system windows such as the
 * status and navigation bars. The drawable comes from the first styled attribute; fitSystemWindows
 * records the insets and turns on drawing, and draw then paints the scrim on top of the children
 * along each inset edge. The drawable's callback is tied to this view only while it is attached to
 * a window.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrim;
    private Rect scrimBounds, insets;
    private InsetsCallback callback;

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attributeset) {
        super(context, attributeset);
        scrimBounds = new Rect();
        initFromAttributes(context, attributeset, 0);
    }

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attributeset, int defStyle) {
        super(context, attributeset, defStyle);
        scrimBounds = new Rect();
        initFromAttributes(context, attributeset, defStyle);
    }

    private void initFromAttributes(Context context, AttributeSet attributeset, int defStyle) {
        // Index 0 of the returned array is the scrim drawable; the array is recycled right after
        // reading it, as TypedArray requires.
        TypedArray typedArray = context.obtainStyledAttributes(attributeset, StyleResources.StyleableIds.ScrimInsetsFrameLayout, defStyle, 0);
        if (typedArray == null) { return; }
        scrim = typedArray.getDrawable(0);
        typedArray.recycle();
        // Drawing stays off until insets arrive, since there is nothing to paint before then.
        setWillNotDraw(true);
    }

    protected boolean fitSystemWindows(final Rect rect) {
        insets = new Rect(rect);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets as consumed, so they are not handled further by the
        // default logic.
        return true;
    }

    public void draw(final Canvas canvas) {
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if (insets != null && scrim != null) {
            final int saveCount = canvas.save();
            // Shifting by the scroll offset keeps the strips fixed to the visible area when the
            // content is scrolled.
            canvas.translate(getScrollX(), getScrollY());
            // Draw top scrim
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Draw bottom scrim
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Draw left scrim
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Draw right scrim
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Lets the drawable request redraws of this view; it is cleared on detach so the
            // drawable holds no reference to a detached view.
            scrim.setCallback(this);
        }
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetscallback) {
        callback = insetscallback;
    }

    /**
     * Has no methods; an instance given to setOnInsetsCallback is only stored.
     */
    public static interface InsetsCallback {
    }
}

/*
 * A LinearLayout that paints a scrim drawable over the strips covered by system windows, after its
 * children draw. It reads the drawable from the same styleable as ScrimInsetsFrameLayout, keeps
 * drawing off until fitSystemWindows supplies insets, and then paints the top, bottom, left and
 * right inset strips. The drawable's callback is tied to this view only while attached.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    /**
     * Has no methods; setOnInsetsCallback only stores the instance it is given.
     */
    public static interface InsetsCallback {
    }

    private Drawable scrim;
    private Rect scrimBounds, insets;
    private InsetsCallback callback;

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attributeset) {
        super(context, attributeset);
        scrimBounds = new Rect();
        initFromAttributes(context, attributeset, 0);
    }

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attributeset, int defStyle) {
        super(context, attributeset, defStyle);
        scrimBounds = new Rect();
        initFromAttributes(context, attributeset, defStyle);
    }

    private void initFromAttributes(Context context, AttributeSet attributeset, int defStyle) {
        // Uses the ScrimInsetsFrameLayout attribute set, so both layouts take the scrim from the
        // same XML attribute at index 0.
        TypedArray typedarray = context.obtainStyledAttributes(attributeset, StyleResources.StyleableIds.ScrimInsetsFrameLayout, defStyle, 0);
        if (typedarray == null) {
            return;
        } else {
            scrim = typedarray.getDrawable(0);
            typedarray.recycle();
            // Drawing stays off until insets are known.
            setWillNotDraw(true);
            return;
        }
    }

    protected boolean fitSystemWindows(final Rect rect) {
        insets = new Rect(rect);
        // Drawing is enabled only if a scrim was found; a layout without one keeps skipping draw.
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets as consumed.
        return true;
    }

    public void draw(final Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int saveCount = canvas.save();
            // Keeps the strips fixed to the visible area while the view scrolls.
            canvas.translate(getScrollX(), getScrollY());
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Side strips span only between the top and bottom insets; with a height of 1920, a
            // top inset of 75 and a bottom inset of 144, they run from y 75 to 1776.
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
            // The callback lets drawable changes redraw this view; it is cleared on detach.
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

}

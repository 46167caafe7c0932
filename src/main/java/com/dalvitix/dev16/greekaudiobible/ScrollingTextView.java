/*
 * A TextView that always reports itself focused, so a marquee keeps scrolling even when another
 * view or window holds focus. Both focus callbacks pass only gains of focus to TextView, so losing
 * focus never stops the marquee.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context, AttributeSet attributeset, int defStyle) {
        super(context, attributeset, defStyle);
    }

    public ScrollingTextView(Context context, AttributeSet attributeset) {
        super(context, attributeset);
    }

    public ScrollingTextView(Context context) {
        super(context);
    }

    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // A loss of focus is dropped here, so TextView never sees it.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Window focus loss is swallowed as well, so the scroll survives dialogs and other
        // windows.
        if (hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }

    // Always reports focus so the text keeps scrolling.
    public boolean isFocused() {
        return true;
    }
}

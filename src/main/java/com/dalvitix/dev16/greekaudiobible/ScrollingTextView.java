package com.dalvitix.dev16.greekaudiobible;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Acts as permanently focused, so marquee text keeps scrolling.
 */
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

    protected void onFocusChanged(boolean flag, int direction, Rect rect) {
        // Focus loss is ignored, so the view never runs its unfocused handling.
        if (flag) {
            super.onFocusChanged(flag, direction, rect);
        }
    }

    public void onWindowFocusChanged(boolean flag) {
        // Window focus loss is ignored for the same reason.
        if (flag) {
            super.onWindowFocusChanged(flag);
        }
    }

    // Always reports focus so the text keeps scrolling.
    public boolean isFocused() {
        return true;
    }
}

/*
 * Checks two custom widgets under Robolectric with native graphics, so drawing writes real bitmap
 * pixels. AspectRatioImageView is measured around a 600x400 drawable with different adjust flags,
 * measure specs and an ancestor width cap. Each ScrimInsets layout receives window insets, must
 * consume them, and is then drawn so that pixels on both sides of every inset edge can be sampled.
 */
package com.dalvitix.dev16.greekaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    /**
     * The activity is built but never set up; it only serves as the Context for views that no
     * window holds.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /** Measures an AspectRatioImageView holding a 600x400 drawable; returns "WxH". */
    private String measure(AttributeSet attrs, int width, int widthMode, int height, int heightMode) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(600);
        drawable.setIntrinsicHeight(400);
        view.setImageDrawable(drawable);
        FrameLayout parent = new FrameLayout(activity);
        // The id and the 400 width let parentId "@android:id/content" find this parent in the
        // capped case.
        parent.setId(android.R.id.content);
        parent.addView(view);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // Only the view is measured, with the given specs; the parent is never measured or laid
        // out.
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static AttributeSet adjust(String flags) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, flags).build();
    }

    @Test
    public void aspectRatioImageViewInAWindowWithoutTheNamedAncestorKeepsItsBox() {
        // A set-up activity puts the view in a real window whose ancestors lack the android list
        // id. widthRatio therefore caps nothing, and 600x400 fits into 300x300 as 300x200.
        Activity shown = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = new AspectRatioImageView(shown, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "adjustWidth|adjustHeight").addAttribute(R.attr.parentId, "@android:id/list")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(600);
        drawable.setIntrinsicHeight(400);
        view.setImageDrawable(drawable);
        shown.setContentView(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        assertEquals("300x200", view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewFollowsDrawableRatioByFlags() {
        // height from width, width from height, both fitted in the box, none
        assertEquals("300x200", measure(adjust("adjustWidth"), 300, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST));
        // An exact height of 200 gives a width of 200 × 600 / 400 = 300, inside the 1000 limit.
        assertEquals("300x200", measure(adjust("adjustHeight"), 1000, MeasureSpec.AT_MOST, 200, MeasureSpec.EXACTLY));
        // In a 300x300 box the width binds: 300 wide means 300 × 400 / 600 = 200 high.
        assertEquals("300x200", measure(adjust("adjustWidth|adjustHeight"), 300, MeasureSpec.EXACTLY, 300, MeasureSpec.EXACTLY));
        // With no flag, the exact specs stand unchanged.
        assertEquals("300x300", measure(adjust("none"), 300, MeasureSpec.EXACTLY, 300, MeasureSpec.EXACTLY));
        // an unbounded height, as in a scrolling column, fits the width alone
        assertEquals("300x200", measure(adjust("adjustWidth|adjustHeight"), 300, MeasureSpec.EXACTLY, 0, MeasureSpec.UNSPECIFIED));
        // half the named ancestor's 400 width caps the content box at 200
        AttributeSet capped = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "adjustWidth|adjustHeight")
                .addAttribute(R.attr.parentId, "@android:id/content").addAttribute(R.attr.widthRatio, "0.5").build();
        // A width of 200 gives 200 × 400 / 600 = 133.3 high, kept as 133.
        assertEquals("200x133", measure(capped, 300, MeasureSpec.EXACTLY, 300, MeasureSpec.EXACTLY));
    }

    @Test
    public void scrimInsetsLayoutsPaintScrimOverGivenInsets() {
        // Opaque red, equal to Color.RED, which the pixel checks compare against.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
        ViewGroup[] layouts = {new ScrimInsetsFrameLayout(activity, attrs), new ScrimInsetsLinearLayout(activity, attrs),
                new ScrimInsetsRelativeLayout(activity, attrs)};
        for (ViewGroup layout : layouts) {
            View child = new View(activity);
            child.setBackgroundColor(Color.GREEN);
            // The green child fills the layout, so green shows wherever no scrim is painted.
            layout.addView(child, new ViewGroup.LayoutParams(100, 100));
            // The insets are left 10, top 20, right 5 and bottom 30 on a 100x100 layout.
            WindowInsets left = layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(10, 20, 5, 30)).build());
            // The layout must consume all system insets and leave none for siblings.
            assertTrue(left.getSystemWindowInsets().equals(Insets.NONE));
            layout.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
            layout.layout(0, 0, 100, 100);
            Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));

            String name = layout.getClass().getSimpleName();
            // Red covers rows 0–19 and 70–99 and columns 0–9 and 95–99. Each red check samples
            // just inside a strip and each green check just outside one, such as row 19 against
            // row 20.
            assertEquals(name, Color.RED, bitmap.getPixel(50, 19));
            assertEquals(name, Color.RED, bitmap.getPixel(50, 70));
            assertEquals(name, Color.RED, bitmap.getPixel(9, 50));
            assertEquals(name, Color.RED, bitmap.getPixel(95, 50));
            assertEquals(name, Color.GREEN, bitmap.getPixel(50, 20));
            assertEquals(name, Color.GREEN, bitmap.getPixel(10, 69));
            assertEquals(name, Color.GREEN, bitmap.getPixel(94, 50));
        }
    }
}

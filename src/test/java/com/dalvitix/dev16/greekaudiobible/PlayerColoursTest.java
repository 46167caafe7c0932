/*
 * Checks the colours the player controls get by resolving the app theme's toolbar overlay through
 * ThemeUtils, then checks that BlinkTimer calls its runnable only between start and stop.
 */
package com.dalvitix.dev16.greekaudiobible;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The colours and the time blink of the player controls. */
@RunWith(RobolectricTestRunner.class)
public class PlayerColoursTest {

    @Test
    public void controlsTakeTheToolbarThemesColours() {
        // Wrapping the application in AppTheme makes theme attributes such as toolbar_theme and
        // colorPrimary resolve against that theme.
        Context app = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        int toolbarTheme = ThemeUtils.getAttributeResourceId(app, R.attr.toolbar_theme);
        Context toolbar = ThemeUtils.getThemedContext(app, toolbarTheme);
        int primary = ThemeUtils.getTextColor(toolbar);
        // The expected secondary colour averages white with colorPrimary in each channel: red (255
        // + 0x3F) / 2 = 159 = 0x9F, green (255 + 0x51) / 2 = 168 = 0xA8, blue (255 + 0xB5) / 2 =
        // 218 = 0xDA.
        int secondary = ThemeUtils.getSecondaryColor(toolbar, primary);

        assertEquals(R.style.ThemeOverlay_AppCompat_Dark_ActionBar, toolbarTheme);
        assertEquals(Color.WHITE, primary);
        assertEquals(0xFF3F51B5, ThemeUtils.resolveColor(app, R.attr.colorPrimary));
        // halfway from white to the toolbar's indigo
        assertEquals(Color.rgb(0x9F, 0xA8, 0xDA), secondary);
    }

    @Test
    public void blinkRunsWhileStartedOnly() {
        final AtomicInteger blinks = new AtomicInteger();
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                blinks.incrementAndGet();
            }
        });

        timer.start();
        // The second start must leave a single schedule running, or the count below would double.
        timer.start();
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        assertEquals(3, blinks.get());

        timer.stop();
        // After stop, 2000 ms more of looper time adds no blinks.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(3, blinks.get());
    }
}

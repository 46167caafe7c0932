/*
 * Runs both as a JUnit test and, through main, as a command. main runs the test with JUnitCore,
 * prints each failure's trace and exits 0 on success or 1 otherwise. The test starts the loopback
 * track server and station, then resolves and opens the launcher screen and waits for its
 * playlist. It prints the screen's title and the text of each row, then renders the window at
 * 480×800 into target/start.png. The servers stop in finally, whether the test passes or fails.
 * NATIVE graphics mode is set so drawing produces real pixels.
 */
package com.dalvitix.dev16.greekaudiobible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the loopback servers for the remote tracks and the station,
 * resolves the launcher activity from the manifest, runs it under Robolectric, prints what the
 * screen shows and writes a PNG of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(Start.class);
    for (Failure failure : result.getFailures()) {
      System.out.println(failure.getTrace());
    }
    // The exit code lets a script tell success (0) from failure (1).
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() throws Exception {
    TrackServer.start();
    ShoutcastStation.start();
    try {
      Context context = RuntimeEnvironment.getApplication();
      Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
          .setPackage(context.getPackageName());
      ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
      @SuppressWarnings("unchecked")
      Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
      // Made before the activity, so the binds the screen makes while it is created already
      // resolve to running services.
      ServiceHost services = new ServiceHost();
      Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
      View root = activity.getWindow().getDecorView();
      // Null when the screen has no RecyclerView; the wait then ends at once.
      RecyclerView list = find(root, RecyclerView.class);
      // the screen's playlist comes from its playlist manager, a service
      services.until(() -> list == null || list.getChildCount() > 0);

      System.out.println("Screen: " + screen.getSimpleName() + " - " + activity.getTitle());
      if (list != null) {
        for (int i = 0; i < list.getChildCount(); i++) {
          System.out.println("  track " + (i + 1) + ": " + texts(list.getChildAt(i)));
        }
      }
      // Measures at exactly 480×800 and lays out at that size before drawing, so the views have
      // their sizes when drawn.
      root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
      root.layout(0, 0, 480, 800);
      Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      // Relative to the working directory; the target directory must exist, or the stream fails to
      // open.
      File png = new File("target/start.png");
      try (FileOutputStream out = new FileOutputStream(png)) {
        // PNG is lossless, so the quality value has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("Picture of the screen: " + png.getAbsolutePath());
    } finally {
      ShoutcastStation.stop();
      TrackServer.stop();
    }
  }

  /**
   * Depth-first, parent before children; gives the first view of the type, or null if there is
   * none.
   */
  private static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) return type.cast(view);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        T found = find(group.getChildAt(i), type);
        if (found != null) return found;
      }
    }
    return null;
  }

  /**
   * Joins the texts of all TextViews below the view, each followed by a space, with empty ones
   * left out: a row holding "John 1" and "" gives "John 1 ".
   */
  private static String texts(View view) {
    if (view instanceof TextView) {
      CharSequence text = ((TextView) view).getText();
      return text == null || text.length() == 0 ? "" : text + " ";
    }
    StringBuilder all = new StringBuilder();
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        all.append(texts(group.getChildAt(i)));
      }
    }
    return all.toString();
  }
}

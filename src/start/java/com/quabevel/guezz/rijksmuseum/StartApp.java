/*
 * Runs the app once under Robolectric with native graphics and reports its first real screen.
 * start() builds the launcher activity from the package's launch intent, waits until it starts
 * another activity, then builds and shows that one. print() then writes the screen's visible text,
 * and the decor view is laid out at a fixed 1080 by 2400 pixels and drawn into a PNG.
 */
package com.quabevel.guezz.rijksmuseum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, against the stand-in server: launches the manifest's
 * launcher activity, waits for the start screen, prints what it holds and saves a picture of it in
 * target/start-screen.png. Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void start() throws Exception {
    TestSupport.useStandInServer();
    GuezzApplication app = GuezzApplication.get();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Activity launcher = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    Intent[] next = new Intent[1];
    // The one-slot array lets the lambda store the intent it found, since a lambda can only assign
    // to an element of an effectively final variable.
    TestSupport.waitUntil(() -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null);
    Activity start = Robolectric.buildActivity(
        Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().visible().get();
    TestSupport.waitUntil(() -> true);
    System.out.println("Screen: " + start.getClass().getSimpleName() + " \"" + start.getTitle() + "\"");
    print(start.getWindow().getDecorView(), "");
    View root = start.getWindow().getDecorView();
    // The decor view must be measured with EXACTLY specs and laid out before draw, or it has no
    // size. The bitmap uses the same 1080 by 2400, so the picture covers the whole view.
    root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 1080, 2400);
    Bitmap bitmap = Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File file = new File("target/start-screen.png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so the quality of 100 has no effect; try-with-resources closes the stream
      // even if compress throws.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Saved " + file.getAbsolutePath());
  }

  private static void print(View view, String indent) {
    // A view that is not visible is skipped together with its whole subtree.
    if (view.getVisibility() != View.VISIBLE)
      return;
    if (view instanceof TextView) {
      TextView tv = (TextView) view;
      // Empty text falls back to the hint in parentheses, or to an empty string when there is no
      // hint. For example, an empty field with hint Title prints "(Title)".
      String text = tv.getText().length() > 0 ? tv.getText().toString() : tv.getHint() != null ? "(" + tv.getHint() + ")" : "";
      System.out.println(indent + view.getClass().getSimpleName() + ": " + text);
    }
    // Each level of children is indented two spaces more than its parent.
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        print(((ViewGroup) view).getChildAt(i), indent + "  ");
  }

}

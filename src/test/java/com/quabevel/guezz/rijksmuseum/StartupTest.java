package com.quabevel.guezz.rijksmuseum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quabevel.guezz.rijksmuseum.activity.search.userinput.UserInputView;
import com.quabevel.guezz.rijksmuseum.activity.splash.SplashScreen;
import com.quabevel.guezz.rijksmuseum.activity.start.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

  @Test
  public void withoutNetworkTheSplashScreenSaysSoAndFinishes() {
    ConnectivityManager cm = (ConnectivityManager) GuezzApplication.get().getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(cm).setActiveNetworkInfo(null);
    SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(splash.getString(R.string.error_message_internet_not_available), shadowOf(dialog).getMessage());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(splash.isFinishing());
  }

  @Test
  public void theModelIsLoadedAndTheStartScreenShowsItsForm() throws Exception {
    StartActivity start = TestSupport.launch();
    assertTrue(GuezzApplication.get().isInitialized());
    assertEquals("Search the Rijksmuseum", start.getTitle().toString());
    LinearLayout search = (LinearLayout) start.findViewById(R.id.search_layout);
    int inputs = 0;
    StringBuilder labels = new StringBuilder();
    for (int i = 0; i < search.getChildCount(); i++) {
      if (!(search.getChildAt(i) instanceof LinearLayout))
        continue;
      LinearLayout group = (LinearLayout) search.getChildAt(i);
      labels.append(((TextView) group.getChildAt(0)).getText()).append(' ');
      for (int j = 1; j < group.getChildCount(); j++)
        if (group.getChildAt(j) instanceof UserInputView)
          inputs++;
    }
    assertEquals("WHAT WHICH WHEN WHERE ", labels.toString());
    assertEquals(12, inputs);
    LinearLayout direct = (LinearLayout) start.findViewById(R.id.directsearch_layout);
    assertEquals(2, direct.getChildCount());
    assertEquals("Paintings on view", ((Button) direct.getChildAt(1)).getText().toString());
    assertNotNull(start.findViewById(R.id.resetButton));
    assertNotNull(start.findViewById(R.id.searchButton));
  }

}

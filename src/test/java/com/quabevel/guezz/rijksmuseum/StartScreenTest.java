/*
 * Robolectric tests for the start screen, which show each kind of search input writing its value
 * into the application model's criteria and back again. Each input view is tagged with its
 * criterion object, so input(name) finds the view for criterion(name). The tests also cover
 * suggestions and voice input, date and time pickers, the location lookup dialog, barcode
 * scanning, reset, the search URL built from the criteria, the direct-search buttons, the about
 * page, back handling and location polling. Values that load in the background, such as spinner
 * adapters, suggestions and geocoding, are awaited with TestSupport.waitUntil. Spinner selections
 * are settled by idling the main looper before they are read.
 */
package com.quabevel.guezz.rijksmuseum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.quabevel.guezz.rijksmuseum.activity.detail.TabDetailFragmentActivity;
import com.quabevel.guezz.rijksmuseum.activity.results.TabResultsFragmentActivity;
import com.quabevel.guezz.rijksmuseum.activity.search.userinput.OptionInfo;
import com.quabevel.guezz.rijksmuseum.activity.search.userinput.UserInputView;
import com.quabevel.guezz.rijksmuseum.activity.start.StartActivity;
import com.quabevel.guezz.rijksmuseum.dialog.AboutDialog;
import com.quabevel.guezz.rijksmuseum.dialog.DidYouMeanDialog;
import com.quabevel.guezz.rijksmuseum.model.RangeUserInputCriterion;
import com.quabevel.guezz.rijksmuseum.model.UserInputCriterion;
import com.quabevel.guezz.rijksmuseum.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

  private StartActivity start;

  /**
   * Fetches the criterion from the model on every call, so it reflects the latest value.
   */
  private static UserInputCriterion criterion(String name) {
    return (UserInputCriterion) GuezzApplication.get().getModel().getCriteria().getUserInputCriterion(name);
  }

  private UserInputView input(String name) {
    // Searches the whole window for the view whose tag is the criterion object itself.
    return (UserInputView) start.getWindow().getDecorView().findViewWithTag(criterion(name));
  }

  private static void idle() {
    // Runs pending main-looper tasks, such as spinner selection callbacks and dialog button
    // handlers.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void handle(String action) {
    // Registers a made-up activity for the action, both with and without the DEFAULT category, so
    // a package manager lookup for either form of the intent finds a handler.
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "com.google.zxing.client.android";
    info.activityInfo.name = "com.google.zxing.client.android.Activity";
    shadowOf(GuezzApplication.get().getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
    shadowOf(GuezzApplication.get().getPackageManager()).addResolveInfoForIntent(
        new Intent(action).addCategory(Intent.CATEGORY_DEFAULT), info);
  }

  private static Intent voiceResult(String... matches) {
    // Builds a result intent with the matches as an ArrayList under EXTRA_RESULTS.
    return new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(matches)));
  }

  @Test
  public void textInputStoresSuggestsAndTakesVoice() throws Exception {
    handle(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    start = TestSupport.launch();
    MultiAutoCompleteTextView edit = TestSupport.find(input("text"), MultiAutoCompleteTextView.class);
    // Typing writes the criterion at once.
    edit.setText("ni");
    assertEquals("ni", criterion("text").getValue());
    // Suggestions arrive in the background; the first one for "ni" is "night".
    TestSupport.waitUntil(() -> edit.getAdapter().getCount() > 0);
    assertEquals("night", edit.getAdapter().getItem(0));
    TestSupport.find(input("text"), android.widget.ImageButton.class).performClick();
    assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(start).getNextStartedActivity().getAction());
    // Request code 1000 carries voice results; a single match goes straight into the text field.
    start.onActivityResult(1000, Activity.RESULT_OK, voiceResult("milkmaid"));
    assertEquals("milkmaid", edit.getText().toString());
    TestSupport.find(input("text"), android.widget.ImageButton.class).performClick();
    // Two matches open a did-you-mean list instead of filling the field.
    start.onActivityResult(1000, Activity.RESULT_OK, voiceResult("night watch", "knight"));
    DidYouMeanDialog dialog = (DidYouMeanDialog) ShadowDialog.getLatestDialog();
    // Picking item 1 stores "knight" and closes the dialog.
    shadowOf((ListView) dialog.findViewById(R.id.listView)).performItemClick(1);
    assertEquals("knight", criterion("text").getValue());
    assertFalse(dialog.isShowing());
  }

  @Test
  public void numberBooleanSelectAndRangeStoreTheChoiceAndRefreshShowsIt() throws Exception {
    start = TestSupport.launch();
    TestSupport.find(input("year"), EditText.class).setText("1642");
    assertEquals("1642", criterion("year").getValue());
    CheckBox onView = TestSupport.find(input("onview"), CheckBox.class);
    onView.performClick();
    assertEquals("true", criterion("onview").getValue());
    onView.performClick();
    // Unchecking stores null, not "false".
    assertNull(criterion("onview").getValue());
    Spinner type = TestSupport.find(input("type"), Spinner.class);
    TestSupport.waitUntil(() -> type.getAdapter() != null);
    assertEquals("All types", type.getItemAtPosition(0).toString());
    // Position 0 is the "All types" entry, which sets no filter value.
    assertTrue(((OptionInfo) type.getItemAtPosition(0)).isAllOption);
    type.setSelection(1);
    // The selection callback is posted, so the looper must run before the value is read.
    idle();
    assertEquals("schilderij", criterion("type").getValue());
    Spinner department = TestSupport.find(input("department"), Spinner.class);
    TestSupport.waitUntil(() -> department.getAdapter() != null && department.getCount() == 4);
    assertEquals("Prints and drawings", department.getItemAtPosition(2).toString());
    department.setSelection(2);
    idle();
    // The stored value can differ from the label: "Prints and drawings" stores "Prints".
    assertEquals("Prints", criterion("department").getValue());
    TestSupport.find(input("height"), EditText.class).setText("100");
    // A single number in a range input becomes an open upper range, so 100 is stored as "[100 TO
    // *]".
    assertEquals("[100 TO *]", criterion("height").getValue());
    assertEquals("heightto", ((RangeUserInputCriterion) criterion("height")).getToCriterion().getName());
    // Empty text clears the range value to null.
    TestSupport.find(input("height"), EditText.class).setText("");
    assertNull(criterion("height").getValue());

    criterion("year").setValue("1900");
    criterion("height").setValue("[50 TO *]");
    criterion("onview").setValue("true");
    criterion("type").setValue("prent");
    // Runs in the opposite direction: the views are refreshed from the criteria, so "[50 TO *]"
    // shows as "50" in the height field.
    start.refreshUserInputViews();
    assertEquals("1900", TestSupport.find(input("year"), EditText.class).getText().toString());
    assertEquals("50", TestSupport.find(input("height"), EditText.class).getText().toString());
    assertTrue(onView.isChecked());
    // The spinner adapter may still be loading, so the selection is awaited.
    TestSupport.waitUntil(() -> "prent".equals(((OptionInfo) type.getSelectedItem()).value));
  }

  /**
   * Opens the picker dialog of a button with the start screen's onCreateDialog(id, bundle), as
   * showDialog(id, bundle) does on a device; Robolectric's showDialog calls only onCreateDialog(id).
   */
  private Dialog picker(View button) {
    // The click calls showDialog, which records the dialog id read below.
    button.performClick();
    Bundle bundle = new Bundle();
    // The cast means the button itself must be Serializable to travel in the bundle.
    bundle.putSerializable("picker", (java.io.Serializable) button);
    Dialog dialog = ReflectionHelpers.callInstanceMethod(start, "onCreateDialog",
        ReflectionHelpers.ClassParameter.from(int.class, shadowOf(start).getLastShownDialogId()),
        ReflectionHelpers.ClassParameter.from(Bundle.class, bundle));
    // Shown so that getButton returns the dialog's buttons, which an AlertDialog only creates on
    // show.
    dialog.show();
    return dialog;
  }

  @Test
  public void datePickersSetIsoValues() throws Exception {
    start = TestSupport.launch();
    // showDialog(2) passes no bundle.
    assertTrue(ReflectionHelpers.callInstanceMethod(start, "onCreateDialog", ReflectionHelpers.ClassParameter.from(int.class, 2),
        ReflectionHelpers.ClassParameter.from(Bundle.class, null)) instanceof ProgressDialog);
    DatePickerDialog date = (DatePickerDialog) picker(input("acquired").getChildAt(1));
    // DatePicker months are zero-based, so month 4 is stored as "2020-05-01".
    date.updateDate(2020, 4, 1);
    date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals("2020-05-01", criterion("acquired").getValue());
    TimePickerDialog time = (TimePickerDialog) picker(input("tourtime").getChildAt(1));
    time.updateTime(11, 0);
    time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals("11:00:00", criterion("tourtime").getValue());
    // A date-time input holds a group with the date button first and the time button second; both
    // parts join into one ISO value.
    ViewGroup dateTime = (ViewGroup) input("restored").getChildAt(1);
    date = (DatePickerDialog) picker(dateTime.getChildAt(0));
    // Month 11 is December, which together with 10:00 gives "2021-12-01T10:00:00".
    date.updateDate(2021, 11, 1);
    date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    time = (TimePickerDialog) picker(dateTime.getChildAt(1));
    time.updateTime(10, 0);
    time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals("2021-12-01T10:00:00", criterion("restored").getValue());
    // Setting another input leaves the earlier date untouched.
    assertEquals("2020-05-01", criterion("acquired").getValue());
    start.findViewById(R.id.searchButton).performClick();
    // The time becomes a quoted filter, URL-encoded: fq=tourtime:("11:00:00") turns into
    // fq=tourtime%3A(%2211%3A00%3A00%22).
    assertTrue(GuezzApplication.get().buildRequestUrl(GuezzApplication.get().getModel().getResult()
        .getListResultView().getUrl(), null, null).contains("fq=tourtime%3A(%2211%3A00%3A00%22)"));
  }

  /**
   * Clicking the location field opens the lookup dialog; the place is typed into it but not
   * confirmed.
   */
  private Dialog openLocationDialog(String place) {
    TestSupport.find(input("location"), EditText.class).performClick();
    Dialog dialog = ShadowDialog.getLatestDialog();
    ((EditText) dialog.findViewById(R.id.locationEditText)).setText(place);
    return dialog;
  }

  @Test
  public void locationInputGeocodesAPlace() throws Exception {
    start = TestSupport.launch();
    Dialog dialog = openLocationDialog("Delft");
    // No speech recognizer is installed.
    assertEquals(View.GONE, dialog.findViewById(R.id.voiceToTextButton).getVisibility());
    dialog.findViewById(R.id.okButton).performClick();
    TestSupport.waitUntil(() -> !dialog.isShowing());
    // The value is latitude and longitude with six decimals each, and the field shows the resolved
    // address.
    assertEquals("52.011600,4.357100", criterion("location").getValue());
    assertEquals("Delft, Netherlands", TestSupport.find(input("location"), EditText.class).getText().toString());
  }

  @Test
  public void locationInputOffersChoicesReportsUnknownPlacesAndClears() throws Exception {
    start = TestSupport.launch();
    // This name resolves to two candidates, and the list order is not fixed, so the wanted one is
    // found by its label.
    Dialog dialog = openLocationDialog("Hoorn");
    dialog.findViewById(R.id.okButton).performClick();
    TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DidYouMeanDialog);
    ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
    assertEquals(2, choices.getCount());
    int terschelling = choices.getItemAtPosition(0).toString().contains("Terschelling") ? 0 : 1;
    shadowOf(choices).performItemClick(terschelling);
    assertEquals("53.417300,5.369400", criterion("location").getValue());
    assertEquals("Hoorn, Terschelling, Netherlands", TestSupport.find(input("location"), EditText.class).getText().toString());

    // Both an unknown name and a country-level name give the not-found alert; cancel then closes
    // the lookup dialog.
    for (String unknown : new String[] { "Atlantis", "Netherlands" }) {
      Dialog location = openLocationDialog(unknown);
      location.findViewById(R.id.okButton).performClick();
      TestSupport.waitUntil(() -> TestSupport.latestAlert() != null);
      assertEquals(start.getString(R.string.start_location_not_found),
          shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
      location.findViewById(R.id.cancelButton).performClick();
    }
    Dialog blank = openLocationDialog(" ");
    // Blank text closes the dialog and keeps the previous location.
    blank.findViewById(R.id.okButton).performClick();
    assertFalse(blank.isShowing());
    assertEquals("53.417300,5.369400", criterion("location").getValue());
    Dialog here = openLocationDialog("");
    // The here button clears the value, the view's values and the text.
    here.findViewById(R.id.hereButton).performClick();
    assertNull(criterion("location").getValue());
    assertNull(input("location").getValues());
    assertEquals("", TestSupport.find(input("location"), EditText.class).getText().toString());
  }

  @Test
  public void scanInputStartsTheScannerAndTakesItsResult() throws Exception {
    handle("com.google.zxing.client.android.SCAN");
    start = TestSupport.launch();
    TestSupport.find(input("id"), Button.class).performClick();
    assertEquals("com.google.zxing.client.android.SCAN", shadowOf(start).getNextStartedActivity().getAction());
    // A scan result is stored as the id criterion and starts a results search at once.
    start.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "guezz/SK-C-5"));
    assertEquals("guezz/SK-C-5", criterion("id").getValue());
    assertEquals(TabResultsFragmentActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

    // A code the app does not recognise shows the unknown-barcode alert instead.
    start.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333931"));
    assertEquals(start.getString(R.string.search_unknown_barcode), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    // A cancelled scan with no data gives a toast instead of a dialog.
    start.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_CANCELED, null);
    assertEquals(start.getString(R.string.search_no_barcode), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void resetClearsTheFormAndSearchOpensTheResultsWithTheQuery() throws Exception {
    start = TestSupport.launch();
    TestSupport.find(input("text"), EditText.class).setText("night");
    TestSupport.find(input("year"), EditText.class).setText("1642");
    start.findViewById(R.id.resetButton).performClick();
    assertTrue(StringUtils.isBlank(criterion("text").getValue()));
    assertTrue(StringUtils.isBlank(criterion("year").getValue()));
    assertEquals("", TestSupport.find(input("text"), EditText.class).getText().toString());
    assertEquals("", TestSupport.find(input("year"), EditText.class).getText().toString());
    Spinner department = TestSupport.find(input("department"), Spinner.class);
    TestSupport.waitUntil(() -> department.getCount() == 4);
    department.setSelection(3);
    idle();
    assertEquals("Decorative arts", criterion("department").getValue());
    start.findViewById(R.id.resetButton).performClick();
    // Reset restores the spinner to its all option in the background, and the criterion to null.
    TestSupport.waitUntil(() -> ((OptionInfo) department.getSelectedItem()).isAllOption);
    assertNull(criterion("department").getValue());

    TestSupport.find(input("text"), EditText.class).setText("night watch");
    TestSupport.find(input("year"), EditText.class).setText("1642");
    criterion("id").setValue("guezz/SK-A-180");
    // An empty second maker value adds nothing; only "rembrandt" appears in q.
    criterion("maker").setValues(new String[] { "rembrandt", "" });
    start.findViewById(R.id.searchButton).performClick();
    // The id criterion is cleared by the search itself, so it does not reach the URL.
    assertNull(criterion("id").getValue());
    assertEquals(TabResultsFragmentActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    String url = GuezzApplication.get().buildRequestUrl(
        GuezzApplication.get().getModel().getResult().getListResultView().getUrl(), null, null);
    // The replace turns six-decimal coordinates into the short form, so the check holds with
    // either formatting. Text and maker go into q, while year, doctype, geofilt and the distance
    // d=500 become filter parameters.
    assertEquals("http://www.solr-prod.example/solr/collection/select/?q=text%3A(night%20watch)%20maker%3A(rembrandt)"
        + "&fq=year%3A(%221642%22)&fq=doctype%3A(%22artwork%22)&fq=%7B!geofilt%7D&sfield=location&pt=52.37022,4.89517&d=500", url.replace("52.370220,4.895170", "52.37022,4.89517"));
  }

  @Test
  public void directSearchButtonsOpenTheDetailOrTheResults() throws Exception {
    start = TestSupport.launch();
    ViewGroup direct = (ViewGroup) start.findViewById(R.id.directsearch_layout);
    // The first direct-search button opens a detail screen for one id, and the second opens
    // results for a type query.
    direct.getChildAt(0).performClick();
    Intent detail = shadowOf(start).getNextStartedActivity();
    assertEquals(TabDetailFragmentActivity.class.getName(), detail.getComponent().getClassName());
    assertTrue(detail.getStringExtra("detailurl").contains("q=id:%22guezz/SK-C-5%22"));
    direct.getChildAt(1).performClick();
    Intent results = shadowOf(start).getNextStartedActivity();
    assertEquals(TabResultsFragmentActivity.class.getName(), results.getComponent().getClassName());
    assertTrue(results.getStringExtra("resultsurl").contains("q=type:schilderij"));
  }

  @Test
  public void aboutShowsTheModelsAboutPage() throws Exception {
    start = TestSupport.launch();
    shadowOf(start).clickMenuItem(R.id.menu_common_about);
    AboutDialog about = (AboutDialog) ShadowDialog.getLatestDialog();
    assertEquals("About this app", ((TextView) about.findViewById(R.id.headerTitleTextView)).getText().toString());
    assertEquals("http://www.solr-prod.example/about/rijksmuseum.html",
        shadowOf((WebView) about.findViewById(R.id.webView)).getLastLoadedUrl());
  }

  @Test
  public void backOnceWarnsAndTwiceLeaves() throws Exception {
    start = TestSupport.launch();
    // The first back press only shows a toast, and a second one finishes the activity.
    start.onBackPressed();
    assertEquals(start.getString(R.string.start_exit_back_twice), ShadowToast.getTextOfLatestToast());
    assertFalse(start.isFinishing());
    start.onBackPressed();
    assertTrue(start.isFinishing());
  }


  @Test
  public void locationPollingAsksForDisabledProvidersAndKeepsFreshFixes() throws Exception {
    GuezzApplication app = GuezzApplication.get();
    LocationManager lm = app.getLocationManager();
    // With GPS disabled at launch, the start screen asks for a provider to be enabled; the loop
    // finds that alert by its message.
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    start = TestSupport.launch();
    AlertDialog ask = null;
    for (Dialog d : ShadowDialog.getShownDialogs())
      if (d instanceof AlertDialog && start.getString(R.string.start_enable_gps_network_provider)
          .equals(shadowOf((AlertDialog) d).getMessage().toString()))
        ask = (AlertDialog) d;
    ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    Location network = new Location(LocationManager.NETWORK_PROVIDER);
    network.setLatitude(52.1);
    network.setLongitude(4.3);
    // A current timestamp makes this network fix fresh enough to become the current location.
    network.setTime(System.currentTimeMillis());
    shadowOf(lm).simulateLocation(network);
    idle();
    assertEquals(52.1, app.getCurrentLocation().getLatitude(), 1e-9);

    Location stale = new Location(LocationManager.GPS_PROVIDER);
    // 3 * 60 * 1000 = 180000 ms, so this GPS fix is three minutes old.
    stale.setTime(System.currentTimeMillis() - 3 * 60 * 1000);
    app.setCurrentGPSLocation(stale);
    app.startLocationPolling();
    idle();
    shadowOf(lm).simulateLocation(network);
    idle();
    // After polling restarts and a fresh network fix arrives, the old GPS fix is dropped and the
    // network fix is kept.
    assertNull(app.getCurrentGPSLocation());
    assertEquals(network.getTime(), app.getCurrentNetworkLocation().getTime());
  }

}

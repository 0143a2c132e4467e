/*
 * Hosts the start search screen. onCreate builds the inputs through StartActivityUIBuilder and
 * sets up location polling when the model has a location criterion. Each onResume resets the
 * criteria that are not on the start screen, makes every input view reread its criterion and
 * re-enables the search buttons. Results from the barcode scanner, voice recognition and the
 * location settings screen come back through onActivityResult and are passed to receivers
 * registered on the application object. onDestroy stops all location polling. The date and time
 * dialogs are built from a picker button passed in the dialog bundle.
 */
package com.quabevel.guezz.rijksmuseum.activity.start;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quabevel.guezz.rijksmuseum.GuezzApplication;
import com.quabevel.guezz.rijksmuseum.R;
import com.quabevel.guezz.rijksmuseum.activity.base.BaseActivity;
import com.quabevel.guezz.rijksmuseum.activity.search.userinput.DatePickerButton;
import com.quabevel.guezz.rijksmuseum.activity.search.userinput.DateSetListener;
import com.quabevel.guezz.rijksmuseum.activity.search.userinput.ScanInputReceiver;
import com.quabevel.guezz.rijksmuseum.activity.search.userinput.TimePickerButton;
import com.quabevel.guezz.rijksmuseum.activity.search.userinput.TimeSetListener;
import com.quabevel.guezz.rijksmuseum.activity.search.userinput.UserInputViewIf;
import com.quabevel.guezz.rijksmuseum.activity.search.userinput.VoiceInputReceiver;
import com.quabevel.guezz.rijksmuseum.config.Definitions;
import com.quabevel.guezz.rijksmuseum.dialog.AboutDialog;
import com.quabevel.guezz.rijksmuseum.utils.GuezzUtils;
import com.quabevel.guezz.rijksmuseum.utils.ToastUtils;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Main activity showing the start search screen.
 * 
 */
public class StartActivity extends BaseActivity {
  
  /**
   * Set by the first back press and cleared only in onResume, so the second press exits whenever
   * it comes.
   */
  private boolean doubleBackToExitPressedOnce = false;
  /**
   * Once set, later calls to initLocationPollerService skip the provider check and only restart
   * polling.
   */
  private boolean locationPollingServiceInitialized = false;
  private StartActivityUIBuilder uiBuilder;
  private LinearLayout mainLayout;
  /**
   * Stays null on the restartapp path, which is why onDestroy checks it.
   */
  private GuezzApplication app;
  private AboutDialog aboutDialog;
  
  @Override
  public void onBackPressed() {
    if (doubleBackToExitPressedOnce) {
      super.onBackPressed();
    } else {
      doubleBackToExitPressedOnce = true;
      Toast.makeText(this, R.string.start_exit_back_twice, Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The restartapp extra relaunches the app's launch intent and closes this instance before any
    // field is set. Because finish() is called inside onCreate, onResume does not run and never
    // touches the null uiBuilder.
    if (GuezzUtils.intentHasKey(getIntent(), "restartapp")) {
      GuezzUtils.startLaunchIntent(this);
      finish();
    } else if (!GuezzUtils.checkReinitializeApplication(this)) {
      app = GuezzApplication.get();
      if (GuezzUtils.intentHasKey(getIntent(), "finishactivity")) {
        finish();
      } else {      
        // The content view must be set before findViewById, and buildUI must run before onResume
        // uses uiBuilder and mainLayout.
        setContentView(R.layout.start_maxwidth);
        setTitle(app.getModel().getStart().getTitle());
        mainLayout = (LinearLayout) findViewById(R.id.scrollview_layout);
        uiBuilder = new StartActivityUIBuilder(this, mainLayout);
        uiBuilder.buildUI();
        initLocationPollerService();
      }
    }
  }  
  
  @Override
  protected void onDestroy() {
    if (app != null) {
      app.stopLocationPolling();
      app.stopLocationPollerMonitor();
      app.stopLocationPollerService();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // A new intent carrying the finishactivity extra closes an instance that is already running,
    // just as the same extra does in onCreate.
    if (intent != null && intent.getExtras() != null) {
      Bundle bundle = intent.getExtras();
      if (bundle != null && bundle.containsKey("finishactivity")) {
        finish();
      }
    }
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    // Resetting first lets refresh() copy the reset criterion values into the views. refresh()
    // rewrites a view only when its values differ from its criterion's.
    app.getModel().resetFilterCriteriaNotOnStart();
    refreshUserInputViews();
    // Re-enables the buttons that a search tap disabled before the result activity opened.
    uiBuilder.setButtonState(true);     
    doubleBackToExitPressedOnce = false;
  }

  @Override
  protected void onPause() {
    super.onPause();
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {    
    // parseActivityResult returns non-null only for scanner results, so it is checked first and
    // all other results fall through to the later branches.
    IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
    // IntentIntegrator returns the result of the scanner
    if (scanResult != null) {
      String contents = scanResult.getContents();
      // Null contents means no barcode was read. Only codes beginning with "guezz/" reach the
      // registered scan receiver; any other code just shows a message.
      if (contents == null) {
        ToastUtils.showToast(this, getResources().getString(R.string.search_no_barcode), Toast.LENGTH_LONG);        
      } else if (!contents.startsWith("guezz/")) {
        GuezzUtils.showInformation(this, R.string.search_unknown_barcode);
      } else {
        ScanInputReceiver sir = app.getScanInputReceiver();
        if (sir != null) {
          sir.setScanResult(contents);
        }
      }
    // Voice recognition results
    } else if (resultCode == RESULT_OK && requestCode == Definitions.ACTIVITY_RESULT_CODE_VOICE) {      
      // The intent data is read only when the result is RESULT_OK. The receiver is cleared after
      // each voice result, so a later result cannot reach a view that registered earlier.
      ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
      VoiceInputReceiver vir = app.getVoiceInputReceiver();
      if (vir != null) {
        vir.setVoiceInputMatches(matches);
      }
      app.setVoiceInputReceiver(null);
    // Returned from the location source settings
    } else if (requestCode == Definitions.ACTIVITY_RESULT_CODE_LOCATION) {
      app.startLocationPolling();
    }
  }
  
  @Override
  protected Dialog onCreateDialog(int id) {
    // Only the progress dialog id builds a dialog here; every other id gets null.
    ProgressDialog dialog;
    switch (id) {
    case Definitions.DIALOG_ID_PROGRESS:
      dialog = new ProgressDialog(StartActivity.this);
      dialog.setMessage(getResources().getString(R.string.common_one_moment_please));
      dialog.setIndeterminate(true);
      dialog.setCancelable(true);
      break;
    default:
      dialog = null;
    }
    return dialog;
  }
  
  @Override
  protected Dialog onCreateDialog(int id, Bundle bundle) {  
    // showDialog(id) passes no bundle; only the pickers need one.
    Serializable picker = bundle != null ? bundle.getSerializable("picker") : null;
    // The picker button is both the source of the dialog's initial values and the target that the
    // set-listener writes back to.
    AlertDialog dialog;
    switch (id) {
    case Definitions.DIALOG_ID_TIME:
      TimePickerButton timePickerButton = (TimePickerButton)picker;
      dialog = new TimePickerDialog(this, 
          new TimeSetListener(timePickerButton),
              timePickerButton.getHourOfDay(),
              timePickerButton.getMinute(),
              true);
      break;
    case Definitions.DIALOG_ID_DATE:
      DatePickerButton datePickerButton = (DatePickerButton)picker;
      dialog = new DatePickerDialog(this,
          new DateSetListener(datePickerButton),
          datePickerButton.getYear(), 
          datePickerButton.getMonthOfYear(),
          datePickerButton.getDayOfMonth());
    break;
    default:
      // Ids other than time and date go to the base class.
      return super.onCreateDialog(id, bundle);
    }
    return dialog;
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.startactivity, menu);    
    return true;
  }
  
  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    boolean result;
    // Handle item selection
    switch (item.getItemId()) {    
    case R.id.menu_common_about:
      // A new dialog is created only when none exists or the previous one is no longer showing, so
      // repeated taps do not stack dialogs.
      if (aboutDialog == null || !aboutDialog.isShowing()) {
        aboutDialog = new AboutDialog(this, R.style.GuezzDialogTheme);
        aboutDialog.show();
      }
      result = true;
      break;
    default:
      result = super.onMenuItemSelected(featureId, item);
    }
    return result;
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Initialize the location polling service.
   */
  public void initLocationPollerService() {
    // Does nothing unless the model's criteria include a location criterion.
    if (app.getModel().getCriteria().hasLocationCriterion()) {
      if (locationPollingServiceInitialized) {
        // just restart location polling
        app.startLocationPolling();
      } else {
        // start location polling service
        List<String> availableProviders = app.getLocationManager().getProviders(false);
        List<String> enabledProviders = app.getLocationManager().getProviders(true);
        
        // -1 means no prompt is needed.
        int messageId = -1;
        
        // With both providers available and either one disabled, the combined prompt is shown. If
        // only GPS is available and it is disabled, the GPS prompt is shown; the same goes for
        // network. If neither provider is available, an error is shown and the method returns
        // before setting the initialized flag. If every available provider is enabled, messageId
        // stays -1 and polling starts at once.
        if (availableProviders.contains(LocationManager.GPS_PROVIDER) &&
            availableProviders.contains(LocationManager.NETWORK_PROVIDER) &&
            (!enabledProviders.contains(LocationManager.GPS_PROVIDER) ||
                !enabledProviders.contains(LocationManager.NETWORK_PROVIDER))) {
          messageId = R.string.start_enable_gps_network_provider;
        } else if (availableProviders.contains(LocationManager.GPS_PROVIDER) &&
            !enabledProviders.contains(LocationManager.GPS_PROVIDER)) {
          messageId = R.string.start_enable_gps_provider;
        } else if (availableProviders.contains(LocationManager.NETWORK_PROVIDER) &&
            !enabledProviders.contains(LocationManager.NETWORK_PROVIDER)){
          messageId = R.string.start_enable_network_provider;
        } else if (!availableProviders.contains(LocationManager.GPS_PROVIDER) &&
            !availableProviders.contains(LocationManager.NETWORK_PROVIDER)){
          GuezzUtils.showError(this, R.string.start_no_location_provider);
          return;
        }
        if (messageId > -1) {
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setMessage(messageId)
          .setCancelable(false)
          .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {              
              // The system location settings screen returns through onActivityResult with
              // ACTIVITY_RESULT_CODE_LOCATION, and that branch starts polling.
              startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), Definitions.ACTIVITY_RESULT_CODE_LOCATION);
            }
          })
          .setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
              app.startLocationPolling();
            }
          });
          AlertDialog alert = builder.create();
          alert.show();
        } else {
          app.startLocationPolling();
        }        
        // Set as soon as the prompt is shown, before the user answers it.
        locationPollingServiceInitialized = true;
      }
    }
  }
  
  /**
   * Walks the hierarchy depth first. It stops descending at a UserInputViewIf, so views nested
   * inside an input are left to that input's own refresh().
   */
  public void refreshUserInputViewsRecursive(ViewGroup parent) {
    for (int i = 0; i < parent.getChildCount(); ++i) {
      View childView = parent.getChildAt(i);
      if (childView instanceof UserInputViewIf) {
        ((UserInputViewIf)childView).refresh();
      } else if (childView instanceof ViewGroup) {
        refreshUserInputViewsRecursive((ViewGroup)childView);
      }
    }
  }
  
  public void refreshUserInputViews() {
    refreshUserInputViewsRecursive(mainLayout);
    // Facet select inputs are refreshed separately by the facet manager.
    uiBuilder.getFacetManager().refreshSelectInputs();
  }
  
}

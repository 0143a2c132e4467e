/*
 * Holds the state the screens share for the life of the process: the interaction model, an XPath
 * set up for the interaction model's namespace, the latest GPS and network fixes, and a bundle for
 * passing values between screens. Screens reach it through the static get(), which works only
 * after onCreate has run. It builds request URLs by filling a template from the model's query
 * parameters. It chooses which result or detail screen to start from the views that the model's
 * result offers. It also drives location polling: an alarm fires the LocationPoller, which sends
 * each fix back as a package-local broadcast to the LocationReceiver.
 */
package com.quabevel.guezz.rijksmuseum;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import com.quabevel.guezz.rijksmuseum.activity.detail.DetailActivity;
import com.quabevel.guezz.rijksmuseum.activity.detail.TabDetailFragmentActivity;
import com.quabevel.guezz.rijksmuseum.activity.results.AugmentedRealityResultsActivity;
import com.quabevel.guezz.rijksmuseum.activity.results.ListResultsActivity;
import com.quabevel.guezz.rijksmuseum.activity.results.MapResultsActivity;
import com.quabevel.guezz.rijksmuseum.activity.results.TabResultsFragmentActivity;
import com.quabevel.guezz.rijksmuseum.activity.search.userinput.ScanInputReceiver;
import com.quabevel.guezz.rijksmuseum.activity.search.userinput.VoiceInputReceiver;
import com.quabevel.guezz.rijksmuseum.config.Definitions;
import com.quabevel.guezz.rijksmuseum.http.Http;
import com.quabevel.guezz.rijksmuseum.location.LocationReceiver;
import com.quabevel.guezz.rijksmuseum.model.Model;
import com.quabevel.guezz.rijksmuseum.model.QueryParameters;
import com.quabevel.guezz.rijksmuseum.model.Result;
import com.quabevel.guezz.rijksmuseum.utils.GuezzUtils;
import com.commonsware.cwac.locpoll.LocationPoller;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

/**
 * The application: holds the interaction model, the user's locations and the state shared by the
 * screens, and starts the result and detail screens.
 */
public class GuezzApplication extends Application {

  /**
   * Interval of the repeating poll alarm, in milliseconds.
   */
  private static final long LOCATION_POLLING_PERIOD = 60 * 1000; // 1 minute
  /**
   * Action of the broadcast the poller sends back with each fix; startLocationPolling registers
   * the receiver for it and sets the package so only this app receives it.
   */
  private static final String LOCATION_UPDATE_ACTION = "com.quabevel.guezz.rijksmuseum.LOCATION_UPDATE";

  /**
   * Set in onCreate, so get() returns null before the application object has been created.
   */
  private static GuezzApplication instance;

  private Model model;
  private boolean initialized;
  private XPath xpath;
  private Location currentGPSLocation;
  private Location currentNetworkLocation;
  /**
   * The same bundle for the whole process; callers read and write it directly through
   * getGlobalBundle, and it is never replaced.
   */
  private Bundle globalBundle = new Bundle();
  private boolean inBackGround;
  private Activity currentActivity;
  private ScanInputReceiver scanInputReceiver;
  private VoiceInputReceiver voiceInputReceiver;
  private LocationReceiver locationReceiver;
  private PendingIntent locationPollerIntent;

  public static GuezzApplication get() {
    return instance;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    xpath = XPathFactory.newInstance().newXPath();
    // The namespace context resolves only Definitions.PREFIX_INTERACTIONMODEL, to the interaction
    // model's namespace; any other prefix maps to null.
    xpath.setNamespaceContext(new NamespaceContext() {
      public String getNamespaceURI(String prefix) {
        return Definitions.PREFIX_INTERACTIONMODEL.equals(prefix) ? Definitions.NAMESPACE_INTERACTIONMODEL : null;
      }
      public String getPrefix(String namespaceURI) {
        return Definitions.NAMESPACE_INTERACTIONMODEL.equals(namespaceURI) ? Definitions.PREFIX_INTERACTIONMODEL : null;
      }
      public Iterator<String> getPrefixes(String namespaceURI) {
        return null;
      }
    });
    Http.updateProxySettings(this);
  }

  public Model getModel() {
    return model;
  }

  public void setModel(Model model) {
    this.model = model;
  }

  public boolean isInitialized() {
    return initialized;
  }

  public void setInitialized(boolean initialized) {
    this.initialized = initialized;
  }

  public boolean isDevelopmentMode() {
    return false;
  }

  public XPath getXPath() {
    return xpath;
  }

  public String getLanguage() {
    return Locale.getDefault().getLanguage();
  }

  public String getDefaultLanguage() {
    return "en";
  }

  /**
   * The freshest of the GPS and network fixes, or null when there is neither.
   */
  public Location getCurrentLocation() {
    if (currentGPSLocation == null)
      return currentNetworkLocation;
    if (currentNetworkLocation == null)
      return currentGPSLocation;
    // A tie goes to GPS; e.g. fix times of 1000 ms for both give the GPS fix, while a network fix
    // at 1500 ms beats a GPS fix at 1000 ms.
    return currentGPSLocation.getTime() >= currentNetworkLocation.getTime() ? currentGPSLocation : currentNetworkLocation;
  }

  public Location getCurrentGPSLocation() {
    return currentGPSLocation;
  }

  public void setCurrentGPSLocation(Location location) {
    currentGPSLocation = location;
  }

  public Location getCurrentNetworkLocation() {
    return currentNetworkLocation;
  }

  public void setCurrentNetworkLocation(Location location) {
    currentNetworkLocation = location;
  }

  public Bundle getGlobalBundle() {
    return globalBundle;
  }

  public void setInBackGround(boolean inBackGround) {
    this.inBackGround = inBackGround;
  }

  public void setCurrentActivity(Activity currentActivity) {
    this.currentActivity = currentActivity;
  }

  public ScanInputReceiver getScanInputReceiver() {
    return scanInputReceiver;
  }

  public void setScanInputReceiver(ScanInputReceiver scanInputReceiver) {
    this.scanInputReceiver = scanInputReceiver;
  }

  public VoiceInputReceiver getVoiceInputReceiver() {
    return voiceInputReceiver;
  }

  public void setVoiceInputReceiver(VoiceInputReceiver voiceInputReceiver) {
    this.voiceInputReceiver = voiceInputReceiver;
  }

  public LocationManager getLocationManager() {
    return (LocationManager) getSystemService(Context.LOCATION_SERVICE);
  }

  /**
   * Fills the URL template's variables from the model's query parameters and extra variables,
   * then appends the values as parameters. A variable named in ignoreCriteriaNames stays in the
   * URL, to be resolved later.
   */
  public String buildRequestUrl(String url, Map<String, String> vars, Map<String, String> values,
      Set<String> ignoreCriteriaNames) {
    // The ignored names also go to the model, so the criteria they name are left out of q, fq,
    // location and distance.
    QueryParameters params = model.getQueryParameters(ignoreCriteriaNames);
    HashMap<String, String> allVars = new HashMap<String, String>();
    // Only the query is defaulted to empty. A null filter query, location or distance is stored as
    // null, and resolveVariables then leaves that {name} placeholder untouched.
    allVars.put(Definitions.URL_VARNAME_QUERY, params.getQuery() != null ? params.getQuery() : "");
    allVars.put(Definitions.URL_VARNAME_FILTERQUERY, params.getFilterQuery());
    allVars.put(Definitions.URL_VARNAME_LOCATION, params.getLocation());
    allVars.put(Definitions.URL_VARNAME_DISTANCE, params.getDistance());
    // With the ignored names removed, resolveVariables finds no value for them, so their
    // placeholders survive for a later pass.
    if (ignoreCriteriaNames != null)
      allVars.keySet().removeAll(ignoreCriteriaNames);
    // Caller vars go in last, so they override the model's value for the same name and can even
    // bring back an ignored name.
    if (vars != null)
      allVars.putAll(vars);
    StringBuilder sb = new StringBuilder(GuezzUtils.resolveVariables(url, allVars));
    // Values are joined with '&' and never '?', so the template must already carry a query part.
    // Keys go in as given and only values are encoded; e.g. rows mapped to "a b" appends
    // "&rows=a%20b".
    if (values != null)
      for (Map.Entry<String, String> value : values.entrySet())
        sb.append('&').append(value.getKey()).append('=').append(Uri.encode(value.getValue()));
    return sb.toString();
  }

  public String buildRequestUrl(String url, Map<String, String> values, Set<String> ignoreCriteriaNames) {
    return buildRequestUrl(url, null, values, ignoreCriteriaNames);
  }

  public void startResultActivity(Activity activity) {
    startResultActivity(activity, new Bundle());
  }

  /**
   * Opens the tab screen when the model holds more than one result view, else that one view.
   */
  public void startResultActivity(Activity activity, Bundle bundle) {
    Result result = model.getResult();
    // Counts the result views present; e.g. a list and a map but no AR view gives 2, which picks
    // the tab screen.
    int views = (result.getListResultView() != null ? 1 : 0) + (result.getMapResultView() != null ? 1 : 0)
        + (result.getAugmentedRealityResultView() != null ? 1 : 0);
    Class<?> cls;
    // With no views at all, the chain falls through to the AR screen.
    if (views > 1)
      cls = TabResultsFragmentActivity.class;
    else if (result.getListResultView() != null)
      cls = ListResultsActivity.class;
    else if (result.getMapResultView() != null)
      cls = MapResultsActivity.class;
    else
      cls = AugmentedRealityResultsActivity.class;
    // The caller's bundle is changed in place before it is copied into the intent extras.
    bundle.putInt(Definitions.BUNDLE_KEYNAME_RESULTTYPE, Definitions.RESULTVIEW_TYPE_MULTIPLE);
    activity.startActivity(new Intent(activity, cls).putExtras(bundle));
  }

  /**
   * Opens the detail tab screen when the model holds a map or AR view beside the detail, else the
   * detail screen alone.
   */
  public void startDetailActivity(Activity activity, Bundle bundle) {
    Result result = model.getResult();
    // A list view does not count here; only a map or an AR view picks the tab screen.
    Class<?> cls = (result.getMapResultView() != null || result.getAugmentedRealityResultView() != null)
        ? TabDetailFragmentActivity.class : DetailActivity.class;
    bundle.putInt(Definitions.BUNDLE_KEYNAME_RESULTTYPE, Definitions.RESULTVIEW_TYPE_SINGLE);
    activity.startActivity(new Intent(activity, cls).putExtras(bundle));
  }

  /**
   * Registers the location receiver and has the poller ask every enabled provider for a fix, now
   * and then once every polling period.
   */
  public void startLocationPolling() {
    // The receiver is registered once and kept across calls, so starting again does not register
    // it twice; only stopLocationPollerMonitor removes it.
    if (locationReceiver == null) {
      locationReceiver = new LocationReceiver();
      registerReceiver(locationReceiver, new IntentFilter(LOCATION_UPDATE_ACTION), Context.RECEIVER_NOT_EXPORTED);
    }
    Intent intent = new Intent(this, LocationPoller.class);
    // The callback is limited to this package, which matches the receiver being registered as not
    // exported.
    intent.putExtra(LocationPoller.EXTRA_INTENT, new Intent(LOCATION_UPDATE_ACTION).setPackage(getPackageName()));
    // These are the providers enabled at this moment; a provider enabled later is not polled until
    // polling is started again.
    intent.putExtra(LocationPoller.EXTRA_PROVIDERS, getLocationManager().getProviders(true).toArray(new String[0]));
    // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time with fresh
    // extras, so a repeat call replaces the alarm rather than adding a second one.
    locationPollerIntent = PendingIntent.getBroadcast(this, 0, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.ELAPSED_REALTIME,
        SystemClock.elapsedRealtime() + LOCATION_POLLING_PERIOD, LOCATION_POLLING_PERIOD, locationPollerIntent);
    // The alarm's first poll is a full period away, so this broadcast triggers one poll right
    // away.
    sendBroadcast(intent);
  }

  public void stopLocationPolling() {
    // Only the alarm is cancelled; the receiver stays registered until stopLocationPollerMonitor
    // runs.
    if (locationPollerIntent != null) {
      ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(locationPollerIntent);
      locationPollerIntent = null;
    }
  }

  public void stopLocationPollerMonitor() {
    if (locationReceiver != null) {
      unregisterReceiver(locationReceiver);
      locationReceiver = null;
    }
  }

  public void stopLocationPollerService() {
    LocationPoller.stop(this);
  }

}

/*
 * A search-criterion view for picking a place. Tapping its read-only field opens a dialog where
 * the user can type a name, speak one, or clear the choice with "here". Typed text or voice
 * matches go to getExactLocation, which geocodes each name on a background task and merges the
 * distinct addresses. A single match is applied at once; several are offered in a did-you-mean
 * list. The chosen address is stored as a "lat,lon" string in both the location field and the
 * criterion, and its formatted text is shown in the field and saved as the criterion's location
 * name.
 */
package com.quabevel.guezz.rijksmuseum.activity.search.userinput;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.boye.httpclientandroidlib.client.ClientProtocolException;

import com.quabevel.guezz.rijksmuseum.GuezzApplication;
import com.quabevel.guezz.rijksmuseum.R;
import com.quabevel.guezz.rijksmuseum.config.Definitions;
import com.quabevel.guezz.rijksmuseum.dialog.DidYouMeanDialog;
import com.quabevel.guezz.rijksmuseum.http.Http;
import com.quabevel.guezz.rijksmuseum.model.LocationUserInputCriterion;
import com.quabevel.guezz.rijksmuseum.utils.GuezzUtils;
import com.quabevel.guezz.rijksmuseum.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationInput extends UserInputView implements VoiceInputReceiver {

  private static final long serialVersionUID = 1L;

  /**
   * Current criterion value, normally a "lat,lon" string; null means nothing chosen, which makes
   * getValues return null.
   */
  private String location;
  
  private final Drawable popupImg;

  private final EditText locationViewText;
      
  /**
   * Kept so that a second set of geocoder results does not open another list while one is still
   * showing.
   */
  private DidYouMeanDialog didYouMeanDialog;
  
  /**
   * The dialog from the last tap on the field; voice results use it too, so it is dismissed when a
   * voice match is applied.
   */
  private Dialog locationInputDialog;

  public LocationInput(Context context, final LocationUserInputCriterion criterion) {
    super(context, criterion);
    // The popup image is drawn at the field's right end.
    popupImg = getResources().getDrawable(R.drawable.popup);
    LinearLayout layout = new LinearLayout(context);
    locationViewText = (EditText) layoutInflater.inflate(R.layout.start_edittext_criterion_template, null);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
    locationViewText.setLayoutParams(params);
    // Not focusable, so a tap opens the dialog instead of a keyboard on the field itself.
    locationViewText.setFocusable(false);
    locationViewText.setEllipsize(TextUtils.TruncateAt.END);
    locationViewText.setHint(criterion.getHint());
    // setCompoundDrawables draws a drawable only with bounds set, so the intrinsic size is applied
    // first.
    popupImg.setBounds(0, 0, popupImg.getIntrinsicWidth(), popupImg.getIntrinsicHeight());
    // Keeps the template's left, top and bottom drawables and replaces only the right one (index
    // 2).
    locationViewText.setCompoundDrawables(locationViewText.getCompoundDrawables()[0],
        locationViewText.getCompoundDrawables()[1], popupImg, locationViewText.getCompoundDrawables()[3]);
    setValue(criterion.getValue());
    // The value is coordinates, so the visible text comes from the stored location name instead.
    if (criterion.getLocationName() != null) {
      locationViewText.setText(criterion.getLocationName());
    }
    locationViewText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Repeated taps while the dialog is showing do nothing; otherwise a fresh dialog is built,
        // so it always starts from the field's current text.
        if (locationInputDialog == null || !locationInputDialog.isShowing()) {
          locationInputDialog = new Dialog(context, R.style.GuezzDialogTheme);
          locationInputDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
          locationInputDialog.setContentView(R.layout.locationdialog);
          locationInputDialog.setCancelable(true);
          TextView headerTextView = (TextView) locationInputDialog.findViewById(R.id.headerTitleTextView);
          headerTextView.setText(R.string.start_select_location);
          ImageButton voiceToTextButton = (ImageButton) locationInputDialog.findViewById(R.id.voiceToTextButton);
          // The voice button shows only when the criterion asks for it and the device can
          // recognize speech.
          if (criterion.isVoiceToText() && GuezzUtils.isSpeechRecognitionSupported(context)) {
            voiceToTextButton.setVisibility(View.VISIBLE);
          } else {
            voiceToTextButton.setVisibility(View.GONE);
          }
          voiceToTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
              intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
              intent.putExtra(RecognizerIntent.EXTRA_PROMPT, context.getResources().getString(R.string.start_activity_voice_to_text_hint_location));
              // Up to ten recognition alternatives come back, and each one is geocoded.
              intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 10);
              // The application holds the receiver so the activity's result for the voice request code
              // can be routed back to setVoiceInputMatches.
              GuezzApplication.get().setVoiceInputReceiver(LocationInput.this);
              ((Activity)context).startActivityForResult(intent, Definitions.ACTIVITY_RESULT_CODE_VOICE);
            }
          });
          Button hereButton = (Button) locationInputDialog.findViewById(R.id.hereButton);
          hereButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // "Here" clears the criterion, the location field and the visible text.
              criterion.setValue(null);
              location = null;
              locationViewText.setText("");
              locationInputDialog.dismiss();
            }
          });
          final EditText locationEditText = (EditText) locationInputDialog.findViewById(R.id.locationEditText);
          // Prefills with the shown text, which after a selection is the formatted address.
          locationEditText.setText(locationViewText.getText());
          Button okButton = (Button) locationInputDialog.findViewById(R.id.okButton);
          okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              String s = locationEditText.getText().toString();
              // Blank input closes the dialog and leaves the current choice as it was.
              if (StringUtils.isBlank(s)) {
                locationInputDialog.dismiss();
              } else {
                ArrayList<String> list = new ArrayList<String>();
                // Wrapped in a one-element list so typed input takes the same path as voice
                // matches.
                list.add(locationEditText.getText().toString());
                getExactLocation(list, locationInputDialog);
              }
            }
          });
          Button cancelButton = (Button) locationInputDialog.findViewById(R.id.cancelButton);
          cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              locationInputDialog.dismiss();
            }
          });
          GuezzUtils.setWindowWidth(context, locationInputDialog.getWindow(), getResources().getDimensionPixelSize(R.dimen.location_dialog_maxwidth));
          locationInputDialog.show();
        }
      }
    });
    layout.addView(locationViewText);
    addView(layout);
  }

  @Override
  public String[] getValues() {
    // One-element array when a location is set, otherwise null.
    return (location != null) ? new String[] { location } : null;
  }
  
  @Override
  public void setValue(String value) {
    // Null also clears the visible text; a non-null value changes only the stored value, so
    // callers set the text themselves.
    if (value == null) {
      locationViewText.setText("");
      location = null;
    } else {
      location = value;
    }
  }

  @Override
  public void setVoiceInputMatches(List<String> matches) {
    // All matches are geocoded together and their addresses merged into one list.
    getExactLocation(matches, locationInputDialog);
  }
  
  /**
   * One geocoder hit. Equality uses coordinates plus formatted text, so the same place found
   * through several names appears once in a set.
   */
  private class Address {
    
    private String formattedAddress;
    
    private double latitude;
    
    private double longitude;
    
    public Address(String formattedAddress, double latitude, double longitude) {
      this.formattedAddress = formattedAddress;
      this.latitude = latitude;
      this.longitude = longitude;      
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
      if (obj == null || !(obj instanceof Address)) {
        return false;
      }
      return hashCode() == obj.hashCode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
      // For example, latitude 52.36, longitude 4.88 and "Museumplein" give the string
      // "52.364.88Museumplein".
      String concat = Double.toString(latitude) + Double.toString(longitude) + formattedAddress;
      return concat.hashCode();
    }
    
    public String getFormattedAddress() {
      return formattedAddress;
    }

    public double getLatitude() {
      return latitude;
    }

    public double getLongitude() {
      return longitude;
    }
    
  }
  
  /**
   * Runs the lookup off the UI thread, then applies, lists or reports the results on it. The
   * dialog passed in is dismissed once a choice is made.
   */
  private void getExactLocation(final List<String> locationNames, final Dialog locationInputDialog) {    
    // Filled in onPostExecute and read by position in the list's click handler, so its order
    // matches the adapter's.
    final ArrayList<OptionInfo> optionList = new ArrayList<OptionInfo>();
    final LocationUserInputCriterion criterion = (LocationUserInputCriterion)super.criterion;
    new AsyncTask<String, Void, Set<Address>>() {
      // Not cancelable, so the progress dialog blocks the screen until the lookup ends.
      private ProgressDialog dialog = new ProgressDialog(context);
      private String errorMessage;

      @Override
      protected void onPreExecute() {
        dialog.setMessage(getResources().getString(R.string.start_activity_geocoder_progressbar_geocoder));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
      }

      // Returns null on an error status, after recording that status in errorMessage. Returns an
      // empty set for ZERO_RESULTS or when the only result is the whole country; otherwise returns
      // up to maxResults addresses.
      protected Set<Address> getFromLocation(String location, int maxResults) 
          throws ClientProtocolException, IOException, JSONException {
        HashSet<Address> addressList = new HashSet<Address>();
        String region = "";
        // Reset on each call so a status from an earlier name is not reported.
        errorMessage = null;
        if (criterion.hasBoundingBox()) {
          // Locale.US keeps a dot as the decimal separator, e.g.
          // "52.300000,4.800000|52.400000,5.000000".
          String bounds = String.format(Locale.US, "%f,%f|%f,%f",
              criterion.getLowerLeftLat(), criterion.getLowerLeftLon(),
              criterion.getUpperRightLat(), criterion.getUpperRightLon());
          region = "&bounds=" + Uri.encode(bounds);
        }
        // The device language is sent, so formatted addresses come back in the user's language.
        String language = Locale.getDefault().getLanguage();
        String url = String.format("http://maps.google.com/maps/api/geocode/json?sensor=true&address=%s%s&components=country:NL&language=%s", 
            Uri.encode(location), region, language);
        JSONObject result = Http.getJSONObject(url);
        String status = result.getString("status");
        // Any status other than OK and ZERO_RESULTS counts as an error; ZERO_RESULTS falls through
        // to the empty set.
        if (!StringUtils.equals(status, "OK")) {
          if (!StringUtils.equals(status, "ZERO_RESULTS")) {
            errorMessage = status;
            return null;
          }
        } else {
          JSONArray results = (JSONArray) result.get("results");
          // A lone result whose first address component has the short name NL means only the
          // country matched. If reading it throws, iso stays null and the result is kept.
          if (results.length() == 1) {
            String iso = null;
            try {
              iso = results.getJSONObject(0).getJSONArray("address_components").getJSONObject(0).getString("short_name").toUpperCase();
            } catch (Exception e) {
              // NOP
            }            
            if (StringUtils.equals("NL", iso)) {
              return addressList; // Selection of 'Netherlands' as location is ignored            
            }
          }
          // Results without formatted_address are skipped, so fewer than maxResults may be
          // returned.
          for (int i = 0; i < Math.min(maxResults, results.length()); i++) {
            JSONObject tmp = (JSONObject) results.get(i);
            if (tmp.has("formatted_address")) {
              String address = tmp.getString("formatted_address");
              JSONObject geometry = tmp.getJSONObject("geometry");
              JSONObject loc = geometry.getJSONObject("location");
              double latitude = loc.getDouble("lat");
              double longitude = loc.getDouble("lng");
              addressList.add(new Address(address, latitude, longitude));
            }
          }
        }
        return addressList;
      }

      @Override
      protected Set<Address> doInBackground(String... params) {
        try {
          // LinkedHashSet keeps first-seen order across names, so addresses for the first name
          // come first.
          Set<Address> allAddressList = new LinkedHashSet<Address>();
          Iterator<String> iter = locationNames.iterator();
          while (iter.hasNext()) {
            Set<Address> addressList = getFromLocation(iter.next(), 5);
            // One failing name aborts the whole lookup and leads to the error message.
            if (addressList == null) {
              return null;
            }
            allAddressList.addAll(addressList);
          }
          return allAddressList;
        } catch (Exception e) {
          Log.e("Guezz", "Error getting geocoder results", e);
        } 
        return null;
      }

      @Override
      protected void onPostExecute(Set<Address> addressList) {
        // Nothing is shown if the activity is closing, since its dialogs can no longer be used.
        if (!((Activity)context).isFinishing()) {
          if (dialog.isShowing()) {
            dialog.dismiss();
          }
          if (addressList == null) {
            String message = getContext().getString(R.string.error_message_geocoder);
            if (errorMessage != null) {
              message += " (" + errorMessage + ")";
            }
            GuezzUtils.showError(getContext(), message);
          } else {
            Iterator<Address> iter = addressList.iterator();
            while (iter.hasNext()) {
              Address address = iter.next();
              String text = address.getFormattedAddress();
              // Six decimals with a dot, e.g. latitude 52.359998 and longitude 4.885218 give
              // "52.359998,4.885218".
              String value = String.format(Locale.US, "%f,%f", address.getLatitude(), address.getLongitude());
              optionList.add(new OptionInfo(value, text));
            }
            // With no result the input dialog stays open so the user can try another name.
            if (optionList.size() == 0) {
              GuezzUtils.showInformation(getContext(), R.string.start_location_not_found);
            } else if (optionList.size() == 1) {
              OptionInfo opt = optionList.get(0);
              criterion.setValue(opt.value);
              criterion.setLocationName(opt.text);
              location = opt.value;
              locationViewText.setText(opt.text);
              locationInputDialog.dismiss();
            } else if (LocationInput.this.didYouMeanDialog == null || 
                !LocationInput.this.didYouMeanDialog.isShowing()) {
              ArrayAdapter<OptionInfo> adapter = new ArrayAdapter<OptionInfo>(getContext(), 
                  R.layout.simple_list_item_single_choice_multiline_no_radiobutton, optionList);
              LocationInput.this.didYouMeanDialog = new DidYouMeanDialog(getContext(), adapter, 
                  new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                      // The position indexes optionList, the same list that backs the adapter.
                      OptionInfo opt = optionList.get(position);
                      criterion.setValue(opt.value);
                      criterion.setLocationName(opt.text);
                      location = opt.value;
                      locationViewText.setText(opt.text);
                      locationInputDialog.dismiss();
                      didYouMeanDialog.dismiss();
                    }
                  }, R.style.GuezzDialogTheme);  
              LocationInput.this.didYouMeanDialog.show();
            }
          }        
        }
      }
    }.execute();
  }

}

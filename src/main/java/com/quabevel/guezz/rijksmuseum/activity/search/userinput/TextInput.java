/*
 * Builds a free-text criterion field, optionally with server auto-suggestions and a voice-input
 * button, and keeps the criterion's value equal to the field's text. With an auto-suggest URL,
 * each edit takes the space-separated word under the cursor. From two characters on, that word is
 * sent on a background task, and the suggestions fill an adapter whose filter passes everything
 * through. The voice button registers this view with the application and starts the platform
 * speech recognizer. setVoiceInputMatches later puts a single match in the field or offers several
 * in a dialog, and the field and button sit side by side in one horizontal row.
 */
package com.quabevel.guezz.rijksmuseum.activity.search.userinput;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;

import com.quabevel.guezz.rijksmuseum.GuezzApplication;
import com.quabevel.guezz.rijksmuseum.R;
import com.quabevel.guezz.rijksmuseum.config.Definitions;
import com.quabevel.guezz.rijksmuseum.dialog.DidYouMeanDialog;
import com.quabevel.guezz.rijksmuseum.http.Http;
import com.quabevel.guezz.rijksmuseum.model.TextUserInputCriterion;
import com.quabevel.guezz.rijksmuseum.utils.GuezzUtils;
import com.quabevel.guezz.rijksmuseum.view.ClearableEditText;
import com.quabevel.guezz.rijksmuseum.view.ClearableMultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TextInput extends UserInputView implements VoiceInputReceiver {

  private static final long serialVersionUID = 1L;
  
  /**
   * Kept so that new matches are ignored while a choice dialog is still open.
   */
  private DidYouMeanDialog didYouMeanDialog;
  
  private EditText editText;
  
  public TextInput(Context context, final TextUserInputCriterion criterion) {
    super(context, criterion);
    
    LinearLayout ll = new LinearLayout(context);
    ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    ll.setOrientation(LinearLayout.HORIZONTAL);
    
    if (criterion.getAutosuggestUrl() != null) {
      // Appends wt=json to the URL's query string, so a URL ending "?a=b" becomes "?a=b&wt=json";
      // the "&" assumes the URL already has a query part.
      final String autoSuggestUrl = String.format("%s&%s=%s", criterion.getAutosuggestUrl(), "wt", "json"); 
      this.editText = (ClearableMultiAutoCompleteTextView) layoutInflater.inflate(R.layout.start_clearablemultiautocompletetextview_criterion_template, null);
      // This input type is replaced further down, where setInputType is called again with the
      // visible-password variation alone.
      this.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
      final MultiAutoCompleteTextView mEditText = (MultiAutoCompleteTextView) editText;
      final AutoCompleteAdapter<String> adapter = new AutoCompleteAdapter<String>(context, android.R.layout.simple_dropdown_item_1line);
      mEditText.setAdapter(adapter);
      final SpaceTokenizer tokenizer = new SpaceTokenizer();
      mEditText.setTokenizer(tokenizer);
      mEditText.addTextChangedListener(new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          // Edits made by picking a suggestion are skipped, so choosing one does not start another
          // request.
          if (!((AutoCompleteTextView)editText).isPerformingCompletion()) {
            String query = s.toString();
            int cursor = mEditText.getSelectionStart();
            // Only the current word is sent. For "oude mees" with the cursor at the end, the token
            // runs from 5 to 9 and the query is "mees".
            query = query.substring(tokenizer.findTokenStart(query, cursor), tokenizer.findTokenEnd(query, cursor));
            // A single letter starts no request.
            if (query.length() >= 2) {
              // AsyncTask.execute runs these tasks one after another on one background thread, so
              // responses reach the adapter in the order the edits were made.
              new AsyncTask<String, Void, List<String>>() {
                @Override
                protected List<String> doInBackground(String... params) {
                  List<String> suggestionsList = new ArrayList<String>();
                  try {
                    HashMap<String, String> vars = new HashMap<String, String>();
                    // The variable named query resolves to a whole "q=..." parameter, with the
                    // word encoded by Uri.encode.
                    vars.put("query", String.format("q=%s", Uri.encode(params[0])));
                    String url = GuezzUtils.resolveVariables(autoSuggestUrl, vars);
                    JSONObject json = Http.getJSONObject(url);
                    // spellcheck.suggestions may mix plain entries with objects, and only objects
                    // holding a suggestion array contribute. For example, ["mees", {"suggestion":
                    // ["meester", "meesters"]}] yields meester and meesters.
                    JSONArray jsonArray = json.getJSONObject("spellcheck")
                        .getJSONArray("suggestions");
                    for (int i = 0; i < jsonArray.length(); i++) {
                      Object object = jsonArray.get(i);
                      if (object instanceof JSONObject && ((JSONObject) object).has("suggestion")) {
                        JSONArray suggestions = ((JSONObject) object).getJSONArray("suggestion");
                        for (int j = 0; j < suggestions.length(); j++) {
                          suggestionsList.add(suggestions.getString(j));
                        }
                      }
                    }
                  } catch (final Exception e) {
                    // Any network or parsing failure is only logged, and the suggestions collected
                    // so far are still returned, possibly none.
                    Log.e("Guezz", "Error requesting autosuggestions from server", e);
                    
                  }
                  return suggestionsList;
                }
                @Override
                protected void onPostExecute(List<String> suggestions) {
                  // Results that arrive after the activity starts finishing are dropped; otherwise
                  // the old suggestions are fully replaced.
                  if (!((Activity) context).isFinishing()) {
                    adapter.clear();
                    if (suggestions != null) {
                      for (String suggestion : suggestions) {
                        adapter.add(suggestion);
                      }
                    }
                    adapter.notifyDataSetChanged();
                  }
                }
              }.execute(query);
            }
          }
        }
        public void afterTextChanged(Editable s) {}
      });
    } else {
      // Without an auto-suggest URL a plain clearable field is used, and none of the suggestion
      // handling is set up.
      this.editText = (ClearableEditText) layoutInflater.inflate(R.layout.start_clearableedittext_criterion_template, null);
    }
    this.editText.setHint(criterion.getHint());
    this.editText.setEllipsize(TextUtils.TruncateAt.END);
    this.editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
    this.editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    this.editText.setTag(criterion);
    editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // Filled before the text watcher below is added, so this initial text is not written back to
    // the criterion.
    setValue(criterion.getValue());
    
    editText.addTextChangedListener(new TextWatcher() {

      @Override
      public void afterTextChanged(Editable s) {
        // Every later edit, including setValue calls and voice input, replaces the criterion's
        // values with the full text as its one value.
        criterion.setValues(new String[] { s.toString() });
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}  
    });
    
    editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
      }
    });
    
    ll.addView(editText);
    
    // The button appears only when the criterion asks for voice input and the device can recognize
    // speech.
    if (criterion.isVoiceToText() && GuezzUtils.isSpeechRecognitionSupported(context)) {
      ImageButton voiceSearchButton = (ImageButton) layoutInflater.inflate(R.layout.start_imagebutton_voicesearch_template, null);
      // The button is a 44 dp square, centred vertically, with 4 dp between it and the text field.
      int size = GuezzUtils.convertDpToPixel(44, context);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
      lp.gravity = Gravity.CENTER_VERTICAL;
      lp.setMargins(GuezzUtils.convertDpToPixel(4, context), 0, 0, 0);
      voiceSearchButton.setLayoutParams(lp);
      voiceSearchButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
          intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
          intent.putExtra(RecognizerIntent.EXTRA_PROMPT, context.getResources().getString(R.string.start_activity_voice_to_text_hint_search));
          // Registered before the recognizer starts, because the recognizer's result is delivered
          // to the activity and not to this view.
          GuezzApplication.get().setVoiceInputReceiver(TextInput.this);
          ((Activity) context).startActivityForResult(intent, Definitions.ACTIVITY_RESULT_CODE_VOICE);
        }
      });
      ll.addView(voiceSearchButton);
    }
    
    addView(ll);
  }
    
  @Override
  public String[] getValues() {
    // Always a one-element array, which holds an empty string when the field is empty.
    return new String[] { editText.getText().toString() };
  }
  
  @Override
  public void setValue(String value) {
    // null clears the field instead of being passed to setText.
    if (value == null) {
      editText.setText("");
    } else {
      editText.setText(value);
    }
  }
  
  @Override
  public void setVoiceInputMatches(final List<String> matches) {
    if (didYouMeanDialog == null || !didYouMeanDialog.isShowing()) {
      // One match is used directly, and any other count, including none, opens a dialog listing
      // the matches.
      if (matches.size() == 1) {
        setValue(matches.get(0));
      } else {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.simple_list_item_single_choice_no_radiobutton, matches);
        didYouMeanDialog = new DidYouMeanDialog(getContext(), adapter, new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tapped position indexes the same list the dialog's adapter shows.
            TextInput.this.setValue(matches.get(position));
            didYouMeanDialog.dismiss();
          }
        }, R.style.GuezzDialogTheme);
        didYouMeanDialog.show();
      }
    }
  }
    
  /**
   * Treats a word as the run of non-space characters around the cursor, both for the suggestion
   * query and for the text a picked suggestion replaces.
   */
  private class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {
    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        // Walks back to the character after the nearest space before the cursor, then skips spaces
        // up to the cursor. For "a  bc" with the cursor at 5, the result is 3.
        int i = cursor;
        while (i > 0 && text.charAt(i - 1) != ' ') {
            i--;
        }
        while (i < cursor && text.charAt(i) == ' ') {
            i++;
        }
        return i;
    }
    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        // The token ends at the first space at or after the cursor, or at the end of the text.
        int i = cursor;
        int len = text.length();
        while (i < len) {
            if (text.charAt(i) == ' ') {
                return i;
            } else {
                i++;
            }
        }
        return len;
    }
    @Override
    public CharSequence terminateToken(CharSequence text) {
        // A picked suggestion gets a trailing space, so typing continues in a new word. For styled
        // text, the spans are copied onto the lengthened copy.
        int i = text.length();
        while (i > 0 && text.charAt(i - 1) == ' ') {
            i--;
        }
        if (i > 0 && text.charAt(i - 1) == ' ') {
            return text;
        } else {
            if (text instanceof Spanned) {
                SpannableString sp = new SpannableString(text + " ");
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
                return sp;
            } else {
                return text + " ";
            }
        }
    }
  }
  
  /**
   * Holds whatever the last suggestion request loaded, and its filter keeps every loaded entry
   * instead of narrowing them by the typed text.
   */
  public class AutoCompleteAdapter<T> extends ArrayAdapter<String> implements Filterable {

    public AutoCompleteAdapter(Context context, int textViewResourceId) {
      super(context, textViewResourceId);
    }

    @Override
    public Filter getFilter() {
      return filter;
    }

    private Filter filter = new Filter() {

      // Runs on the filter's worker thread and only reports the current item count; a null
      // constraint gives a count of 0.
      protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults filterResults = new FilterResults();
        if (constraint != null) {
          filterResults.count = getCount();
        }
        return filterResults;
      }

      protected void publishResults(CharSequence contraint, FilterResults results) {
        // The dropdown is refreshed only when there is at least one suggestion.
        if (results != null && results.count > 0) {
          notifyDataSetChanged();
        }
      }
    };
  }
}

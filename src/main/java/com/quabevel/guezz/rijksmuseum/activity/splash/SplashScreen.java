/*
 * Shows the splash layout and then takes one of three startup paths. With no internet connection,
 * a dialog that cannot be cancelled is the only way out, and it closes the activity. With no model
 * loaded yet, the model is downloaded, parsed as XML on a background thread and stored in the
 * application object. Otherwise the activity just waits SPLASH_TIMEOUT milliseconds. Both the
 * download path and the timer path end in proceed(), which opens StartActivity and finishes this
 * activity.
 */
package com.quabevel.guezz.rijksmuseum.activity.splash;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quabevel.guezz.rijksmuseum.GuezzApplication;
import com.quabevel.guezz.rijksmuseum.R;
import com.quabevel.guezz.rijksmuseum.activity.base.BaseActivity;
import com.quabevel.guezz.rijksmuseum.activity.start.StartActivity;
import com.quabevel.guezz.rijksmuseum.exception.GuezzException;
import com.quabevel.guezz.rijksmuseum.http.Http;
import com.quabevel.guezz.rijksmuseum.http.HttpAsyncTaskInputStreamCallback;
import com.quabevel.guezz.rijksmuseum.model.Model;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * This class is started on application start up. If a model is not present it will try to retrieve the model from the server. 
 * After the model is read, or after the {@link SplashScreen#SPLASH_TIMEOUT} time if a model is already present, a {@link StartActivity}
 * is started and this activity will be finished. 
 * 
 */
public class SplashScreen extends BaseActivity {
  
  /**
   * Delay in milliseconds, as handed to Timer.schedule. It applies only when a model is already
   * present; a download moves on as soon as parsing ends.
   */
  public static final int SPLASH_TIMEOUT = 1500; // 1.5 seconds
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setFormat(PixelFormat.RGBA_8888);
    setContentView(R.layout.splash);
    // The connectivity check comes first; when it fails, neither the download nor the timer is
    // started.
    if (!Http.isInternetAvailable(SplashScreen.this)) {
      new AlertDialog.Builder(SplashScreen.this)
      .setTitle(R.string.common_information)
      .setMessage(R.string.error_message_internet_not_available)
      .setCancelable(false)
      .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.dismiss();
          SplashScreen.this.finish();
        }
      }).create().show();      
    } else if (GuezzApplication.get().getModel() == null) {
      readModelFromServer();
    } else {
      // The Timer calls run() on its own background thread, so proceed() is reached from there and
      // not from the UI thread.
      new Timer().schedule(new TimerTask() {
        @Override
        public void run() {
          proceed();
        }
      }, SPLASH_TIMEOUT);
    }
  }
  
  private void proceed() {
    // If the activity is already finishing, for example after the user pressed back during the
    // splash, StartActivity is not opened.
    if (!isFinishing()) {
      startActivity(new Intent(this, StartActivity.class));
      finish();
    }
  }  
    
  private void readModelFromServer() {
    // Execute the XSLT transformation on the server
    String modelName = getResources().getString(R.string.interactionmodel_id);
    // Development mode picks between two Solr hosts. The query matches the document whose id is
    // "id:" plus the model name, URI-encoded so the colon is escaped. It returns only the model
    // field, which model.xsl transforms on the server into the XML that Model parses.
    String url = 
        (GuezzApplication.get().isDevelopmentMode() ? "http://dev.models.example/solr/models/" : "http://models.example/solr/models/") + 
          String.format("select/?q=%s&start=0&fl=model&wt=xslt&tr=model.xsl&version=2.2",
          Uri.encode("id:" + modelName));
    Http.executeInputStreamRequest(SplashScreen.this, url, -1, new HttpAsyncTaskInputStreamCallback() {
      @Override
      public void processInputStreamResponse(byte[] content) {        
        // The callback receives the whole response as bytes. These are wrapped in a
        // ByteArrayInputStream, passed in as params[0], and parsed away from the thread that
        // delivered them.
        new AsyncTask<InputStream, Void, Void>() {
          @Override
          protected Void doInBackground(InputStream... params) {
            try {
              DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
              factory.setNamespaceAware(true);
              factory.setValidating(false);
              DocumentBuilder builder = factory.newDocumentBuilder();    
              Document doc = builder.parse(params[0]);
              Model model = new Model(doc.getDocumentElement());
              GuezzApplication.get().setModel(model);
              // The model is stored before the initialized flag is set.
              GuezzApplication.get().setInitialized(true);             
            } catch (Exception e) {
              // Any parsing or model-building failure is rethrown as GuezzException; onPostExecute
              // then does not run, so proceed() is not called.
              throw new GuezzException(SplashScreen.this, e);
            }
            return null;
          }          
          @Override
          protected void onPostExecute(Void res) {
            // Runs on the UI thread only after doInBackground returned normally.
            proceed();
          }
        }.execute(new InputStream[]{new ByteArrayInputStream(content)});  
      }
    });
  }
}

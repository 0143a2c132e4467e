/*
 * Routes links clicked in a WebView by URL scheme: http, tel, mailto and geo links leave the app
 * through intents, guezzimg links show the image in an in-app dialog loaded by DownloadImageTask,
 * guezzpdf links open in the Google Docs viewer, and anything else loads in the WebView. When a
 * page fails, onReceivedError replaces it with an error message and a retry link tagged
 * reload=true, which shouldOverrideUrlLoading checks first so the retry loads inside the WebView.
 */
package com.quabevel.guezz.rijksmuseum.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.quabevel.guezz.rijksmuseum.R;
import com.quabevel.guezz.rijksmuseum.http.Http;

public class GuezzWebViewClient extends WebViewClient {

  private static final String GOOGLE_DOCS_URL = "http://docs.google.com/gview?embedded=true&url=";

  private Activity activity;
  /**
   * Set while an image dialog is open and cleared by its dismiss listener, so repeated taps do not
   * stack dialogs.
   */
  private boolean isImageDialogShown;

  public GuezzWebViewClient(Activity activity) {
    this.activity = activity;
  }

  @SuppressWarnings("deprecation")
  @Override
  public boolean shouldOverrideUrlLoading(WebView webView, String urlStr) {
    try {
      // Retry links built by onReceivedError carry this marker; returning false lets the WebView
      // itself load them instead of handing them off.
      if (urlStr.contains("reload=true")) {
        return false;

      } else if (urlStr.startsWith("http")) {
        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setData(Uri.parse(urlStr));
        activity.startActivity(webIntent);
        return true;

      } else if (urlStr.startsWith("tel:")) {
        Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(urlStr));
        activity.startActivity(phoneIntent);
        return true;

      } else if (urlStr.startsWith("mailto:")) {
        urlStr = urlStr.replaceFirst("mailto:", "").trim();
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text").putExtra(Intent.EXTRA_EMAIL, new String[] { urlStr });
        activity.startActivity(emailIntent);
        return true;

      } else if (urlStr.startsWith("geo:")) {
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
        activity.startActivity(mapIntent);
        return true;

      } else if(urlStr.startsWith("guezzimg")) {
        if (isImageDialogShown) {
          return true;
        }
        isImageDialogShown = true;
        final Dialog detailImgDialog = new Dialog(activity);
        detailImgDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        detailImgDialog.setContentView(R.layout.detailimage);
        detailImgDialog.setCancelable(true);
        detailImgDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            isImageDialogShown = false;
          }
        });

        final ImageView imageView = (ImageView) detailImgDialog.findViewById(R.id.imageView);
        final ProgressBar progressBar = (ProgressBar) detailImgDialog.findViewById(R.id.detailimage_progress_bar);

        urlStr = urlStr.replaceFirst("guezzimg", "http");

        new DownloadImageTask(imageView, progressBar).execute(urlStr);

        imageView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            detailImgDialog.dismiss();
          }
        });

        WindowManager.LayoutParams params = detailImgDialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        params.height = WindowManager.LayoutParams.FILL_PARENT;

        detailImgDialog.show();
        return true;

      } else if(urlStr.startsWith("guezzpdf")) {
        urlStr = urlStr.replaceFirst("guezzpdf", "http");
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        // The real PDF URL is encoded as the viewer's url parameter so its own query characters do
        // not break the viewer URL.
        pdfIntent.setData(Uri.parse(GOOGLE_DOCS_URL + Uri.encode(urlStr)));
        activity.startActivity(pdfIntent);
        return true;
      }
    } catch (Exception e) {
      // Any failure, such as no app for the intent, falls through to return false, so the WebView
      // tries to load the URL itself.
      Log.e("Guezz", "Error loading detail image", e);
    }

    return false;
  }

  /**
   * When the webview can't load the data show a link to retry.
   */
  @Override
  public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
    String errorMessage = activity.getResources().getString(R.string.error_webview_received_error);
    String retryLabel = activity.getResources().getString(R.string.error_webview_received_retry);
    boolean queryParametersExists = failingUrl.indexOf('?') > -1;
    failingUrl += queryParametersExists ? "&" : "?";
    failingUrl += "reload=true";
    String html = "<html><body>%s. (%s) <br/><br/><a href='%s'>%s</a><br/><br/></body></html>";
    html = String.format(html, errorMessage, description, failingUrl, retryLabel);
    webView.loadData(html, "text/html", null);
  }

  /**
   * Shows the progress bar while fetching, then swaps it for the image; a failed download yields a
   * null bitmap and an empty image view.
   */
  public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    private ImageView imageView;
    private ProgressBar progressBar;

    public DownloadImageTask(ImageView imageView, ProgressBar progressBar) {
      this.imageView = imageView;
      this.progressBar = progressBar;
    }

    @Override
    protected void onPreExecute() {
      progressBar.setVisibility(View.VISIBLE);
      imageView.setVisibility(View.GONE);
    }

    protected Bitmap doInBackground(String... urls) {
      Bitmap bmp = null;
      try {
        bmp = Http.getBitmapFromUrl(urls[0]);
      } catch (Exception e) {
        Log.e("Guezz", String.format("Error fetching bitmap (%s)", urls[0]), e);
      }
      return bmp;
    }

    protected void onPostExecute(Bitmap bmp) {
      imageView.setImageBitmap(bmp);
      progressBar.setVisibility(View.GONE);
      imageView.setVisibility(View.VISIBLE);
    }

  }
}

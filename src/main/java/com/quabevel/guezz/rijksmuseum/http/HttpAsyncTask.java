/*
 * Runs one GET through the shared client on a worker thread and delivers the buffered body to an
 * HttpAsyncTaskCallback on the UI thread. A modal progress dialog can be shown while it runs. A
 * response whose Content-Type isn't XML, plain text or JSON is rejected as WifiLoginNeeded.
 * Failures and non-200 statuses become a try-again-or-quit dialog, and choosing to try again runs
 * a fresh task with the same arguments.
 */
package com.quabevel.guezz.rijksmuseum.http;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpStatus;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.conn.HttpHostConnectException;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.quabevel.guezz.rijksmuseum.R;
import com.quabevel.guezz.rijksmuseum.exception.WifiLoginNeeded;
import com.quabevel.guezz.rijksmuseum.utils.GuezzUtils;
import com.quabevel.guezz.rijksmuseum.utils.TryAgainCallback;

import java.io.IOException;

public class HttpAsyncTask<A, B, C> extends AsyncTask<Void, Void, ResponseContent> {
    
    private Activity activity;
    private HttpAsyncTaskCallback callback;
    private String url;
    private boolean useCache;
    private int progressMessageId;
    private ProgressDialog progressDialog;
    /**
     * Set on the worker thread in doInBackground and read in onPostExecute, which AsyncTask runs
     * after it.
     */
    private Throwable exception = null;
    
    /**
     * 
     * @param activity
     * @param callback
     * @param url
     * @param useCache
     * @param progressMessageId The message string id to show in progress dialog
     */
    public HttpAsyncTask(Activity activity, HttpAsyncTaskCallback callback, String url, boolean useCache, int progressMessageId) {
        this.activity = activity;
        this.callback = callback;
        this.url = url;
        this.useCache = useCache;
        this.progressMessageId = progressMessageId;
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // -1 means no dialog; otherwise the dialog is indeterminate and cannot be cancelled by the
        // user.
        if (progressMessageId != -1)
            progressDialog = ProgressDialog.show( 
                activity, 
                null, 
                activity.getResources().getString(progressMessageId),
                true,
                false
            );
    }

    @Override
    protected ResponseContent doInBackground(Void... params) {
        ResponseContent response = null;
        try {
            HttpGet httpGet = new HttpGet(url);
            HttpClient httpClient = Http.getHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpGet);
            try {
                Header contentType = httpResponse.getLastHeader("Content-Type");
                String contentTypeValue = contentType != null ? contentType.getValue() : null;
                // A missing Content-Type is accepted; the checks are substring tests, so
                // "application/json; charset=UTF-8" passes but "text/html" throws.
                if ((contentType != null)
                        && (!contentTypeValue.contains("application/xml"))
                        && (!contentTypeValue.contains("text/xml"))
                        && (!contentTypeValue.contains("text/plain"))
                        && (!contentTypeValue.contains("application/json")))
                    throw new WifiLoginNeeded();
                // The whole body is buffered before the connection is released; a non-200 response
                // is still kept with its code for onPostExecute to judge.
                response = new ResponseContent(EntityUtils.toByteArray(httpResponse.getEntity()), httpResponse.getStatusLine().getStatusCode());
            }
            finally {
                // Runs in finally so the connection goes back to the pool even when
                // WifiLoginNeeded is thrown.
                httpGet.releaseConnection();
            }
        } catch (IOException ioe) {
            exception = ioe;
        } catch (WifiLoginNeeded wln) {
            exception = wln;
        }
        return response;
    }

    @Override
    protected void onPostExecute(ResponseContent response) {
        // If the activity is finishing, neither the callback nor an error dialog is shown.
        if (activity.isFinishing())
            return;
        if (exception != null || (response != null && response.getStatusCode() != HttpStatus.SC_OK)) {
            if (progressDialog != null)
                progressDialog.dismiss();
            int titleId, messageId;
            // HttpHostConnectException is an IOException, so it must be tested before the general
            // IOException branch.
            if (exception instanceof HttpHostConnectException) {
                titleId = R.string.tryagainorquit_dialog_title_no_internet;
                messageId = R.string.tryagainorquit_dialog_message_no_internet;
            }
            else if (exception instanceof IOException) {
                titleId = R.string.tryagainorquit_dialog_title_connection_error;
                messageId = R.string.tryagainorquit_dialog_message_connection_error;
            }
            else if (exception instanceof WifiLoginNeeded) {
                titleId = R.string.tryagainorquit_dialog_title_wifi_logon;
                messageId = R.string.tryagainorquit_dialog_message_wifi_logon;
            }
            else if (exception != null) {
                titleId = R.string.tryagainorquit_dialog_title_other_error;
                messageId = R.string.tryagainorquit_dialog_title_other_error;
            }
            else {
                titleId = R.string.tryagainorquit_dialog_title_connection_error;
                messageId = R.string.tryagainorquit_dialog_message_connection_error;
            }
            GuezzUtils.showTryAgainOrQuitDialog(activity, titleId, messageId, new TryAgainCallback() {
                public void tryAgain() {
                    // A new task is created because an AsyncTask instance can execute only once.
                    new HttpAsyncTask<A, B, C>(activity, callback, url, useCache, progressMessageId).execute();
                }
            });
            return;
        }
        try {
            callback.processHttpResponse(activity, response.getContent(), url, useCache);
        } finally {
            if (progressDialog != null)
                progressDialog.dismiss();
        }
    }
    
    /**
     * Returns a fresh task with the same arguments, since an AsyncTask instance can be executed
     * only once.
     */
    public HttpAsyncTask<A, B, C> newInstance() {
        return new HttpAsyncTask<A, B, C>(activity, callback, url, useCache, progressMessageId);
    }
    
}

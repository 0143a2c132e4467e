/*
 * Holds one statically configured HTTP client that every request in the app shares, plus helpers
 * built on it that fetch raw responses, streams, JSON objects and bitmaps. JSON objects and
 * bitmaps can be kept in two LRU caches keyed by URL, and a daemon timer empties both every hour.
 * Asynchronous requests go through HttpAsyncTask, whose JSON callback writes into the same JSON
 * cache that executeJSONRequest reads. Any helper that returns a response or stream leaves the
 * caller responsible for consuming it so the pooled connection is freed.
 */
package com.quabevel.guezz.rijksmuseum.http;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.support.v4.util.LruCache;
import android.util.Log;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpHost;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpStatus;
import ch.boye.httpclientandroidlib.HttpVersion;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.conn.params.ConnManagerParams;
import ch.boye.httpclientandroidlib.conn.params.ConnPerRouteBean;
import ch.boye.httpclientandroidlib.conn.params.ConnRoutePNames;
import ch.boye.httpclientandroidlib.conn.scheme.PlainSocketFactory;
import ch.boye.httpclientandroidlib.conn.scheme.Scheme;
import ch.boye.httpclientandroidlib.conn.scheme.SchemeRegistry;
import ch.boye.httpclientandroidlib.impl.client.AbstractHttpClient;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.conn.tsccm.ThreadSafeClientConnManager;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;
import ch.boye.httpclientandroidlib.params.HttpProtocolParams;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Http {
        
    private static final boolean DEBUG = false;
    
    /**
     * Matches "charset=" in any letter case, allows spaces and an opening quote, and captures up
     * to the next space, semicolon or quote.
     */
    private static final Pattern charsetPattern = Pattern.compile("(?i)\\bcharset=\\s*\"?([^\\s;\"]*)");
    /**
     * The capacity of 2,097,152 is counted in bytes because sizeOf below reports each bitmap's
     * byte size.
     */
    private static LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(2 * 1024 * 1024) { // 2 MB
        
        @Override
        protected int sizeOf(String k, Bitmap v) {
            // Pixel memory is bytes per row times rows; a 100x100 ARGB_8888 bitmap gives 400 * 100
            // = 40,000 bytes, so about 52 of them fit.
            return v.getRowBytes() * v.getHeight();
        }

    };
    
    /**
     * There is no sizeOf override here, so each entry counts as one and at most 64 objects are
     * kept.
     */
    private static LruCache<String, JSONObject> jsonCache = new LruCache<String, JSONObject>(64);
    /**
     * 60 * 60 * 1000 = 3,600,000 ms.
     */
    private static final int CACHE_TIMEOUT = 60 * 60 * 1000; // 1 hour
    /**
     * A daemon thread, so the timer does not keep the process alive.
     */
    private static Timer cacheTimer = new Timer(true);
    static {
        // The first run is after one hour and then every hour, and it clears everything whatever
        // its age, so an entry lives anywhere from moments up to an hour.
        cacheTimer.schedule(
            new TimerTask() {

                @Override
                public void run() {
                  synchronized(bitmapCache) {
                      bitmapCache.evictAll();
                  }
                  synchronized(jsonCache) {
                      jsonCache.evictAll();
                  }
                }

            },
            CACHE_TIMEOUT,
            CACHE_TIMEOUT
        );
    }
    
    /**
     * Built once in the static block below; updateProxySettings later changes its parameters in
     * place, which affects every later request.
     */
    private static final AbstractHttpClient httpClient;
    
    static {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only plain "http" on port 80 is registered with the connection manager.
        schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));

        final HttpParams httpParams = new BasicHttpParams();
        // At most 5 connections per route and 5 in total, so a sixth concurrent request waits
        // until a pooled connection is released.
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(5));
        ConnManagerParams.setMaxTotalConnections(httpParams, 5);
        
        // Set the timeout in milliseconds until a connection is established.
        // The default value is zero, that means the timeout is not used. 
        int timeoutConnection = 15000;
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT) 
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 15000;
        HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
        
        // Determines whether Nagle's algorithm is to be used. 
        HttpConnectionParams.setTcpNoDelay(httpParams, true);
        
        // Pooled connections are reused without the per-request stale check, which saves its cost
        // on each request.
        HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
    
        // Sets the size of the internal buffer used to buffer data read from the underlying InputStream.
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
     
        HttpProtocolParams.setUserAgent(httpParams, "Guezz/1.0");
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
     
        // The thread-safe manager lets AsyncTasks on different threads share this one client.
        final ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        
        httpClient = new DefaultHttpClient(cm, httpParams);
        // GuezzHttpRequestRetryHandler, constructed with 3, decides whether failed requests are
        // retried.
        httpClient.setHttpRequestRetryHandler(new GuezzHttpRequestRetryHandler(3));
        httpClient.addRequestInterceptor(new GuezzHttpLogRequestInterceptor());
        httpClient.addResponseInterceptor(new GuezzHttpLogResponseInterceptor());
        
    }
    
    public static HttpClient getHttpClient() {
        return httpClient;
    }
    
    /**
     * Updates proxy settings
     * 
     * @param ctx
     */
    public static void updateProxySettings(Context ctx) {
      if (ctx != null) {
          // These are the shared client's own parameters, so the proxy choice applies to all later
          // requests.
          final HttpParams httpParams = httpClient.getParams();
          ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
          NetworkInfo nwInfo = connectivity.getActiveNetworkInfo();
          // When there is no active network, the current proxy setting is left unchanged.
          if (nwInfo != null) {
              Log.i("Guezz", "Updating proxy settings: " + nwInfo.toString());
            // Only mobile connections get a proxy; any other network type clears it.
            if (nwInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
              String proxyHost = Proxy.getHost(ctx);
              if (proxyHost == null) proxyHost = Proxy.getDefaultHost();
              int proxyPort = Proxy.getPort(ctx);
              // -1 means no port is configured, so the default port is tried next.
              if (proxyPort == -1) proxyPort = Proxy.getDefaultPort();        
              // Both a host and a port are required; if, say, the host is still null, the proxy is
              // cleared.
              if (proxyHost != null && proxyPort > -1) {
                HttpHost proxy = new HttpHost(proxyHost, proxyPort);
                httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
              }
              else {
                httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, null);  
              }
            }
            else {
              httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, null);
            }
         }
      }
    }

    /**
     * Checks app is connected to the Internet
     * 
     * @param ctx
     * @return true if an active network is connected
     */
    public static boolean isInternetAvailable(Context ctx) {
      // ctx must be non-null here, unlike in updateProxySettings.
      ConnectivityManager cm =
          (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo netInfo = cm.getActiveNetworkInfo();
      return ((netInfo != null) && netInfo.isConnected());
    }
    
    /**
     * Exposed so HttpAsyncTaskJSONObjectCallback can store parsed responses that
     * executeJSONRequest later serves.
     */
    public static LruCache<String, JSONObject> getJsonCache() {
        return jsonCache;
    }
    
    /**
     * The caller owns the returned entity and must consume it, or the connection stays leased from
     * the pool of 5.
     */
    public static HttpResponse getHttpResponse(String url) throws ClientProtocolException, IOException {
        HttpGet request = new HttpGet(url);
        return httpClient.execute(request);
    }
    
    /**
     * On 200 the entity stream is returned and closing it frees the connection; any other status,
     * such as 404, throws "HTTP error executing request (404)".
     */
    public static InputStream getInputStream(String url) throws ClientProtocolException, IOException {
        HttpResponse httpResponse = getHttpResponse(url);
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        if (statusCode == HttpStatus.SC_OK) {
            HttpEntity httpEntity = httpResponse.getEntity();
            return httpEntity.getContent();
        }
        // The error body is read away so the pooled connection is released.
        EntityUtils.consume(httpResponse.getEntity());
        throw new IOException(String.format("HTTP error executing request (%d)", statusCode));
    }
    
    /**
     * A cache hit returns the same JSONObject instance that was stored, with no network call.
     */
    public static JSONObject getJSONObject(String url, boolean cacheResult) throws ClientProtocolException, IOException, JSONException {
        if (cacheResult) {
            JSONObject obj = jsonCache.get(url);
            if (obj != null)
                return obj;
        }
        HttpGet request = new HttpGet(url);
        HttpResponse httpResponse = httpClient.execute(request);
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        if (statusCode == HttpStatus.SC_OK) {
            HttpEntity httpEntity = httpResponse.getEntity();
            InputStream is = httpEntity.getContent();
            StringBuilder sb = new StringBuilder();
            // The body is always decoded as UTF-8, and lines are joined without newlines, which
            // JSON treats as insignificant whitespace.
            BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            try {
                while ((line = r.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException ioe) {
                throw ioe;
            } finally {
                // Closing the reader closes the entity stream, which returns the connection to the
                // pool.
                r.close();
            }
            // A parse failure throws JSONException before anything is cached.
            JSONObject jObj = new JSONObject(sb.toString());
            if (cacheResult)
                jsonCache.put(url, jObj);
            return jObj;
        }
        // The error body is read away so the pooled connection is released.
        EntityUtils.consume(httpResponse.getEntity());
        throw new IOException(String.format("HTTP error executing request (%d)", statusCode));
    }
    
    public static JSONObject getJSONObject(String url) throws ClientProtocolException, IOException, JSONException {
        return getJSONObject(url, true);
    }

    public static Bitmap getBitmapFromCache(String url) {
        return bitmapCache.get(url);
    }
    
    /**
     * The status code is not inspected: whatever body arrives is handed to the decoder, and null
     * comes back when it doesn't decode or when an IOException occurs; null bitmaps are never
     * cached.
     */
    public static Bitmap getBitmapFromUrl(String url, boolean cacheResult) {
        if (cacheResult) {
            Bitmap bmp = getBitmapFromCache(url);
            if (bmp != null)
                return bmp;
        }
        HttpGet request = new HttpGet(url);
        Bitmap bitmap = null;
        try {
            HttpResponse httpResponse = httpClient.execute(request);
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                InputStream inputStream = null;
                try {
                    inputStream = entity.getContent();
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    if (cacheResult && bitmap != null)
                        bitmapCache.put(url, bitmap);
                }
                finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    // Reads away any remaining content so the connection can return to the pool.
                    entity.consumeContent();
                }
            }
        
        } catch (IOException e) {
            // Aborting drops the connection rather than returning a half-read one to the pool.
            request.abort();
            Log.e("Guezz", String.format("Error dowloading bitmap from %s", url), e);
        }
        return bitmap;
    }
    
    public static Bitmap getBitmapFromUrl(String url) {
        return getBitmapFromUrl(url, true);
    }
    
    /**
     * For "text/html; charset=\"utf-8\"" the captured "utf-8" becomes "UTF-8"; with a null header
     * or no charset parameter it returns null.
     */
    public static String getCharsetFromContentType(String contentType) {
        String charset = null;
        if (contentType != null) {
             Matcher m = charsetPattern.matcher(contentType);
             if (m.find())
                charset = m.group(1).trim().toUpperCase(Locale.ENGLISH);
        }
        return charset;
    }
    
    /**
     * Results are never cached, and a progressMsgId of -1 shows no progress dialog.
     */
    public static void executeInputStreamRequest(Activity activity, String url, int progressMsgId, HttpAsyncTaskInputStreamCallback callback) {
        HttpAsyncTask<Void, Void, HttpResponse> httpAsyncTask =
            new HttpAsyncTask<Void, Void, HttpResponse>(activity, callback, url, false, progressMsgId);
        httpAsyncTask.execute();        
    }
    
    public static void executeJSONRequest(Activity activity, String url, boolean cacheResult, int progressMsgId, HttpAsyncTaskJSONObjectCallback callback) {
        // On a cache hit the callback runs at once on the calling thread, with no dialog and no
        // task.
        if (cacheResult) {
            JSONObject obj = jsonCache.get(url);
            if (obj != null) {
                callback.processJSONResponse(obj);
                return;
            }
        }
        HttpAsyncTask<Void, Void, HttpResponse> httpAsyncTask =
            new HttpAsyncTask<Void, Void, HttpResponse>(activity, callback, url, cacheResult, progressMsgId);
        httpAsyncTask.execute();        
    }
    
}

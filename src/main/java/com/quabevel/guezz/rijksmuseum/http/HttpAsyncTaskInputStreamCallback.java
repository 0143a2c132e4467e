/*
 * Passes only the raw body bytes on to processInputStreamResponse and ignores the activity, the
 * URL and the cache flag.
 */
package com.quabevel.guezz.rijksmuseum.http;

import android.app.Activity;

public abstract class HttpAsyncTaskInputStreamCallback implements HttpAsyncTaskCallback {

    @Override
    public void processHttpResponse(Activity activity, byte[] responseContent, String url, boolean useCache) {
        processInputStreamResponse(responseContent);
    }
    
    public abstract void processInputStreamResponse(byte[] responseContent);

}

/*
 * Receives the buffered response body together with the request's context.
 */
package com.quabevel.guezz.rijksmuseum.http;

import android.app.Activity;

public interface HttpAsyncTaskCallback {
    public void processHttpResponse(Activity activity, byte[] responseContent, String url, boolean useCache); 
}

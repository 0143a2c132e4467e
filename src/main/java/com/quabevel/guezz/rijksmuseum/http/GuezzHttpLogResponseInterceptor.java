/*
 * Logs the status line of every response the shared client receives, such as "HTTP/1.1 200 OK", at
 * debug level under the "Guezz" tag.
 */
package com.quabevel.guezz.rijksmuseum.http;

import android.util.Log;

import ch.boye.httpclientandroidlib.HttpException;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpResponseInterceptor;
import ch.boye.httpclientandroidlib.protocol.HttpContext;

import java.io.IOException;

public class GuezzHttpLogResponseInterceptor implements HttpResponseInterceptor {

    public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
        Log.d("Guezz",  response.getStatusLine().toString());
    }

}

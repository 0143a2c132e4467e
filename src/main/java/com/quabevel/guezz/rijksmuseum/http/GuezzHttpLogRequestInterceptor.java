/*
 * Logs the request line of every request the shared client sends, such as "GET /path HTTP/1.1", at
 * debug level under the "Guezz" tag.
 */
package com.quabevel.guezz.rijksmuseum.http;

import android.util.Log;

import ch.boye.httpclientandroidlib.HttpException;
import ch.boye.httpclientandroidlib.HttpRequest;
import ch.boye.httpclientandroidlib.HttpRequestInterceptor;
import ch.boye.httpclientandroidlib.protocol.HttpContext;

import java.io.IOException;

public class GuezzHttpLogRequestInterceptor implements HttpRequestInterceptor {

    @Override
    public void process(HttpRequest request, HttpContext context)
            throws HttpException, IOException {
        Log.d("Guezz", request.getRequestLine().toString());
    }

}

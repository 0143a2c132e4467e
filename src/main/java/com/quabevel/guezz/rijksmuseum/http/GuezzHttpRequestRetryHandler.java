package com.quabevel.guezz.rijksmuseum.http;

import ch.boye.httpclientandroidlib.impl.client.DefaultHttpRequestRetryHandler;

/**
 * Retries a failed request up to the given number of times, but not once it was fully sent.
 */
public class GuezzHttpRequestRetryHandler extends DefaultHttpRequestRetryHandler {

    public GuezzHttpRequestRetryHandler(int retryCount) {
        // false: a request that was fully sent is never retried, even while retries remain.
        super(retryCount, false);
    }

}

/*
 * Decodes the body as UTF-8 JSON and stores it in Http's shared JSON cache when useCache is set,
 * so later executeJSONRequest calls get it without a network request. It then calls
 * processJSONResponse. Any exception, including one thrown by processJSONResponse itself, is
 * rethrown as a GuezzException built with the activity.
 */
package com.quabevel.guezz.rijksmuseum.http;

import android.app.Activity;

import com.quabevel.guezz.rijksmuseum.exception.GuezzException;

import org.json.JSONObject;

public abstract class HttpAsyncTaskJSONObjectCallback implements HttpAsyncTaskCallback {

    @Override
    public void processHttpResponse(Activity activity, byte[] responseContent, String url, boolean useCache) {
        try {
            JSONObject json = new JSONObject(new String(responseContent, "UTF-8"));
            if (useCache)
                Http.getJsonCache().put(url, json);
            processJSONResponse(json);
        } catch(Exception e) {
            throw new GuezzException(activity, e);
        }
    }
    
    public abstract void processJSONResponse(JSONObject json);

}

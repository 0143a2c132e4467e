/*
 * Pairs a buffered response body with its HTTP status code, passed from HttpAsyncTask's worker
 * thread to its completion step.
 */
package com.quabevel.guezz.rijksmuseum.http;

public class ResponseContent {
    
    private byte[] content;
    private int statusCode;
    
    public ResponseContent(byte[] content, int statusCode) {
        this.content = content;
        this.statusCode = statusCode;
    }

    public byte[] getContent() {
        return content;
    }

    public int getStatusCode() {
        return statusCode;
    }
    
}

package com.landaza.generic.interfaces;

/**
 * Receives the url found for a key, or the error when there is none.
 */
public interface GetUrlCallback {

    void onUrlFound(String url);

    void onError(String message, int code);
}

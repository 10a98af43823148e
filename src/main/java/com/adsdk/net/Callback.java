package com.adsdk.net;

/**
 * Receives the result of a request on the main thread, with the code the request was made with.
 */
public interface Callback<T> {
    /**
     * requestCode lets one callback tell apart several requests it receives.
     */
    void onResponse(T response, int requestCode);
}

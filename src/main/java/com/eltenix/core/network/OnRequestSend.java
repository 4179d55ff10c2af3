/*
 * Callback interface receiving the Response that a CoreAsyncTask produces after sending.
 */
package com.eltenix.core.network;

public interface OnRequestSend {
    void OnSend(Response response);
}

/*
 * Holds the HTTP status code, the response body text and an optional redirect URL for one request.
 * Code 0 with an empty message is what CoreAsyncTask builds for every failure.
 */
package com.eltenix.core.network;

import com.eltenix.core.utils.log.CoreLog;

public class Response {

    public static final String TAG = "Response";
    public static final int CODE_OK = 200;

    private int responseCode;
    private String responseMessage;
    private String redirectUrl;

    public Response(int code, String message) {
        responseCode = code;
        responseMessage = message;
        // Every construction logs the code, including failure responses.
        CoreLog.d("ElteNix", "Request send. Code: " + responseCode);
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    @Override
    public String toString() {
        return "Code: " + responseCode + " Message: " + responseMessage;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }
}

/*
 * Runs one Request on a background thread and delivers the Response to an OnRequestSend listener
 * on the main thread. doInBackground first checks the INTERNET permission against the SDKClient
 * context. performRequest then opens an HttpURLConnection to Request.getFullUrl, writes the
 * gzipped body for POST requests, reads the whole body with readStream and wraps the status and
 * text in a Response. Any failure, including a missing permission, comes back as a Response with
 * code 0 and an empty message rather than as an exception.
 */
package com.eltenix.core.network;

import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CoreAsyncTask extends AsyncTask<Request, Object, Response> {

    public static final String TAG = "CoreAsyncTask";
    private OnRequestSend listener;

    public CoreAsyncTask(OnRequestSend listener) {
        super();
        this.listener = listener;
    }

    @Override
    protected Response doInBackground(Request... params) {
        Request req = params[0];
        Response res = null;

        // The permission is checked before any network access; if it is missing, the task returns
        // a code 0 Response without calling performRequest.
        if(SDKClient.getInstance().getContext().checkCallingOrSelfPermission(android.Manifest.permission.INTERNET)
                != PackageManager.PERMISSION_GRANTED) {
            CoreLog.e("ElteNix", "Permission denied (missing INTERNET permission?)");
            res = new Response(0, "");
        } else {
            // A null request leaves res null, so the listener receives null.
            if(req != null) {
                res = performRequest(req);
            }
        }

        return res;
    }

    @Override
    protected void onPostExecute(Response response) {
        super.onPostExecute(response);
        if(listener != null) {
            listener.OnSend(response);
        }
    }

    private Response performRequest(Request request){
        Response res;
        HttpURLConnection conn = null;

        try {
            URL url = new URL(request.getFullUrl());
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10 * 1000);
            // A request that waits for a redirect reads it itself instead of following it.
            conn.setInstanceFollowRedirects(!request.isWaitRedirect());
            CoreLog.d("ElteNix", "URL: " + url.toString());

            // The body is sent only for POST requests that have data; the log shows the
            // uncompressed bytes, while the GZIP-compressed form is what gets written.
            if(request.getHttpMethod() == HttpMethod.POST && request.getPostData() != null){
                CoreLog.d("ElteNix", "POST: " + new String(request.getPostData()));

                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(request.getZippedPostData());
                os.flush();
                os.close();
            }

            CoreLog.d("ElteNix", "Code: " + conn.getResponseCode());
            // HttpURLConnection.getInputStream throws for error status codes such as 404, which
            // lands in the catch block and yields code 0 rather than the real status.
            String responseMessage = readStream( conn.getInputStream());
            CoreLog.d("ElteNix", "Response: " + responseMessage);

            res = new Response(conn.getResponseCode(), responseMessage);

            // The Location header is read only when the request asked for it; otherwise
            // redirectUrl stays null.
            if(request.isWaitRedirect()){
                res.setRedirectUrl(conn.getHeaderField("Location"));
            }

            return res;
        } catch (Exception exception){
            exception.printStackTrace();
            CoreLog.e("ElteNix", exception.toString());
            return new Response(0, "");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Reads until read reports end of stream (-1), then decodes the collected bytes with the
     * platform default charset.
     */
    private static String readStream(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        while (true) {
            int count = inputStream.read(buffer);
            if (count <= 0) {
                break;
            }
            byteArrayOutputStream.write(buffer, 0, count);
        }
        return new String(byteArrayOutputStream.toByteArray());
    }
}

/*
 * Describes one HTTP call: a base URL, optional body bytes, sorted query parameters, and flags for
 * signing and redirect capture. Supplying a body through the constructor or setPostData switches
 * the method to POST; otherwise it stays GET. CoreAsyncTask reads getFullUrl for the address and
 * getZippedPostData for the body, so parameters and flags must be set before the request is
 * executed.
 */
package com.eltenix.core.network;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.encoding.UrlEncoder;
import com.eltenix.core.utils.log.CoreLog;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

public class Request {

    public static final String TAG = "Request";

    private String url;
    private byte[] postData;
    /**
     * TreeMap keeps keys in ascending order, so the query string and the set passed to the signer
     * come out in the same order whatever the insertion order.
     */
    private TreeMap<String, Object> parameters;
    private HttpMethod httpMethod = HttpMethod.GET;
    private boolean needSigned = false;
    private boolean waitRedirect = false;

    public Request(String url, byte[] postData) {
        httpMethod = HttpMethod.POST;
        this.url = url;
        this.postData = postData;

        parameters = new TreeMap<String, Object>();
    }

    public Request(String url) {
        this.url = url;

        parameters = new TreeMap<String, Object>();
    }

    public void addParameter(String key, Object value){
        // Null keys or values are dropped silently; a repeated key replaces the earlier value.
        if(key != null && value != null){
            parameters.put(key, value);
        }
    }

    public String getUrl() {
        return url;
    }

    public byte[] getPostData() {
        return postData;
    }

    /**
     * Compresses the body with GZIP in memory; if compression throws, the uncompressed postData is
     * returned instead, so a null body yields null.
     */
    public byte[] getZippedPostData(){
        byte[] res = postData;
        try{
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gos = new GZIPOutputStream(bos);
            gos.write(postData);
            gos.flush();
            gos.close();
            res = bos.toByteArray();
            bos.close();
        } catch (Exception e){
            CoreLog.e("ElteNix", "", e);
        }

        return res;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public boolean isNeedSigned() {
        return needSigned;
    }

    public void setPostData(byte[] postData) {
        httpMethod = HttpMethod.POST;
        this.postData = postData;
    }

    public String getFullUrl() {

        StringBuilder answer = new StringBuilder();

        // Builds "?k1=v1&k2=v2&" with each value URL-encoded as UTF-8 and each key appended as is;
        // the trailing ampersand is either trimmed below or followed by the signature.
        if(parameters.size() > 0){
            answer.append("?");
            try {
                for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
                    answer.append(parameter.getKey());
                    answer.append("=");
                    answer.append(parameter.getValue() == null ? "" : UrlEncoder.encode(parameter.getValue().toString(), "UTF-8"));
                    answer.append("&");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Example: parameters {b=2, a=1} unsigned give url + "/?a=1&b=2"; signed, they give url +
        // "/?a=1&b=2&s=" followed by the RequestSigner.sign result over the parameters, body and
        // secret key. Signed with no parameters, they give url + "/?s=" and the signature.
        if(needSigned && SDKClient.getInstance().getSecretKey() != null){
            String secretKey = SDKClient.getInstance().getSecretKey();
            if(answer.length() == 0){
                answer.append("?");
            }
            answer.append("s");
            answer.append("=");
            answer.append(RequestSigner.sign(parameters, postData, secretKey));
        } else if(answer.length() > 0){
            answer.deleteCharAt(answer.length() - 1);
        }

        return (answer.length() == 0) ? url : url + "/" + answer.toString();
    }

    public void setNeedSigned(boolean needSigned) {
        this.needSigned = needSigned;
    }

    /**
     * Copies every entry of the other request into this one, overwriting values for keys both
     * share.
     */
    public void copyParametersFromRequest(Request request){
        for (Map.Entry<String, Object> param : request.parameters.entrySet()) {
            parameters.put(param.getKey(), param.getValue());
        }
    }

    public void setNeedRedirect(boolean waitRedirect) {
        this.waitRedirect = waitRedirect;
    }

    public boolean isWaitRedirect(){
        return waitRedirect;
    }
}

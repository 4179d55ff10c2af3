/*
 * Signs a request: the MD5 of each "key=value" in key order, then the body, then the app's secret.
 * The server computes the same over what it received and refuses a request whose signature differs.
 */
package com.eltenix.core.network;

import com.eltenix.core.utils.encoding.Md5Utils;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.TreeMap;

public class RequestSigner {

    public static String sign(TreeMap<String, Object> parameters, byte[] postData, String secretKey) {
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
            data.append(parameter.getKey()).append('=').append(parameter.getValue());
        }
        if (postData != null)
            data.append(new String(postData, Charset.forName("UTF-8")));
        data.append(secretKey);
        return Md5Utils.md5(data.toString());
    }
}

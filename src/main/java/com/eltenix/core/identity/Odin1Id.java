/*
 * ODIN-1, the open device identifier: the lowercase hex SHA-1 of the device's Android ID. Null when
 * there is no context or no Android ID.
 */
package com.eltenix.core.identity;

import android.content.Context;

import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.encoding.Md5Utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class Odin1Id {

    public static String getOdin1(Context context) {
        if (context == null) return null;
        String androidId = DeviceUtils.getAndroidID(context);
        if (androidId == null) return null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            return Md5Utils.toHex(digest.digest(androidId.getBytes(Charset.forName("ISO-8859-1"))));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

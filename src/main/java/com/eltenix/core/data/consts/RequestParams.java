/*
 * Shared string keys for request parameters, such as id, uid and cuid.
 */
package com.eltenix.core.data.consts;

public class RequestParams {
    public final static String ID = "id";
    public final static String PREV = "prev";
    public final static String UID = "uid";
    public final static String PREV_CUID = "pcuid";
    public final static String CUID = "cuid";
    public final static String SECRET = "s";
    public final static String FIRST_LAUNCH = "f";
}

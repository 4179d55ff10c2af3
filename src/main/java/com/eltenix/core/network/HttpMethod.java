/*
 * The HTTP methods a Request is sent with.
 */
package com.eltenix.core.network;

public enum HttpMethod {
    GET,
    POST
}

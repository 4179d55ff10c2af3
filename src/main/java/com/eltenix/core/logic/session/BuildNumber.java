/*
 * Declares a class that holds only a private log tag constant.
 */
package com.eltenix.core.logic.session;

public class BuildNumber {
    private static final String TAG = "BuildNumber";
}

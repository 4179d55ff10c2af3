/*
 * Callback interface that delivers a presumed local time as a long.
 */
package com.eltenix.cheat.listener;

public interface OnTimeListener {
    void onTime(long presumedLocalTime);
}

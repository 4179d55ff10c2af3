/*
 * What opening a push does: open a URL in the browser or share a text.
 */
package com.eltenix.push.logic.notification;

public enum ActionType {
    URL,
    SHARE;

    /**
     * Null for a missing or unknown name.
     */
    public static ActionType fromString(String name) {
        try {
            return name == null ? null : valueOf(name.toUpperCase(java.util.Locale.US));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

/*
 * Ordered verbosity settings. CoreLog compares ordinals, so the declaration order decides which
 * levels each setting enables.
 */
package com.eltenix.core.utils.log;

public enum LogLevel {
    No,
    Verbose,
    Debug,
    Info,
    Warn,
    Error,
    Assert
}

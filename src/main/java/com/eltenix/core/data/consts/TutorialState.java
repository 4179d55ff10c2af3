package com.eltenix.core.data.consts;

/**
 *	Tutorial state values.
 */
public class TutorialState {
    /** User has started the tutorial */
    public static final int Start = -1;
    /** User has skipped the tutorial */
    public static final int Skipped = 0;
    /** User has finished the tutorial */
    public static final int Finish = -2;
}

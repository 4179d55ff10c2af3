/*
 * Rounds to a number of decimal places with Math.round: 1.2345 at 2 places scales to 123.45,
 * rounds to 123, and gives 1.23.
 */
package com.eltenix.core.utils;

public class NumberUtils {
	
	public static double roundTo(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
	}
	
}

/*
 * Maps an integer code to an AccrualType: 1 means Purchased, while 0 and every other value fall
 * back to Earned.
 */
package com.eltenix.core.utils.ue4;

import com.eltenix.core.data.consts.AccrualType;

public class CurrencyAccrualWrapper {

    public static AccrualType getTypeFromOrdinal(int id) {
        switch (id) {
            case 0:
                return AccrualType.Earned;
            case 1:
                return AccrualType.Purchased;
            default:
                return AccrualType.Earned;
        }
    }
}

/*
 * Separates earned currency from purchased currency in accrual events.
 */
package com.eltenix.core.data.consts;

public enum AccrualType {
    Earned,
    Purchased
}

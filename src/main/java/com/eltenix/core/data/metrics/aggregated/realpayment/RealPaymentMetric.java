/*
 * A payment of real money ("rp"), one record a transaction.
 */
package com.eltenix.core.data.metrics.aggregated.realpayment;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

import java.util.HashMap;

public class RealPaymentMetric extends AggregatedMetric {
    private static final long serialVersionUID = 1L;

    public RealPaymentMetric(String currencyCode, String transactionId, float amount, String itemName) {
        // Keyed by transaction id, so two payments with id "order-1" merge into one record with
        // count 2, taking the newer values because no field is summed.
        super("Real payment", "rp", transactionId, record(currencyCode, transactionId, amount, itemName));
    }

    private static HashMap<String, Object> record(String currencyCode, String transactionId, float amount, String itemName) {
        HashMap<String, Object> record = new HashMap<>();
        record.put("currency", currencyCode);
        record.put("transactionId", transactionId);
        // The amount is stored under "price".
        record.put("price", amount);
        record.put("name", itemName);
        return record;
    }
}

/*
 * A currency accrual ("ca"). Accruals reach the server as the earned and bought totals of a level;
 * the metric's code tells whether the configuration allows them.
 */
package com.eltenix.core.data.metrics.aggregated.currencyaccrual;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

import java.util.HashMap;

public class CurrencyAccrualMetric extends AggregatedMetric {
    private static final long serialVersionUID = 1L;

    public CurrencyAccrualMetric(float amount, String currencyName) {
        super("Currency accrual", "ca", currencyName, record(amount, currencyName));
    }

    private static HashMap<String, Object> record(float amount, String currencyName) {
        HashMap<String, Object> record = new HashMap<>();
        record.put("currency", currencyName);
        record.put("amount", amount);
        return record;
    }
}

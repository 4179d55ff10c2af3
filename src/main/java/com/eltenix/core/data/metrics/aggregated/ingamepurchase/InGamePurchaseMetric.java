/*
 * A purchase of an in-game item for in-game currency ("ip"), counted per item and currency with
 * the price and amount summed.
 */
package com.eltenix.core.data.metrics.aggregated.ingamepurchase;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

import java.util.HashMap;

public class InGamePurchaseMetric extends AggregatedMetric {
    private static final long serialVersionUID = 1L;

    public InGamePurchaseMetric(String itemName, String itemType, int itemPrice, int amount, String currencyName) {
        // Records key on item, type and currency, so "sword", "weapon", "gold" gives
        // "sword:weapon:gold"; purchases with the same key merge.
        super("In-game purchase", "ip", itemName + ":" + itemType + ":" + currencyName, record(itemName, itemType, itemPrice, amount, currencyName));
    }

    private static HashMap<String, Object> record(String itemName, String itemType, int itemPrice, int amount, String currencyName) {
        HashMap<String, Object> record = new HashMap<>();
        record.put("name", itemName);
        record.put("type", itemType);
        record.put("price", itemPrice);
        record.put("amount", amount);
        record.put("currency", currencyName);
        return record;
    }

    @Override
    protected boolean isSummed(String field) {
        // These two fields add up as doubles on merge. For example, two buys of sword at price 40
        // and amount 1 merge into price 80.0, amount 2.0 and count 2.
        return field.equals("price") || field.equals("amount");
    }
}

package com.beltevan.bridge.beltevan;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Map;

/**
 * One donation as the Beltevan API reports it.
 */
public class Donation {

    private final long id;
    private final BigDecimal amountLtc;
    private final Instant creditedAt;
    private final Map<String, String> fields;
    private final String rawJson;

    public Donation(long id, BigDecimal amountLtc, Instant creditedAt, Map<String, String> fields, String rawJson) {
        this.id = id;
        this.amountLtc = amountLtc;
        this.creditedAt = creditedAt;
        this.fields = fields;
        this.rawJson = rawJson;
    }

    public long getId() {
        return id;
    }

    /**
     * Null when the API sent no amount.
     */
    public BigDecimal getAmountLtc() {
        return amountLtc;
    }

    /**
     * Null when the API sent no credited time.
     */
    public Instant getCreditedAt() {
        return creditedAt;
    }

    /**
     * The donation's custom fields, name to value.
     */
    public Map<String, String> getFields() {
        return fields;
    }

    /**
     * One custom field's value, or null when the donation does not have it.
     */
    public String field(String name) {
        return fields.get(name);
    }

    /**
     * This donation's JSON object, as stored in the reward row.
     */
    public String getRawJson() {
        return rawJson;
    }
}

package com.beltevan.bridge.config;

import java.math.BigDecimal;

/**
 * One reward rule. Every condition that is set must pass: the match field must hold the match
 * value, and the amount must lie within the inclusive bounds. Unset conditions are skipped.
 */
public class RewardRule {

    private String matchField;
    private String matchValue;
    private BigDecimal minAmountLtc;
    private BigDecimal maxAmountLtc;
    private int itemId;
    private int itemCount;
    private String reason;

    public String getMatchField() {
        return matchField;
    }

    public String getMatchValue() {
        return matchValue;
    }

    public BigDecimal getMinAmountLtc() {
        return minAmountLtc;
    }

    public BigDecimal getMaxAmountLtc() {
        return maxAmountLtc;
    }

    public int getItemId() {
        return itemId;
    }

    public int getItemCount() {
        return itemCount;
    }

    public String getReason() {
        return reason;
    }
}

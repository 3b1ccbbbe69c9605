/*
 * resolve tries each rule in list order through matches and converts the first hit into a matched
 * resolution carrying that rule's item id, count and reason. If nothing hits, including when the
 * rule list is empty, it returns an unmatched resolution whose reason records the donation's
 * amount and fields for the stored row.
 */
package com.beltevan.bridge.core;

import com.beltevan.bridge.beltevan.Donation;
import com.beltevan.bridge.config.RewardRule;

import java.math.BigDecimal;
import java.util.List;

/**
 * Matches a {@link Donation} against an ordered list of {@link RewardRule}s, returning
 * the first rule whose conditions all pass. Pure logic — no DB, no HTTP.
 */
public final class RewardResolver {

    private RewardResolver() {
    }

    public static RewardResolution resolve(Donation donation, List<RewardRule> rules) {
        for (RewardRule rule : rules) {
            if (matches(donation, rule)) {
                return RewardResolution.matched(rule.getItemId(), rule.getItemCount(), rule.getReason());
            }
        }

        return RewardResolution.unmatched(
                "No reward rule matched donation"
                        + " (amount=" + donation.getAmountLtc() + " LTC"
                        + ", fields=" + donation.getFields() + ")");
    }

    private static boolean matches(Donation donation, RewardRule rule) {
        // A rule without a match field skips this test. With one, the donation's value for that
        // field must equal the rule's match value exactly.
        if (rule.getMatchField() != null
                && !rule.getMatchValue().equals(donation.field(rule.getMatchField()))) {
            return false;
        }

        // Both bounds are inclusive and compared with compareTo, which ignores scale. With min 1
        // and max 5, an amount of 5.00 passes, 0.99 fails on the minimum and 5.01 fails on the
        // maximum. Any bound makes a donation without an amount fail.
        if (rule.getMinAmountLtc() != null || rule.getMaxAmountLtc() != null) {
            BigDecimal amount = donation.getAmountLtc();
            if (amount == null) {
                return false;
            }
            if (rule.getMinAmountLtc() != null && amount.compareTo(rule.getMinAmountLtc()) < 0) {
                return false;
            }
            if (rule.getMaxAmountLtc() != null && amount.compareTo(rule.getMaxAmountLtc()) > 0) {
                return false;
            }
        }

        // A rule with no field and no bounds matches every donation, so every rule after it is
        // never reached.
        return true;
    }
}

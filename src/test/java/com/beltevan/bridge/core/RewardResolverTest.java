/*
 * Checks how RewardResolver picks a rule for a donation. Three rules are loaded through the real
 * YAML config path: a tier-gold rule, a 1 to 5 LTC rule, and then a second tier-gold rule that the
 * first one should hide.
 */
package com.beltevan.bridge.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.beltevan.bridge.beltevan.Donation;
import com.beltevan.bridge.config.AppConfig;
import com.beltevan.bridge.config.RewardRule;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RewardResolverTest {
    private List<RewardRule> rules;

    @BeforeEach
    void loadRules(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("rules.yml");
        Files.writeString(file, "rewards:\n"
                + "  - {matchField: tier, matchValue: gold, itemId: 1, itemCount: 10, reason: Gold}\n"
                + "  - {minAmountLtc: 1, maxAmountLtc: 5, itemId: 2, itemCount: 20}\n"
                + "  - {matchField: tier, matchValue: gold, itemId: 3, itemCount: 30}\n");
        rules = AppConfig.load(file).getRewards();
    }

    /**
     * Builds a donation whose only field is the tier. Map.of rejects null, so the tier must always
     * be given.
     */
    private RewardResolution resolve(String amount, String tier) {
        return RewardResolver.resolve(new Donation(1, amount == null ? null : new BigDecimal(amount), null,
                Map.of("tier", tier), "{}"), rules);
    }

    @Test
    void firstPassingRuleWinsAndOtherMatchValueSkipsRule() {
        // Amount 3 with tier gold passes all three rules, and the first one wins.
        assertEquals(RewardResolution.matched(1, 10, "Gold"), resolve("3", "gold"));
        assertEquals(2, resolve("3", "silver").itemId());
    }

    @Test
    void boundsAreInclusiveAndScaleBlind() {
        // 1.0 equals the lower bound 1 under comparison despite its different scale, and 5 sits
        // exactly on the upper bound.
        assertEquals(2, resolve("1.0", "silver").itemId());
        assertEquals(2, resolve("5", "silver").itemId());
        assertEquals(RewardResolution.unmatched("No reward rule matched donation (amount=0.99 LTC, fields={tier=silver})"),
                resolve("0.99", "silver"));
        assertEquals(false, resolve("5.01", "silver").matched());
    }

    @Test
    void donationWithoutAmountFailsBoundedRule() {
        // Without an amount the bounded rule fails, while the gold rule has no bounds and still
        // passes.
        assertEquals(false, resolve(null, "silver").matched());
        assertEquals(1, resolve(null, "gold").itemId());
    }
}

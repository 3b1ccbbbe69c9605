package com.beltevan.bridge.core;

/**
 * The outcome of matching a single {@link com.beltevan.bridge.beltevan.Donation} against the
 * configured {@link com.beltevan.bridge.config.RewardRule}s. Either {@link #matched(int, int, String)
 * resolved into an item to deliver}, or {@link #unmatched(String) left unresolved} with a
 * human-readable reason recorded against the stored reward.
 */
public record RewardResolution(
        int itemId,
        int itemCount,
        String reason,
        boolean matched,
        String failureReason) {

    /**
     * A matched resolution always has a null failureReason.
     */
    public static RewardResolution matched(int itemId, int itemCount, String reason) {
        return new RewardResolution(itemId, itemCount, reason, true, null);
    }

    /**
     * Item id and count are 0 and reason is null. Callers must check matched() before using the
     * item fields.
     */
    public static RewardResolution unmatched(String failureReason) {
        return new RewardResolution(0, 0, null, false, failureReason);
    }
}

package com.beltevan.bridge.db;

import java.time.Instant;

/**
 * One pending claim request row: a field value waiting for its donations to be synced.
 */
public record ClaimRequest(long id, String fieldValue, Instant requestedAt) {
}

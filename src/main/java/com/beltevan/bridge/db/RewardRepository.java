/*
 * upsertPending builds one INSERT … ON DUPLICATE KEY UPDATE per call and binds nine parameters
 * from the donation, the resolution and the claim's field value. The null-aware helpers bind a
 * typed SQL NULL for absent values. The caller owns the connection, and nothing here commits, so
 * when the row becomes durable follows the connection's commit mode.
 */
package com.beltevan.bridge.db;

import com.beltevan.bridge.beltevan.Donation;
import com.beltevan.bridge.core.RewardResolution;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;

/**
 * Persists reward rows, one per donation. A donation_id that already exists leaves
 * the row's {@code status} untouched; only its raw payload is refreshed.
 */
public class RewardRepository {

    /**
     * These are the only two status values this class writes: 0 for a matched donation and 2 when
     * no rule matched.
     */
    private static final int STATUS_PENDING = 0;
    private static final int STATUS_FAILED = 2;

    private final String table;

    public RewardRepository(String table) {
        this.table = table;
    }

    /**
     * Inserts a row for this donation ({@code status = 0} when a rule matched, {@code 2}
     * otherwise), leaving {@code status}, {@code item_id}, and {@code item_count}
     * untouched on re-discovery.
     */
    public void upsertPending(Connection con, Donation donation, RewardResolution resolution, String charName) throws SQLException {
        // The table name is concatenated because identifiers cannot be bound as parameters. On a
        // duplicate donation_id only raw_payload changes, so status, item and reason from the
        // first insert stay in place even if the rules change later.
        String sql = "INSERT INTO " + table
                + " (donation_id, item_id, item_count, char_name, status, reason, amount_ltc, credited_at, raw_payload)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"
                + " ON DUPLICATE KEY UPDATE raw_payload = VALUES(raw_payload)";

        try (PreparedStatement statement = con.prepareStatement(sql)) {
            statement.setLong(1, donation.getId());
            statement.setInt(2, resolution.itemId());
            // An unmatched resolution carries item id 0 and count 0, and these are stored next to
            // status 2.
            statement.setInt(3, resolution.itemCount());
            setStringOrNull(statement, 4, charName);
            statement.setInt(5, resolution.matched() ? STATUS_PENDING : STATUS_FAILED);
            // The reason column holds the rule's reason for a match and the failure explanation
            // otherwise, so it always describes the chosen status.
            setStringOrNull(statement, 6, resolution.matched() ? resolution.reason() : resolution.failureReason());
            setBigDecimalOrNull(statement, 7, donation.getAmountLtc());
            setTimestampOrNull(statement, 8, donation.getCreditedAt());
            statement.setString(9, donation.getRawJson());

            statement.executeUpdate();
        }
    }

    /**
     * Each helper binds SQL NULL with the column's JDBC type when the value is missing and uses
     * the plain setter otherwise.
     */
    private static void setStringOrNull(PreparedStatement statement, int index, String value) throws SQLException {
        if (value == null) {
            statement.setNull(index, java.sql.Types.VARCHAR);
        } else {
            statement.setString(index, value);
        }
    }

    private static void setBigDecimalOrNull(PreparedStatement statement, int index, BigDecimal value) throws SQLException {
        if (value == null) {
            statement.setNull(index, java.sql.Types.DECIMAL);
        } else {
            statement.setBigDecimal(index, value);
        }
    }

    /**
     * A missing credited time is stored as SQL NULL. Any other value is converted with
     * Timestamp.from.
     */
    private static void setTimestampOrNull(PreparedStatement statement, int index, Instant value) throws SQLException {
        if (value == null) {
            statement.setNull(index, java.sql.Types.TIMESTAMP);
        } else {
            statement.setTimestamp(index, Timestamp.from(value));
        }
    }
}

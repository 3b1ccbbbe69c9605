package com.beltevan.bridge.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and acknowledges claim requests. Every method throws {@link java.sql.SQLException}
 * against a database where the configured table does not exist — callers must handle
 * that rather than assuming the table is present.
 */
public class ClaimRequestRepository {

    private final String table;

    public ClaimRequestRepository(String table) {
        this.table = table;
    }

    /**
     * Returns every pending claim request (those not yet acknowledged). A claim is only
     * considered acknowledged by {@link #markProcessed(Connection, long)} — not by the
     * fact that the SELECT returned it — so merely listing pending rows is safe to retry.
     */
    public List<ClaimRequest> fetchPending(Connection con) throws SQLException {
        // There is no ORDER BY or limit, so every pending row is loaded each cycle, in the order
        // the database returns them.
        String sql = "SELECT id, field_value, requested_at FROM " + table
                + " WHERE processed_at IS NULL";

        List<ClaimRequest> requests = new ArrayList<>();
        try (PreparedStatement statement = con.prepareStatement(sql);
                ResultSet rset = statement.executeQuery()) {
            while (rset.next()) {
                Timestamp requestedAt = rset.getTimestamp("requested_at");
                // A NULL requested_at becomes a null Instant instead of failing the read.
                Instant requestedAtInstant = requestedAt != null ? requestedAt.toInstant() : null;
                requests.add(new ClaimRequest(rset.getLong("id"), rset.getString("field_value"), requestedAtInstant));
            }
        }

        return requests;
    }

    /**
     * Marks one claim request as acknowledged by setting its {@code processed_at}.
     */
    public void markProcessed(Connection con, long id) throws SQLException {
        // NOW() uses the database server's clock. An unknown id updates zero rows without error,
        // and re-marking overwrites the earlier timestamp.
        String sql = "UPDATE " + table + " SET processed_at = NOW() WHERE id = ?";

        try (PreparedStatement statement = con.prepareStatement(sql)) {
            statement.setLong(1, id);
            statement.executeUpdate();
        }
    }
}

/*
 * Runs whole poll cycles end to end. Each test seeds the fake API's answers and the claim table,
 * then builds a poller from a freshly written config exactly as BridgeMain does. It calls run once
 * per simulated cycle and checks reward rows and pending claims in the database. The API server
 * and both tables are reset before each test, so tests share no state.
 */
package com.beltevan.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.beltevan.bridge.config.AppConfig;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start's config and the poll cycle, wired as the start wires them, against the test MariaDB
 * and a fake Beltevan API on loopback.
 */
class BridgeTest {
    /**
     * allowMultiQueries lets setUp send the schema script and the truncations as one statement.
     */
    private static final String DB_URL = "jdbc:mariadb://127.0.0.1:3306/beltevan_bridge_test?allowMultiQueries=true";

    /**
     * Maps a requested field value to the JSON body the fake API returns. Unknown values get an
     * empty array.
     */
    private final Map<String, String> answers = new HashMap<>();
    private String failingValue;
    private HttpServer api;
    @TempDir
    Path dir;

    @BeforeEach
    void setUp() throws Exception {
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/donations", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // Takes the rest of the query after &value= exactly as sent, still URL-encoded. Answer
            // keys therefore work only for values that encode to themselves.
            String value = query.substring(query.indexOf("&value=") + 7);
            boolean ok = query.startsWith("field=character&")
                    && "Bearer test-key".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = answers.getOrDefault(value, "[]").getBytes(StandardCharsets.UTF_8);
            // A request with the wrong field or key gets 400 before failingValue is checked. The
            // body is written whatever the status.
            exchange.sendResponseHeaders(!ok ? 400 : value.equals(failingValue) ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        api.start();
        // Appends truncation of both tables to the schema script, so each test starts with no
        // claims and no rewards.
        sql(Files.readString(Path.of("sql/schema.sql")) + "TRUNCATE claim_requests; TRUNCATE donation_rewards");
    }

    @AfterEach
    void tearDown() {
        api.stop(0);
    }

    @Test
    void exampleConfigLoads() throws Exception {
        AppConfig config = AppConfig.load(Path.of("config.example.yml"));
        assertEquals("jdbc:mariadb://127.0.0.1:3306/beltevan_bridge", config.getDatabase().jdbcUrl());
        assertEquals("character", config.getBeltevan().getPlayerField());
        assertEquals(3, config.getRewards().size());
        assertEquals(5, config.getRewards().get(1).getMaxAmountLtc().intValue());
    }

    @Test
    void claimGetsMatchedAndUnmatchedRows() throws Exception {
        answers.put("Aria", "[{\"id\": 1, \"amount_ltc\": \"2.5\", \"credited_at\": \"2026-12-01T10:00:00Z\","
                + " \"fields\": {\"character\": \"Aria\", \"tier\": \"gold\"}}, {\"id\": 2, \"fields\": {\"character\": \"Aria\"}}]");
        sql("INSERT INTO claim_requests (field_value) VALUES (?)", "Aria");
        poll("claim_requests");
        // Donation 1 passes the first rule through tier gold, giving item 57 times 100 with status
        // 0. Its amount is stored with eight decimals.
        assertEquals("57|100|0|Aria|Gold|2.50000000|2026-12-01 10:00:00", sql("SELECT CONCAT_WS('|', item_id, item_count,"
                + " status, char_name, reason, amount_ltc, credited_at) FROM donation_rewards WHERE donation_id = 1"));
        // Donation 2 has no amount, so the bounded rule fails, and it has no tier, so the gold
        // rule fails too. It gets an unmatched row with item and count 0, status 2 and a reason
        // naming its fields.
        assertEquals("0|0|2|Aria|No reward rule matched donation (amount=null LTC, fields={character=Aria})",
                row(2));
        assertEquals("{\"id\":2,\"fields\":{\"character\":\"Aria\"}}", sql("SELECT raw_payload FROM donation_rewards WHERE donation_id = 2"));
        assertEquals("0", pending());
    }

    @Test
    void rediscoveredDonationOnlyRefreshesPayload() throws Exception {
        answers.put("Aria", "[{\"id\": 1, \"amount_ltc\": \"2\", \"fields\": {\"tier\": \"gold\"}}]");
        sql("INSERT INTO claim_requests (field_value) VALUES (?)", "Aria");
        poll("claim_requests");
        // Marks the reward as handled. The second cycle must keep this status and the Gold
        // resolution even though the tier changed to silver, and update only raw_payload.
        sql("UPDATE donation_rewards SET status = 1");
        answers.put("Aria", "[{\"id\": 1, \"amount_ltc\": \"2\", \"fields\": {\"tier\": \"silver\"}}]");
        sql("INSERT INTO claim_requests (field_value) VALUES (?)", "Aria");
        poll("claim_requests");
        assertEquals("57|100|1|Aria|Gold", row(1));
        assertEquals("{\"id\":1,\"amount_ltc\":\"2\",\"fields\":{\"tier\":\"silver\"}}",
                sql("SELECT raw_payload FROM donation_rewards"));
        assertEquals("0", pending());
    }

    @Test
    void apiFailureLeavesOnlyThatClaimPendingUntilNextCycle() throws Exception {
        answers.put("Borin", "[{\"id\": 3, \"amount_ltc\": \"1\", \"fields\": {}}]");
        answers.put("Cael", "[{\"id\": 4, \"amount_ltc\": \"5\", \"fields\": {}}]");
        failingValue = "Borin";
        sql("INSERT INTO claim_requests (field_value) VALUES (?), (?)", "Borin", "Cael");
        poll("claim_requests");
        // The claim whose API call got 500 stays pending, while the other claim in the same cycle
        // is processed. Amount 5 passes the bounded rule at its upper edge, and amount 1 passes at
        // its lower edge in the next cycle.
        assertEquals("Borin", sql("SELECT field_value FROM claim_requests WHERE processed_at IS NULL"));
        assertEquals("4037|1|0|Cael|Bounded", row(4));
        failingValue = null;
        poll("claim_requests");
        assertEquals("4037|1|0|Borin|Bounded", row(3));
        assertEquals("0", pending());
    }

    @Test
    void claimWithoutDonationsIsProcessed() throws Exception {
        sql("INSERT INTO claim_requests (field_value) VALUES (?)", "Cael");
        poll("claim_requests");
        assertEquals("0", pending());
        assertEquals("0", sql("SELECT COUNT(*) FROM donation_rewards"));
    }

    @Test
    void missingClaimTableAbandonsCycleQuietly() throws Exception {
        sql("INSERT INTO claim_requests (field_value) VALUES (?)", "Cael");
        // The claim table does not exist. Since the test calls run directly, run must return
        // without throwing, and the claim must stay pending.
        poll("no_such_table");
        assertEquals("1", pending());
    }

    /**
     * Writes a config with two rules: tier gold gives item 57 times 100, and 1 to 5 LTC gives item
     * 4037 times 1. Each call builds a new poller, so the database is all that carries over
     * between cycles.
     */
    private void poll(String claimTable) throws Exception {
        Path file = dir.resolve("config.yml");
        Files.writeString(file, "database: {host: 127.0.0.1, port: 3306, name: beltevan_bridge_test, user: bridge,"
                + " password: bridge, claimRequestTable: " + claimTable + ", rewardTable: donation_rewards}\n"
                + "beltevan: {baseUrl: 'http://127.0.0.1:" + api.getAddress().getPort() + "', apiKey: test-key,"
                + " playerField: character}\n"
                + "rewards:\n"
                + "  - {matchField: tier, matchValue: gold, itemId: 57, itemCount: 100, reason: Gold}\n"
                + "  - {minAmountLtc: 1, maxAmountLtc: 5, itemId: 4037, itemCount: 1, reason: Bounded}\n");
        BridgeMain.createPoller(AppConfig.load(file)).run();
    }

    private String row(long donationId) throws Exception {
        return sql("SELECT CONCAT_WS('|', item_id, item_count, status, char_name, reason) FROM donation_rewards"
                + " WHERE donation_id = ?", donationId);
    }

    private String pending() throws Exception {
        return sql("SELECT COUNT(*) FROM claim_requests WHERE processed_at IS NULL");
    }

    /** Returns the first column of the first row, or null. */
    private static String sql(String sql, Object... params) throws Exception {
        try (Connection con = DriverManager.getConnection(DB_URL, "bridge", "bridge");
                PreparedStatement statement = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            // execute returns false for updates and DDL, and those calls give null.
            if (!statement.execute()) {
                return null;
            }
            ResultSet rset = statement.getResultSet();
            return rset.next() ? rset.getString(1) : null;
        }
    }
}

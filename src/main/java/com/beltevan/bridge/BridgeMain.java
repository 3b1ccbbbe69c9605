/*
 * Starts the service. It reads the YAML config named by the single argument and builds one poller
 * wired to the database, the Beltevan client and the two table repositories. It then runs that
 * poller on one scheduler thread, first at once and then after each configured delay.
 */
package com.beltevan.bridge;

import com.beltevan.bridge.beltevan.BeltevanDonationsClient;
import com.beltevan.bridge.config.AppConfig;
import com.beltevan.bridge.config.DatabaseConfig;
import com.beltevan.bridge.core.ClaimRequestPoller;
import com.beltevan.bridge.db.ClaimRequestRepository;
import com.beltevan.bridge.db.Database;
import com.beltevan.bridge.db.RewardRepository;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The start: loads the YAML config named by the only argument, then runs a poll cycle at once and
 * then after each configured interval until the process is stopped.
 */
public final class BridgeMain {
    private static final Logger LOGGER = LoggerFactory.getLogger(BridgeMain.class);

    private BridgeMain() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: java -jar beltevan-bridge.jar <config.yml>");
            System.exit(2);
        }

        AppConfig config = AppConfig.load(Path.of(args[0]));
        ClaimRequestPoller poller = createPoller(config);

        LOGGER.info("Polling {} every {} s", config.getDatabase().getClaimRequestTable(), config.getPollIntervalSeconds());
        // The delay runs from the end of one cycle to the start of the next, so cycles never
        // overlap. A delay of zero or less makes this call throw IllegalArgumentException, and an
        // exception that escapes a cycle cancels all later ones. The scheduler thread is not a
        // daemon, so the process keeps running after main returns.
        Executors.newSingleThreadScheduledExecutor()
                .scheduleWithFixedDelay(poller, 0, config.getPollIntervalSeconds(), TimeUnit.SECONDS);
    }

    static ClaimRequestPoller createPoller(AppConfig config) {
        DatabaseConfig database = config.getDatabase();
        return new ClaimRequestPoller(config, new Database(database),
                new BeltevanDonationsClient(config.getBeltevan()),
                new ClaimRequestRepository(database.getClaimRequestTable()),
                new RewardRepository(database.getRewardTable()));
    }
}

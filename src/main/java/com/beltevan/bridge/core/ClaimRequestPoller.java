package com.beltevan.bridge.core;

import com.beltevan.bridge.beltevan.BeltevanApiException;
import com.beltevan.bridge.beltevan.BeltevanDonationsClient;
import com.beltevan.bridge.beltevan.Donation;
import com.beltevan.bridge.config.AppConfig;
import com.beltevan.bridge.config.RewardRule;
import com.beltevan.bridge.db.ClaimRequest;
import com.beltevan.bridge.db.ClaimRequestRepository;
import com.beltevan.bridge.db.ConnectionSource;
import com.beltevan.bridge.db.RewardRepository;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each run, reads the pending claim requests and, for each one, fetches the Beltevan
 * donations tied to that field value and persists a reward row per donation.
 *
 * <p><strong>Durability contract.</strong> A claim request is only marked processed
 * once every donation that came back for it was successfully persisted. If the Beltevan
 * call fails, or if any single persist fails, the request is left with
 * {@code processed_at = NULL} and the next poll cycle retries it.
 * Donations that were already persisted are recognised by {@code ON DUPLICATE KEY
 * UPDATE}, which only refreshes their raw payload.
 *
 * <p><strong>Error handling.</strong> Any SQL or runtime failure during a cycle is
 * logged, the rest of the cycle is skipped, and the next run starts afresh.
 */
public class ClaimRequestPoller implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClaimRequestPoller.class);

    private final String playerField;
    private final List<RewardRule> rewardRules;
    private final ConnectionSource connectionSource;
    private final BeltevanDonationsClient beltevanClient;
    private final ClaimRequestRepository claimRequestRepository;
    private final RewardRepository rewardRepository;

    /**
     * @param connectionSource used to open a fresh connection for each poll cycle.
     */
    public ClaimRequestPoller(AppConfig config, ConnectionSource connectionSource,
            BeltevanDonationsClient beltevanClient, ClaimRequestRepository claimRequestRepository,
            RewardRepository rewardRepository) {
        this.playerField = config.getBeltevan().getPlayerField();
        this.rewardRules = config.getRewards();
        this.connectionSource = connectionSource;
        this.beltevanClient = beltevanClient;
        this.claimRequestRepository = claimRequestRepository;
        this.rewardRepository = rewardRepository;
    }

    @Override
    public void run() {
        // A SQLException from getConnection() is caught by the same handler below.
        try (Connection con = connectionSource.getConnection()) {
            runCycle(con);
        } catch (SQLException e) {
            // Covers a missing claim request table and transient DB failures alike:
            // log, abandon this cycle, retry next cycle.
            LOGGER.error("Database error during poll cycle, will retry next cycle", e);
        } catch (RuntimeException e) {
            LOGGER.error("Unexpected error during poll cycle, will retry next cycle", e);
        }
    }

    private void runCycle(Connection con) throws SQLException {
        List<ClaimRequest> pending = claimRequestRepository.fetchPending(con);

        // Requests share one connection. An SQLException from markProcessed or fetchPending ends
        // the whole cycle, not just this request.
        for (ClaimRequest request : pending) {
            processClaim(con, request);
        }
    }

    private void processClaim(Connection con, ClaimRequest request) throws SQLException {
        List<Donation> donations;
        try {
            // Only BeltevanApiException leaves this one request pending. Any other runtime exception
            // propagates out of runCycle and skips every remaining request until the next run.
            donations = beltevanClient.fetchDonations(playerField, request.fieldValue());
        } catch (BeltevanApiException e) {
            LOGGER.warn("Beltevan API call failed for claim request {} (field={}), leaving pending for retry: {}",
                    request.id(), request.fieldValue(), e.getMessage());
            return;
        }

        // Keep looping after a failed persist so the remaining donations are still written. The
        // flag only decides whether the request is marked processed.
        boolean allPersisted = true;
        for (Donation donation : donations) {
            if (!persist(con, donation, request.fieldValue())) {
                allPersisted = false;
            }
        }

        if (!allPersisted) {
            LOGGER.warn("Claim request {} (field={}) had a persist failure, leaving pending for retry",
                    request.id(), request.fieldValue());
            return;
        }

        // Reached only when every donation persisted. An empty donation list also gets here, so a
        // field value with no donations is marked processed and never fetched again.
        claimRequestRepository.markProcessed(con, request.id());

        if (donations.isEmpty()) {
            LOGGER.info("Claim request {} (field={}): no donations found", request.id(), request.fieldValue());
        } else {
            LOGGER.info("Claim request {} (field={}): processed {} donation(s)",
                    request.id(), request.fieldValue(), donations.size());
        }
    }

    /**
     * @return {@code true} if the donation is safely persisted (a duplicate only refreshes
     *         its raw payload), {@code false} if the persist hit an error and the claim
     *         request must stay pending for a retry next cycle.
     */
    private boolean persist(Connection con, Donation donation, String charName) {
        try {
            // An unmatched donation still counts as persisted. It is stored with the failed
            // status, and the request can still be marked processed.
            RewardResolution resolution = RewardResolver.resolve(donation, rewardRules);

            if (!resolution.matched()) {
                LOGGER.warn("Donation {} could not be resolved to a reward: {}",
                        donation.getId(), resolution.failureReason());
            }

            // The request's field value is stored as the character name.
            rewardRepository.upsertPending(con, donation, resolution, charName);
            return true;
        } catch (SQLException e) {
            // Returning false keeps the request pending. Donations already written in this pass
            // are matched by donation_id on retry.
            LOGGER.error("Failed to persist donation {}, will retry on a future claim", donation.getId(), e);
            return false;
        }
    }
}

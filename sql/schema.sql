-- Tables of the Beltevan bridge. The service does not create them: load this file once,
-- e.g. mariadb beltevan_bridge < sql/schema.sql

-- Written by the game server when a player claims; the service sets processed_at.
CREATE TABLE IF NOT EXISTS claim_requests (
    id           BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    field_value  VARCHAR(255) NOT NULL,
    requested_at DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    processed_at DATETIME     NULL
);

-- One row per donation; status 0 = reward pending delivery, 2 = no rule matched.
CREATE TABLE IF NOT EXISTS donation_rewards (
    donation_id BIGINT        NOT NULL UNIQUE,
    item_id     INT           NOT NULL,
    item_count  INT           NOT NULL,
    char_name   VARCHAR(255)  NULL,
    status      TINYINT       NOT NULL,
    reason      TEXT          NULL,
    amount_ltc  DECIMAL(24,8) NULL,
    credited_at DATETIME      NULL,
    raw_payload MEDIUMTEXT    NOT NULL
);

package com.beltevan.bridge.config;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * The service's settings, read from one YAML file whose property names follow the getters.
 */
public class AppConfig {

    /**
     * Reads straight into the fields, so the config classes need no setters.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper(new YAMLFactory())
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    private DatabaseConfig database;
    private BeltevanConfig beltevan;
    private long pollIntervalSeconds;
    private List<RewardRule> rewards;

    public static AppConfig load(Path path) throws IOException {
        return MAPPER.readValue(path.toFile(), AppConfig.class);
    }

    public DatabaseConfig getDatabase() {
        return database;
    }

    public BeltevanConfig getBeltevan() {
        return beltevan;
    }

    /**
     * The delay between the end of one poll cycle and the start of the next.
     */
    public long getPollIntervalSeconds() {
        return pollIntervalSeconds;
    }

    /**
     * The reward rules in the order they are tried.
     */
    public List<RewardRule> getRewards() {
        return rewards;
    }
}

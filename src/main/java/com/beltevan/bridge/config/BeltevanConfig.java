package com.beltevan.bridge.config;

/**
 * Where the Beltevan donations API is, and which donation field names the player.
 */
public class BeltevanConfig {

    private String baseUrl;
    private String apiKey;
    private String playerField;

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getApiKey() {
        return apiKey;
    }

    /**
     * The custom donation field that holds a claim request's field value.
     */
    public String getPlayerField() {
        return playerField;
    }
}

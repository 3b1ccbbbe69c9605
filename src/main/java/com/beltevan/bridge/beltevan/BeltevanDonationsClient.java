package com.beltevan.bridge.beltevan;

import com.beltevan.bridge.config.BeltevanConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks the Beltevan donations API for the donations whose custom field holds a value:
 * {@code GET {baseUrl}/donations?field=F&value=V} with a bearer API key, answered by a JSON array.
 */
public class BeltevanDonationsClient {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
    private final String baseUrl;
    private final String apiKey;

    public BeltevanDonationsClient(BeltevanConfig config) {
        this.baseUrl = config.getBaseUrl();
        this.apiKey = config.getApiKey();
    }

    /**
     * @throws BeltevanApiException when the API can't be reached, answers other than 2xx, or
     *         sends a body that does not parse.
     */
    public List<Donation> fetchDonations(String playerField, String fieldValue) {
        // Both values are form-encoded as UTF-8, so a space becomes '+'. baseUrl is used as it
        // stands, and a malformed one makes URI.create throw IllegalArgumentException before the
        // try blocks below.
        URI uri = URI.create(baseUrl + "/donations?field=" + encode(playerField) + "&value=" + encode(fieldValue));
        HttpRequest request = HttpRequest.newBuilder(uri)
                .header("Authorization", "Bearer " + apiKey)
                .timeout(TIMEOUT)
                .GET()
                .build();

        HttpResponse<String> response;
        try {
            response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new BeltevanApiException("Beltevan API unreachable at " + uri + ": " + e, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that was cleared when InterruptedException was thrown,
            // so the thread running the poll still sees it.
            Thread.currentThread().interrupt();
            throw new BeltevanApiException("Interrupted while calling the Beltevan API", e);
        }

        // Integer division keeps only the hundreds digit. 204 gives 2 and passes, while 301 gives
        // 3 and fails, because the default HttpClient does not follow redirects.
        if (response.statusCode() / 100 != 2) {
            throw new BeltevanApiException("Beltevan API answered HTTP " + response.statusCode() + " for " + uri);
        }

        try {
            JsonNode root = MAPPER.readTree(response.body());
            if (!root.isArray()) {
                throw new IllegalArgumentException("expected a JSON array");
            }
            List<Donation> donations = new ArrayList<>();
            for (JsonNode node : root) {
                donations.add(toDonation(node));
            }
            return donations;
        } catch (IOException | RuntimeException e) {
            throw new BeltevanApiException("Unparseable Beltevan API answer for " + uri + ": " + e.getMessage(), e);
        }
    }

    private static Donation toDonation(JsonNode node) {
        JsonNode amount = node.get("amount_ltc");
        JsonNode creditedAt = node.get("credited_at");

        Map<String, String> fields = new LinkedHashMap<>();
        // path gives a missing node when fields is absent, and a missing node has no properties,
        // so the map stays empty. LinkedHashMap keeps the API's field order, which shows up in the
        // unmatched-rule message.
        for (Map.Entry<String, JsonNode> entry : node.path("fields").properties()) {
            fields.put(entry.getKey(), entry.getValue().asText());
        }

        // required throws when id is absent. The amount is parsed from its text, so a JSON string
        // or a number both work. toString yields compact JSON, which is what lands in raw_payload.
        return new Donation(
                node.required("id").asLong(),
                amount == null || amount.isNull() ? null : new BigDecimal(amount.asText()),
                creditedAt == null || creditedAt.isNull() ? null : Instant.parse(creditedAt.asText()),
                fields,
                node.toString());
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}

/*
 * Stand-in for Yelp's search (Yelp's server cannot be reached here): businesses from
 * the data file beside it, filtered by the search term and by distance from the point
 * asked, answered as models.YelpResult reads a Yelp search.
 */
package stubserver;

import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class YelpServer extends JsonServer {

    /** Businesses farther than this from the point asked are left out. */
    static final double RADIUS_METERS = 25000;

    private final List<Map<String, Object>> businesses;

    public YelpServer() {
        try {
            businesses = gson.fromJson(Files.readString(Path.of("stubs/server/yelp-businesses.json"), StandardCharsets.UTF_8),
                    new TypeToken<List<Map<String, Object>>>() { }.getType());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        // This stub answers without checking an OAuth signature, unlike Yelp's v2 search, which
        // rejects requests that are not signed.
        if (!exchange.getRequestURI().getPath().equals("/v2/search") || !query.containsKey("ll")) {
            send(exchange, 400, error("Invalid search"));
            return;
        }
        String[] point = query.get("ll").split(",");
        double latitude = Double.parseDouble(point[0]);
        double longitude = Double.parseDouble(point[1]);
        String term = query.getOrDefault("term", "");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> business : businesses) {
            double lat = (Double) business.get("latitude");
            double lng = (Double) business.get("longitude");
            // This stub matches the term only as an exact entry in a business's categories, so a
            // missing term matches nothing. Yelp's search instead treats the term as free text and
            // searches every business when the term is left out.
            if (((List<?>) business.get("categories")).contains(term) && distance(latitude, longitude, lat, lng) <= RADIUS_METERS) {
                found.add(answer(business, lat, lng));
            }
        }
        send(exchange, 200, Map.of("total", found.size(), "businesses", found));
    }

    private static Map<String, Object> answer(Map<String, Object> business, double lat, double lng) {
        Map<String, Object> location = new LinkedHashMap<>();
        String city = business.containsKey("city") ? (String) business.get("city") : "San Francisco";
        location.put("address", List.of(business.get("address")));
        location.put("display_address", List.of(business.get("address"), city));
        location.put("city", city);
        location.put("state_code", "CA");
        location.put("postal_code", business.get("postal_code"));
        location.put("coordinate", Map.of("latitude", lat, "longitude", lng));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("name", business.get("name"));
        answer.put("phone", business.get("phone"));
        answer.put("display_phone", business.get("display_phone"));
        answer.put("review_count", ((Double) business.get("review_count")).intValue());
        answer.put("rating", business.get("rating"));
        answer.put("location", location);
        return answer;
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}

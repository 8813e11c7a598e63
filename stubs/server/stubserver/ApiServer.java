/*
 * Stand-in for the Breathometer API server (the maker's server cannot be reached
 * here): the endpoints ApiClient calls, with users, tokens, measurements and
 * devices kept in memory, answering in the shapes the app reads.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer extends JsonServer {

    private static final Pattern DEVICE_PATH = Pattern.compile("/api/devices/([^/]+)\\.json");
    private static final String[] USER_FIELDS = {"name", "firstName", "lastName", "email", "gender",
            "birthday_date", "height", "weight", "measurements"};

    private final List<Map<String, Object>> users = new ArrayList<>();
    private final Map<Object, String> passwords = new HashMap<>();
    private final Map<String, Map<String, Object>> facebookUsers = new HashMap<>();
    private final Map<Object, List<Map<String, Object>>> measurements = new HashMap<>();
    private final Map<String, Map<String, Object>> devices = new HashMap<>();
    private int nextId = 1;

    /** Forgets every user, measurement and device. */
    public synchronized void reset() {
        users.clear();
        passwords.clear();
        facebookUsers.clear();
        measurements.clear();
        devices.clear();
    }

    @Override
    protected synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Matcher device = DEVICE_PATH.matcher(path);
        if (method.equals("POST") && path.equals("/api/users")) {
            createUser(exchange, fields(exchange));
        } else if (method.equals("POST") && path.equals("/api/session")) {
            createSession(exchange, fields(exchange));
        } else if (method.equals("POST") && path.equals("/api/facebook_connect")) {
            facebookConnect(exchange, fields(exchange));
        } else if (method.equals("POST") && path.equals("/users/password.json")) {
            resetPassword(exchange, fields(exchange));
        } else if (method.equals("GET") && path.equals("/api/dynamic_breeze_bac")) {
            send(exchange, 200, Files.readString(Path.of("src/main/assets/adjustBAC.js"), StandardCharsets.UTF_8));
        } else {
            Map<String, Object> user = userForToken(exchange.getRequestHeaders().getFirst("X-Brth-Auth-Token"));
            if (user == null) {
                send(exchange, 401, error("You need to sign in before continuing."));
            } else if (path.equals("/api/user") && method.equals("GET")) {
                send(exchange, 200, user);
            } else if (path.equals("/api/user") && method.equals("PUT")) {
                updateUser(exchange, user, fields(exchange));
            } else if (path.equals("/api/measurements.json") && method.equals("GET")) {
                List<Map<String, Object>> list = new ArrayList<>(measurementsOf(user));
                Collections.reverse(list);
                send(exchange, 200, list);
            } else if (path.equals("/api/measurements.json") && method.equals("POST")) {
                createMeasurement(exchange, user, fields(exchange));
            } else if (device.matches() && method.equals("GET")) {
                Map<String, Object> record = devices.get(device.group(1));
                send(exchange, record == null ? 404 : 200, record == null ? error("Device not found") : record);
            } else {
                send(exchange, 404, error("Not found"));
            }
        }
    }

    /** The measurements the server stored for the user with this e-mail. */
    public synchronized List<Map<String, Object>> measurementsOf(String email) {
        for (Map<String, Object> user : users) {
            if (email.equals(user.get("email"))) {
                return new ArrayList<>(measurementsOf(user));
            }
        }
        return new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> fields(HttpExchange exchange) throws IOException {
        Map<String, Object> fields = gson.fromJson(body(exchange), Map.class);
        return fields == null ? new HashMap<>() : fields;
    }

    private static String text(Map<String, Object> fields, String name) {
        Object value = fields.get(name);
        return value == null ? "" : value.toString().trim();
    }

    private Map<String, Object> userForEmail(String email) {
        for (Map<String, Object> user : users) {
            if (email.equalsIgnoreCase((String) user.get("email"))) {
                return user;
            }
        }
        return null;
    }

    private Map<String, Object> userForToken(String token) {
        for (Map<String, Object> user : users) {
            if (token != null && token.equals(user.get("auth_token"))) {
                return user;
            }
        }
        return null;
    }

    private List<Map<String, Object>> measurementsOf(Map<String, Object> user) {
        return measurements.computeIfAbsent(user.get("id"), id -> new ArrayList<>());
    }

    private Map<String, Object> newUser(String name, String email) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", nextId++);
        user.put("name", name);
        user.put("email", email);
        user.put("auth_token", UUID.randomUUID().toString());
        users.add(user);
        return user;
    }

    private void createUser(HttpExchange exchange, Map<String, Object> fields) throws IOException {
        String name = text(fields, "name");
        String email = text(fields, "email");
        String password = text(fields, "password");
        Map<String, List<String>> errors = new LinkedHashMap<>();
        if (name.isEmpty()) {
            errors.put("name", List.of("can't be blank"));
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.put("email", List.of("is invalid"));
        } else if (userForEmail(email) != null) {
            errors.put("email", List.of("has already been taken"));
        }
        if (password.length() < 8) {
            errors.put("password", List.of("is too short (minimum is 8 characters)"));
        }
        if (!errors.isEmpty()) {
            send(exchange, 422, Map.of("errors", errors));
            return;
        }
        Map<String, Object> user = addUser(name, email, password);
        if (fields.get("gender") != null) {
            user.put("gender", text(fields, "gender"));
        }
        send(exchange, 201, user);
    }

    /** Makes an account, as a registration does. */
    public synchronized Map<String, Object> addUser(String name, String email, String password) {
        Map<String, Object> user = newUser(name, email);
        passwords.put(user.get("id"), password);
        return user;
    }

    private void createSession(HttpExchange exchange, Map<String, Object> fields) throws IOException {
        Map<String, Object> user = userForEmail(text(fields, "email"));
        if (user == null || !text(fields, "password").equals(passwords.get(user.get("id")))) {
            send(exchange, 401, Map.of("exception", Map.of("message", "Invalid email or password.")));
            return;
        }
        send(exchange, 200, user);
    }

    private void facebookConnect(HttpExchange exchange, Map<String, Object> fields) throws IOException {
        String token = text(fields, "access_token");
        if (token.isEmpty()) {
            send(exchange, 401, Map.of("exception", Map.of("message", "Invalid Facebook token.")));
            return;
        }
        Map<String, Object> user = facebookUsers.get(token);
        if (user == null) {
            user = newUser("Facebook User", "fb-" + (nextId) + "@facebook.example");
            facebookUsers.put(token, user);
        }
        send(exchange, 200, user);
    }

    private void resetPassword(HttpExchange exchange, Map<String, Object> fields) throws IOException {
        if (userForEmail(text(fields, "email")) == null) {
            send(exchange, 422, error("Email not found"));
        } else {
            send(exchange, 201, Map.of());
        }
    }

    private void updateUser(HttpExchange exchange, Map<String, Object> user, Map<String, Object> fields) throws IOException {
        for (String field : USER_FIELDS) {
            if (fields.containsKey(field)) {
                user.put(field, fields.get(field));
            }
        }
        send(exchange, 200, user);
    }

    private void createMeasurement(HttpExchange exchange, Map<String, Object> user, Map<String, Object> fields) throws IOException {
        send(exchange, 201, addMeasurement(user, fields));
    }

    /** Stores a measurement of the user, as the app posts it. */
    public synchronized Map<String, Object> addMeasurement(Map<String, Object> user, Map<String, Object> fields) {
        Map<String, Object> measurement = new LinkedHashMap<>(fields);
        measurement.put("id", nextId++);
        measurement.put("measurement_at", isoDate(text(fields, "measurement_at")));
        measurementsOf(user).add(measurement);
        String serial = text(fields, "device_serial_number");
        if (!serial.isEmpty()) {
            Map<String, Object> record = devices.computeIfAbsent(serial, s -> new LinkedHashMap<>());
            record.put("serial_number", serial);
            record.put("device_type", fields.get("device_type"));
            record.put("last_measurement_at", measurement.get("measurement_at"));
        }
        return measurement;
    }

    /** The app sends "2014-05-21 09:30:00 PM"; it reads back "2014-05-21T21:30:00+0000". */
    private static String isoDate(String appDate) {
        Date date;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa", Locale.US).parse(appDate);
        } catch (ParseException e) {
            date = new Date();
        }
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(date);
    }
}

/*
 * Stand-in for the ticketing API server, which can't be had here: a small working server on this
 * machine, written from the app's request facades. Users, events and attendees come from a JSON
 * data file; tokens it issues and check-ins it receives are kept in memory while it runs.
 *
 *   GET tokens.json                            Basic email:password -> {"token": ...}
 *   GET events.json                            Basic token:         -> {"events": [...]}
 *   GET events/<id>/attendees.json             Basic token:         -> {"attendees": [...]}
 *   PUT events/<id>/attendees/check_all.json   Basic token:, {"attendees": [{id, checked_at}]}
 */
package ticketing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketingServer {

    private static final String PREFIX = "/api/v1/";
    private static final Pattern ATTENDEES = Pattern.compile("events/(\\d+)/attendees(/check_all)?\\.json");

    private final JSONObject mData;
    private final Map<String, String> mTokens = new HashMap<>();
    private final HttpServer mServer;

    public TicketingServer(int port, File dataFile) throws IOException, JSONException {
        mData = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext(PREFIX, this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        new TicketingServer(port, new File(args.length > 1 ? args[1] : "stubs/server/ticketing-data.json"));
        System.out.println("Ticketing stand-in at http://127.0.0.1:" + port + PREFIX);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        String method = exchange.getRequestMethod();
        String[] credentials = credentials(exchange);
        try {
            if (path.equals("tokens.json") && method.equals("GET")) {
                JSONObject user = user(credentials[0]);
                if (user == null || !user.getString("password").equals(credentials[1])) {
                    send(exchange, 401, null);
                } else {
                    String token = UUID.randomUUID().toString().replace("-", "");
                    mTokens.put(token, credentials[0]);
                    send(exchange, 200, new JSONObject().put("token", token));
                }
                return;
            }
            JSONObject user = user(mTokens.get(credentials[0]));
            if (user == null) {
                send(exchange, 401, null);
                return;
            }
            JSONArray eventIds = user.getJSONArray("events");
            Matcher attendeesPath = ATTENDEES.matcher(path);
            if (path.equals("events.json") && method.equals("GET")) {
                JSONArray events = new JSONArray();
                JSONArray allEvents = mData.getJSONArray("events");
                for (int i = 0; i < allEvents.length(); i++) {
                    if (contains(eventIds, allEvents.getJSONObject(i).getInt("id"))) {
                        events.put(allEvents.getJSONObject(i));
                    }
                }
                send(exchange, 200, new JSONObject().put("events", events));
            } else if (attendeesPath.matches() && contains(eventIds, Integer.parseInt(attendeesPath.group(1)))) {
                JSONArray attendees = mData.getJSONObject("attendees").optJSONArray(attendeesPath.group(1));
                if (attendees == null) {
                    attendees = new JSONArray();
                }
                if (attendeesPath.group(2) == null && method.equals("GET")) {
                    send(exchange, 200, new JSONObject().put("attendees", sortedByName(attendees)));
                } else if (attendeesPath.group(2) != null && method.equals("PUT")) {
                    checkAll(attendees, new JSONObject(body(exchange)).getJSONArray("attendees"));
                    send(exchange, 204, null);
                } else {
                    send(exchange, 405, null);
                }
            } else {
                send(exchange, 404, null);
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, null);
        }
    }

    /** A missing or null checked_at undoes the attendee's check-in. */
    private static void checkAll(JSONArray attendees, JSONArray checkins) throws JSONException {
        for (int i = 0; i < checkins.length(); i++) {
            JSONObject checkin = checkins.getJSONObject(i);
            for (int j = 0; j < attendees.length(); j++) {
                JSONObject attendee = attendees.getJSONObject(j);
                if (attendee.getInt("id") == checkin.getInt("id")) {
                    attendee.put("checked_at", checkin.isNull("checked_at") ? JSONObject.NULL : checkin.getString("checked_at"));
                }
            }
        }
    }

    private static JSONArray sortedByName(JSONArray attendees) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < attendees.length(); i++) {
            list.add(attendees.getJSONObject(i));
        }
        Collator collator = Collator.getInstance(new Locale("pt", "BR"));
        list.sort((a, b) -> collator.compare(a.optString("name"), b.optString("name")));
        return new JSONArray(list);
    }

    private JSONObject user(String email) throws JSONException {
        JSONArray users = mData.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("email").equals(email)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean contains(JSONArray ids, int id) throws JSONException {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getInt(i) == id) {
                return true;
            }
        }
        return false;
    }

    /** The user and password of a Basic Authorization header; nulls when there is none. */
    private static String[] credentials(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return new String[] {null, null};
        }
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        return colon < 0 ? new String[] {decoded, ""} : new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    private static String body(HttpExchange exchange) {
        Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        if (status == 401) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ticketing\"");
        }
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}

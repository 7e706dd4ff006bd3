/*
 * Stand-in for the event's web server, which can't be had here: a small working replacement on the
 * JDK's HTTP server. Participants and their events come from participants.csv beside it; device
 * access, time-ins, reward claims and mulligans are kept in memory while it runs.
 * Start it from the project's root: java stubs/server/EventServer.java <port> [participants.csv]
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class EventServer {
    private static final Pattern JSON_STRING = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    /** One participant of one event, with what the app records for it. */
    private static class Participant {
        String id, playerName, eventName;
        final List<String> timeIns = new ArrayList<>();
        int claims, mulligan;
    }

    /** Participants by "user id/event id". */
    private final Map<String, Participant> participants = new HashMap<>();
    /** Descriptions of the devices that have access, by device id. */
    private final Map<String, String> devices = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer http = start(Integer.parseInt(args[0]),
                Path.of(args.length > 1 ? args[1] : "stubs/server/participants.csv"));
        System.out.println("Event server on http://127.0.0.1:" + http.getAddress().getPort() + "/");
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port) with the participants of csv. */
    public static HttpServer start(int port, Path csv) throws IOException {
        EventServer events = new EventServer();
        List<String> lines = Files.readAllLines(csv);
        for (String line : lines.subList(1, lines.size())) {
            String[] field = line.split(",", 5);
            Participant participant = new Participant();
            participant.id = field[0];
            participant.playerName = field[3];
            participant.eventName = field[4];
            events.participants.put(field[1] + "/" + field[2], participant);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, equals), UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), UTF_8));
                }
            }
            byte[] reply = events.answer(path, form).getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        http.start();
        return http;
    }

    private synchronized String answer(String path, Map<String, String> form) {
        String deviceId = form.get("device_id");
        if (path.equals("device")) {
            if (devices.containsKey(deviceId)) {
                return reply(0, "This device already has access.");
            }
            devices.put(deviceId, form.get("description"));
            return reply(1, "Access granted to this device.");
        }
        if (!devices.containsKey(deviceId)) {
            return reply(0, "This device has no access. Request access from the menu: Device ID.");
        }
        // info/update sends its record as JSON text in "data"
        Map<String, String> fields = form;
        if (path.equals("info/update")) {
            fields = new HashMap<>();
            Matcher string = JSON_STRING.matcher(form.getOrDefault("data", ""));
            while (string.find()) {
                fields.put(string.group(1), string.group(2).replaceAll("\\\\(.)", "$1"));
            }
        }
        Participant participant = participants.get(fields.get("user_id") + "/" + fields.get("event_id"));
        if (participant == null) {
            return reply(0, "This user is not registered for this event.");
        }
        switch (path) {
            case "info":
                return reply(1, "Participant found.", "id", participant.id, "user_id", fields.get("user_id"),
                        "event_id", fields.get("event_id"), "player_name", participant.playerName,
                        "event_name", participant.eventName, "claim_count", participant.claims,
                        "attendance", participant.timeIns.size(), "mulligan", participant.mulligan);
            case "info/update":
                if (!participant.timeIns.isEmpty()) {
                    return reply(0, participant.playerName + " already timed in at " + participant.timeIns.get(0) + ".");
                }
                participant.timeIns.add(fields.get("time"));
                return reply(1, "Time in recorded for " + participant.playerName + ".");
            case "reward/claim":
                if (participant.claims > 0) {
                    return reply(0, participant.playerName + " already claimed the reward.");
                }
                participant.claims++;
                return reply(1, "Reward claimed by " + participant.playerName + ".");
            case "mulligan/update":
                try {
                    participant.mulligan = Integer.parseInt(fields.get("mulligan"));
                } catch (NumberFormatException e) {
                    return reply(0, "Mulligan must be a number.");
                }
                return reply(1, "Mulligan of " + participant.playerName + " set to " + participant.mulligan + ".");
            default:
                return reply(0, "Unknown request: " + path);
        }
    }

    /** JSON reply with status, message and the given name, value pairs. */
    private static String reply(int status, String message, Object... pairs) {
        StringBuilder json = new StringBuilder("{\"status\":" + status + ",\"message\":" + quote(message));
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            json.append(',').append(quote((String) pairs[i])).append(':')
                    .append(value instanceof String ? quote((String) value) : value);
        }
        return json.append('}').toString();
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}

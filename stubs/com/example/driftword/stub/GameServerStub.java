// A stand-in for DriftWord's game servers (not the real server), used by the tests and the start
// command. State is kept in memory only, and every answer is computed from what was sent to it.
package com.example.driftword.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GameServerStub {
    private static final class Player {
        String displayName, avatarId, flagCode;
        int best;
        long order; // when the best was set; breaks ties in the top list
    }

    private final HttpServer server;
    private final Map<String, Map<String, Integer>> daily = new HashMap<>(); // date -> player -> score
    private final Map<String, Player> players = new HashMap<>();
    private long order;
    private String waitingId, waitingPayload;
    private final Map<String, String> matchedPayloads = new HashMap<>(); // player -> opponent payload
    private final Map<String, List<JSONObject>> results = new HashMap<>(); // recipient -> results
    private long nextResultId = 1;

    private GameServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static GameServerStub start() {
        return start(0);
    }

    private static GameServerStub start(int port) {
        try {
            return new GameServerStub(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Points the app's API objects at this stub. */
    public void pointAppHere() {
        System.setProperty("driftword.server", baseUrl());
        System.setProperty("driftword.scores", baseUrl());
    }

    // The server's dispatcher thread is not a daemon, so the process keeps running after main returns.
    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JSONObject answer;
        try {
            String method = exchange.getRequestMethod();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            synchronized (this) {
                answer = route(method, exchange.getRequestURI().getPath(), query, body);
            }
            if (answer == null) {
                code = 404;
                answer = error("no such endpoint: " + method + " " + exchange.getRequestURI().getPath());
            }
        } catch (IllegalArgumentException | JSONException e) {
            code = 400;
            answer = error(String.valueOf(e.getMessage()));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(String method, String path, Map<String, String> query, String body) throws JSONException {
        boolean post = method.equals("POST"), get = method.equals("GET");
        if (post && path.equals("/api/submit.php")) return submitDaily(new JSONObject(body));
        if (post && path.equals("/api/global_rank.php")) return submitBest(new JSONObject(body));
        if (get && path.equals("/api/global_rank.php")) return rankOf(required(query.get("playerId"), "playerId"));
        if (get && path.equals("/api/global_top.php")) return top(query.get("limit"));
        if (post && path.equals("/api/random_match.php")) return match(new JSONObject(body));
        if (post && path.equals("/api/random_results.php")) return randomResults(new JSONObject(body));
        return null;
    }

    private JSONObject submitDaily(JSONObject in) throws JSONException {
        String date = text(in, "date"), playerId = text(in, "playerId");
        int score = in.getInt("score");
        Map<String, Integer> day = daily.computeIfAbsent(date, d -> new HashMap<>());
        day.merge(playerId, score, Math::max); // a re-submit keeps the player's best score for the date
        int mine = day.get(playerId), atOrBelow = 0;
        for (int s : day.values()) if (s <= mine) atOrBelow++;
        // Percentile: share of the date's players scoring at or below this player, rounded down,
        // so the top player (and a lone player) gets 100.
        return new JSONObject().put("players", day.size()).put("percentile", atOrBelow * 100 / day.size());
    }

    private JSONObject submitBest(JSONObject in) throws JSONException {
        String playerId = text(in, "playerId");
        int score = in.getInt("score");
        Player p = players.get(playerId);
        if (p == null) {
            p = new Player();
            p.best = Integer.MIN_VALUE;
            players.put(playerId, p);
        }
        if (score > p.best) { // a lower later score leaves the best
            p.best = score;
            p.order = ++order;
        }
        p.displayName = in.optString("displayName");
        p.avatarId = in.optString("avatarId");
        p.flagCode = in.optString("flagCode");
        return rankOf(playerId);
    }

    // An unknown player gets rank 0 (unranked) and pbScore 0, with the current totals.
    private JSONObject rankOf(String playerId) throws JSONException {
        Player p = players.get(playerId);
        return new JSONObject()
                .put("displayName", p == null ? "" : p.displayName)
                .put("pbScore", p == null ? 0 : p.best)
                .put("rank", p == null ? 0 : rank(p))
                .put("players", players.size())
                .put("worldRecord", worldRecord());
    }

    // 1 + number of players with a strictly higher best, so equal scores share a rank.
    private int rank(Player p) {
        int higher = 0;
        for (Player other : players.values()) if (other.best > p.best) higher++;
        return higher + 1;
    }

    private int worldRecord() {
        int record = 0;
        for (Player p : players.values()) record = Math.max(record, p.best);
        return record;
    }

    private JSONObject top(String limitText) throws JSONException {
        int limit = limitText == null ? 100 : Integer.parseInt(limitText);
        List<Map.Entry<String, Player>> sorted = new ArrayList<>(players.entrySet());
        sorted.sort((a, b) -> a.getValue().best != b.getValue().best
                ? Integer.compare(b.getValue().best, a.getValue().best)
                : Long.compare(a.getValue().order, b.getValue().order));
        JSONArray rows = new JSONArray();
        for (Map.Entry<String, Player> e : sorted.subList(0, Math.max(0, Math.min(limit, sorted.size())))) {
            Player p = e.getValue();
            rows.put(new JSONObject().put("displayName", p.displayName).put("pbScore", p.best)
                    .put("rank", rank(p)).put("playerId", e.getKey())
                    .put("flagCode", p.flagCode).put("avatarId", p.avatarId));
        }
        return new JSONObject().put("results", rows).put("players", players.size()).put("worldRecord", worldRecord());
    }

    private JSONObject match(JSONObject in) throws JSONException {
        String playerId = text(in, "playerId"), payload = text(in, "payload");
        String opponent = matchedPayloads.remove(playerId);
        if (opponent == null && (waitingId == null || waitingId.equals(playerId))) {
            waitingId = playerId;
            waitingPayload = payload;
            return new JSONObject().put("status", "waiting");
        }
        if (opponent == null) { // pair with the waiting player, who picks up this payload on its next ask
            opponent = waitingPayload;
            matchedPayloads.put(waitingId, payload);
            waitingId = null;
            waitingPayload = null;
        }
        return new JSONObject().put("status", "matched").put("opponentPayload", opponent);
    }

    private JSONObject randomResults(JSONObject in) throws JSONException {
        String action = in.optString("action");
        if (action.equals("submit")) {
            JSONObject result = new JSONObject()
                    .put("id", nextResultId++)
                    .put("challengePayload", text(in, "challengePayload"))
                    .put("responsePayload", text(in, "responsePayload"));
            text(in, "senderPlayerId");
            String reciprocal = in.optString("reciprocalChallengePayload");
            if (!reciprocal.isBlank()) result.put("reciprocalChallengePayload", reciprocal);
            results.computeIfAbsent(text(in, "recipientPlayerId"), r -> new ArrayList<>()).add(result);
            return new JSONObject().put("status", "stored").put("id", result.getLong("id"));
        }
        if (action.equals("fetch")) {
            List<JSONObject> mine = results.getOrDefault(text(in, "playerId"), new ArrayList<>());
            return new JSONObject().put("status", "ok").put("results", new JSONArray(mine));
        }
        if (action.equals("acknowledge")) {
            String playerId = text(in, "playerId");
            JSONArray ids = in.getJSONArray("resultIds");
            Set<Long> drop = new HashSet<>();
            for (int i = 0; i < ids.length(); i++) drop.add(ids.getLong(i));
            List<JSONObject> mine = results.getOrDefault(playerId, new ArrayList<>());
            mine.removeIf(r -> drop.contains(r.optLong("id")));
            return new JSONObject().put("status", "acknowledged");
        }
        throw new IllegalArgumentException("unknown action: " + action);
    }

    private static String text(JSONObject in, String key) {
        return required(in.optString(key), key);
    }

    private static String required(String value, String key) {
        if (value == null || value.isBlank()) throw new IllegalArgumentException("missing " + key);
        return value;
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("status", "error").put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }
}

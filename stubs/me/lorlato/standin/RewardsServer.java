package me.lorlato.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the rewards server (an ad service, not rebuilt): a small HTTP server on loopback
 * that answers the SDK's ApiClient from the state a run gives it. A new session gets a token with
 * the achievements and leaderboards held here, the session reward if one is set, and the URL of a
 * page to cache (served here at /web_cache); an unlock or a score of a known id gets a reward
 * naming it; promos are listed; events are kept; the rest is acknowledged. Every request but a
 * session start and the cached page needs a token this server handed out and has not ended.
 */
public class RewardsServer {
    public final Set<String> achievements = new HashSet<String>();
    public final Set<String> leaderboards = new HashSet<String>();
    public final List<Map<String, String>> promos = new ArrayList<Map<String, String>>();
    /** Title of the reward a new session brings; null for none. */
    public volatile String sessionReward;
    /** The session reward is shown fullscreen. */
    public volatile boolean fullscreen;
    /** The events the SDK sent, in order: each its name and resource id. */
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private final Set<String> tokens = new HashSet<String>();
    private int lastToken = 0;
    private HttpServer server;
    private String baseUrl;

    /** Starts on a free port of this machine's loopback and returns the base URL to point at it. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                int status = 200;
                JSONObject reply;
                try {
                    Map<String, String> params = form(exchange.getRequestBody());
                    String path = exchange.getRequestURI().getPath().substring(1);
                    reply = answer(path, params);
                    if (reply.has("error")) {
                        status = reply.getInt("status");
                        reply.remove("status");
                    }
                } catch (JSONException e) {
                    status = 500;
                    reply = new JSONObject();
                }
                byte[] body = reply.toString().getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        baseUrl = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized JSONObject answer(String path, Map<String, String> params) throws JSONException {
        if (path.equals("web_cache")) {
            return new JSONObject().put("page", "reward");
        }
        if (params.get("app_key") == null) {
            return error(401, "missing app_key");
        }
        if (path.equals("session/start")) {
            String token = "token" + (++lastToken);
            tokens.add(token);
            JSONObject reply = new JSONObject().put("session_token", token).put("notification_id", "notification1")
                    .put("web_cache_url", baseUrl + "/web_cache");
            JSONArray list = new JSONArray();
            for (String id : achievements) {
                list.put(new JSONObject().put("id", id).put("unlocked", false));
            }
            reply.put("achievements", list);
            list = new JSONArray();
            for (String id : leaderboards) {
                list.put(new JSONObject().put("id", id).put("completed", false));
            }
            reply.put("leaderboards", list);
            if (sessionReward != null) {
                reply.put("resource", reward(token, sessionReward).put("position", fullscreen ? "fullscreen" : "top"));
            }
            return reply;
        }
        if (!tokens.contains(params.get("session_token"))) {
            return error(401, "invalid session_token");
        }
        if (path.equals("session/end")) {
            tokens.remove(params.get("session_token"));
        } else if (path.equals("event")) {
            events.add(params.get("name") + " " + params.get("resource_id"));
        } else if (path.equals("notification")) {
            return new JSONObject().put("id", "notification1");
        } else if (path.equals("achievement/unlock") || path.equals("leaderboard/save")) {
            String key = path.startsWith("achievement") ? "achievement_id" : "leaderboard_id";
            String id = params.get(key);
            if (!(path.startsWith("achievement") ? achievements : leaderboards).contains(id)) {
                return error(404, "unknown " + key + ": " + id);
            }
            return new JSONObject().put(key, id).put("resource", reward(id, "Reward for " + id));
        } else if (path.equals("promos")) {
            JSONArray list = new JSONArray();
            for (Map<String, String> promo : promos) {
                list.put(new JSONObject(promo));
            }
            return new JSONObject().put("promos", list);
        }
        return new JSONObject().put("ok", true);
    }

    private static JSONObject reward(String id, String title) throws JSONException {
        return new JSONObject().put("id", "reward-" + id).put("title", title).put("body", "Tap to claim");
    }

    private static JSONObject error(int status, String message) throws JSONException {
        return new JSONObject().put("error", message).put("status", status);
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            data.write(buf, 0, n);
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String pair : data.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}

// Stand-in for Discord's REST API (/api/v10 on discord.com), written from what JDA sends and parses.
package stubs.discord;

import static stubs.discord.DiscordStub.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Serves the routes JDA uses for login, messages, members, member roles and interaction callbacks. */
class Rest implements HttpHandler {
    private final DiscordStub d;

    Rest(DiscordStub d) {
        this.d = d;
    }

    private record Reply(int status, JsonElement body) { }

    private static Reply error(int status, String message, int code) {
        return new Reply(status, obj("message", message, "code", code));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Reply r;
            String path = ex.getRequestURI().getPath();
            if (!("Bot " + d.token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                r = error(401, "401: Unauthorized", 0);
            } else if (!path.startsWith("/api/v10/")) {
                r = error(404, "404: Not Found", 0);
            } else {
                Map<String, String> query = new HashMap<>();
                String raw = ex.getRequestURI().getRawQuery();
                if (raw != null) for (String kv : raw.split("&")) query.put(kv.split("=")[0], kv.substring(kv.indexOf('=') + 1));
                String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
                synchronized (d) {
                    r = route(ex.getRequestMethod(), path.substring(9).split("/"), query, body);
                }
            }
            if (r.body == null) {
                ex.sendResponseHeaders(r.status, -1);
                return;
            }
            byte[] bytes = r.body.toString().getBytes(StandardCharsets.UTF_8);
            // No rate-limit headers are sent and no request is ever answered with 429, unlike
            // Discord's REST API.
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(r.status, bytes.length);
            ex.getResponseBody().write(bytes);
        }
    }

    private Reply route(String method, String[] p, Map<String, String> q, JsonObject body) {
        String route = method + " " + p[0] + (p.length > 2 ? "/" + p[2] : "") + (p.length > 3 ? "/id" : "") + (p.length > 4 ? "/" + p[4] : "");
        if (route.equals("GET users") && p[1].equals("@me")) return new Reply(200, d.bot);
        if (p[0].equals("channels")) {
            if (!d.channels.containsKey(p[1])) return error(404, "Unknown Channel", 10003);
            Map<String, JsonObject> ms = d.messages.get(p[1]);
            JsonObject m = p.length > 3 ? ms.get(p[3]) : null;
            if (p.length > 3 && p.length < 5 && m == null) return error(404, "Unknown Message", 10008);
            switch (route) {
                case "GET channels/messages": {
                    // Only limit and before are read, so after and around are ignored, and a limit
                    // below 1 yields an empty list rather than Discord's 400 error.
                    int limit = Math.min(100, Integer.parseInt(q.getOrDefault("limit", "50")));
                    long before = Long.parseLong(q.getOrDefault("before", Long.toString(Long.MAX_VALUE)));
                    List<JsonObject> all = new ArrayList<>(ms.values());
                    JsonArray list = new JsonArray();
                    for (int i = all.size() - 1; i >= 0 && list.size() < limit; i--)
                        if (Long.parseLong(all.get(i).get("id").getAsString()) < before) list.add(all.get(i));
                    return new Reply(200, list);
                }
                case "POST channels/messages": {
                    if (!has(body, "content") && !has(body, "embeds") && !has(body, "components"))
                        return error(400, "Cannot send an empty message", 50006);
                    m = d.newMessage(p[1], body, body.has("flags") ? body.get("flags").getAsInt() : 0);
                    ms.put(m.get("id").getAsString(), m);
                    print("created", m);
                    return new Reply(200, m);
                }
                case "GET channels/messages/id":
                    return new Reply(200, m);
                // Any message in the channel can be edited or deleted here, whereas Discord
                // rejects edits to another user's message and needs the manage-messages permission
                // to delete one.
                case "PATCH channels/messages/id":
                    DiscordStub.applyEdit(m, body);
                    m.addProperty("edited_timestamp", DiscordStub.now());
                    print("edited", m);
                    return new Reply(200, m);
                case "DELETE channels/messages/id":
                    ms.remove(p[3]);
                    print("deleted", m);
                    return new Reply(204, null);
                default:
            }
        }
        if (p[0].equals("guilds") && p.length > 3 && p[2].equals("members")) {
            if (!p[1].equals(d.guildId)) return error(404, "Unknown Guild", 10004);
            if (!d.members.containsKey(p[3])) return error(404, "Unknown Member", 10007);
            if (route.equals("GET guilds/members/id")) return new Reply(200, d.members.get(p[3]));
            // Roles are added and removed without Discord's permission and role-hierarchy checks.
            if (route.matches("(PUT|DELETE) guilds/members/id/roles") && p.length == 6) {
                if (!d.roles.containsKey(p[5])) return error(404, "Unknown Role", 10011);
                d.setRole(p[3], p[5], method.equals("PUT"));
                return new Reply(204, null);
            }
        }
        if (method.equals("POST") && p[0].equals("interactions") && p.length == 4 && p[3].equals("callback")) return callback(p[1], p[2], q, body);
        return error(404, "404: Not Found", 0);
    }

    private Reply callback(String id, String token, Map<String, String> q, JsonObject body) {
        Object[] it = d.interactions.get(id);
        if (it == null || !it[0].equals(token)) return error(404, "Unknown interaction", 10062);
        if ((Boolean) it[4]) return error(400, "Interaction has already been acknowledged.", 40060);
        int type = body.get("type").getAsInt();
        String user = (String) it[1], channel = (String) it[2];
        JsonObject data = body.has("data") ? body.getAsJsonObject("data") : new JsonObject();
        JsonObject resource = obj("type", type);
        boolean ephemeral = data.has("flags") && (data.get("flags").getAsInt() & 64) != 0;
        String messageId = null;
        if (type == 9) {
            d.modals.put(user, new Object[]{data, channel, it[3]});
            StringBuilder sb = new StringBuilder("modal to " + user + ": " + data.get("title").getAsString());
            for (JsonElement row : data.getAsJsonArray("components"))
                for (JsonElement c : row.getAsJsonObject().getAsJsonArray("components")) {
                    JsonObject in = c.getAsJsonObject();
                    sb.append(" [").append(in.get("custom_id").getAsString()).append(' ').append(in.get("label").getAsString())
                            .append(' ').append(in.has("min_length") ? in.get("min_length").getAsString() : "0")
                            .append('-').append(in.has("max_length") ? in.get("max_length").getAsString() : "4000").append(']');
                }
            d.out.accept(sb.toString());
        } else if (type == 4) {
            JsonObject m = d.newMessage(channel, data, ephemeral ? 64 : 0);
            m.addProperty("webhook_id", d.bot.get("id").getAsString());
            m.addProperty("application_id", d.bot.get("id").getAsString());
            if (!ephemeral) d.messages.get(channel).put(m.get("id").getAsString(), m);
            messageId = m.get("id").getAsString();
            resource.add("message", m);
            d.out.accept("reply to " + user + ": " + DiscordStub.text(m, "content") + (ephemeral ? " [ephemeral]" : ""));
        } else if (type == 5 || type == 6 || type == 7) {
            d.out.accept("acknowledged interaction of " + user + " (callback type " + type + ")");
        } else {
            // An autocomplete result (type 8) is refused here, though Discord accepts it.
            return error(400, "Invalid Form Body", 50035);
        }
        it[4] = true;
        if (!"true".equals(q.get("with_response"))) return new Reply(204, null);
        return new Reply(200, obj("interaction", obj("id", id, "type", it[5], "response_message_id", messageId,
                "response_message_loading", false, "response_message_ephemeral", ephemeral), "resource", resource));
    }

    private static boolean has(JsonObject body, String key) {
        JsonElement e = body.get(key);
        return e != null && !e.isJsonNull() && !(e.isJsonArray() && e.getAsJsonArray().isEmpty())
                && !(e.isJsonPrimitive() && e.getAsString().isEmpty());
    }

    private void print(String what, JsonObject m) {
        d.out.accept("message " + what + " " + m.get("channel_id").getAsString() + "/" + m.get("id").getAsString()
                + ": " + d.describe(m, false));
    }
}

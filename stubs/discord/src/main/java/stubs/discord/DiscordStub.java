// Stand-in for Discord, written from what JDA sends and parses: state, console and the Java API.
package stubs.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Discord stand-in: HTTPS REST on 127.0.0.1:443, WSS gateway on 127.0.0.2:443, console on {@link #run}. */
public class DiscordStub {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSSSSxxx");
    private final Path seedFile, keyStore;
    final Consumer<String> out;
    private HttpsServer http;
    private Gateway gateway;
    private long lastId;

    String token, guildId;
    JsonObject bot;
    final Map<String, JsonObject> roles = new LinkedHashMap<>();
    final Map<String, JsonObject> channels = new LinkedHashMap<>();
    final Map<String, JsonObject> members = new LinkedHashMap<>();
    private JsonObject guild;
    /** channel id -> message id -> message, in the order they were created. */
    final Map<String, Map<String, JsonObject>> messages = new HashMap<>();
    /** interaction id -> [token, user id, channel id, message id (or null), acknowledged, interaction type]. */
    final Map<String, Object[]> interactions = new HashMap<>();
    /** user id -> [modal data, channel id, message id]: the modal last shown to that user. */
    final Map<String, Object[]> modals = new HashMap<>();

    public DiscordStub(Path seedFile, Path keyStore, Consumer<String> out) {
        this.seedFile = seedFile;
        this.keyStore = keyStore;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        DiscordStub stub = new DiscordStub(Path.of(args.length > 0 ? args[0] : "stubs/discord/seed.json"),
                Path.of(args.length > 1 ? args[1] : "stubs/discord/target/discord-stub.p12"), System.out::println);
        stub.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) stub.run(line);
        new CountDownLatch(1).await(); // stdin closed: keep serving until killed
    }

    public synchronized void start() throws Exception {
        loadSeed();
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", new Rest(this));
        http.start();
        gateway = new Gateway(this, ssl);
        try {
            gateway.begin();
        } catch (Exception e) {
            http.stop(0);
            throw e;
        }
        out.accept("discord stand-in up: https://discord.com/api/v10 (127.0.0.1:443), wss://gateway.discord.gg (127.0.0.2:443)");
    }

    public void stop() {
        if (gateway != null) gateway.end();
        if (http != null) http.stop(0);
        gateway = null;
        http = null;
    }

    private void loadSeed() throws Exception {
        JsonObject s = JsonParser.parseString(Files.readString(seedFile)).getAsJsonObject();
        token = s.get("token").getAsString();
        JsonObject b = s.getAsJsonObject("bot");
        bot = user(b.get("id").getAsString(), b.get("username").getAsString(), true);
        JsonObject g = s.getAsJsonObject("guild");
        guildId = g.get("id").getAsString();
        roles.clear(); channels.clear(); members.clear(); messages.clear(); interactions.clear(); modals.clear();
        for (JsonElement e : s.getAsJsonArray("roles")) {
            JsonObject r = e.getAsJsonObject();
            String id = r.get("id").getAsString();
            roles.put(id, obj("id", id, "name", r.get("name").getAsString(), "position", r.get("position").getAsInt(),
                    "permissions", r.get("permissions").getAsString(), "color", 0, "hoist", false, "managed", false,
                    "mentionable", false, "icon", null, "unicode_emoji", null, "flags", 0));
        }
        for (JsonElement e : s.getAsJsonArray("channels")) {
            JsonObject c = e.getAsJsonObject();
            String id = c.get("id").getAsString();
            // Every channel is given type 0, a text channel, with its position taken from seed
            // order. Discord reports each channel's real type and position.
            channels.put(id, obj("id", id, "type", 0, "guild_id", guildId, "name", c.get("name").getAsString(),
                    "position", channels.size(), "permission_overwrites", arr(), "nsfw", false, "topic", null,
                    "parent_id", null, "last_message_id", null, "rate_limit_per_user", 0, "flags", 0));
            messages.put(id, new LinkedHashMap<>());
        }
        for (JsonElement e : s.getAsJsonArray("members")) {
            JsonObject m = e.getAsJsonObject();
            String id = m.get("id").getAsString();
            JsonObject u = id.equals(b.get("id").getAsString()) ? bot : user(id, m.get("username").getAsString(), false);
            members.put(id, member(u, m.getAsJsonArray("roles").deepCopy()));
        }
        guild = obj("id", guildId, "name", g.get("name").getAsString(), "owner_id", g.get("owner_id").getAsString(),
                "icon", null, "splash", null, "banner", null, "description", null, "features", arr(),
                "preferred_locale", "en-US", "afk_timeout", 300, "afk_channel_id", null, "system_channel_id", null,
                "verification_level", 0, "default_message_notifications", 0, "explicit_content_filter", 0,
                "mfa_level", 0, "nsfw_level", 0, "premium_tier", 0, "premium_subscription_count", 0,
                "max_members", 500000, "large", false, "unavailable", false, "joined_at", now(), "threads", arr(),
                "guild_scheduled_events", arr(), "emojis", arr(), "stickers", arr(), "voice_states", arr(),
                "presences", arr(), "stage_instances", arr());
    }

    // ---- JSON shapes ----

    static JsonObject user(String id, String name, boolean isBot) {
        return obj("id", id, "username", name, "global_name", isBot ? null : name, "discriminator", "0",
                "avatar", null, "bot", isBot, "public_flags", 0);
    }

    static JsonObject member(JsonObject user, JsonArray roleIds) {
        // joined_at is the time the seed is loaded (or the console join runs), not a real join
        // date as Discord reports it.
        return obj("user", user, "roles", roleIds, "nick", null, "avatar", null, "joined_at", now(),
                "premium_since", null, "deaf", false, "mute", false, "flags", 0, "pending", false,
                "communication_disabled_until", null);
    }

    synchronized JsonObject guildCreate() {
        JsonObject g = guild.deepCopy();
        g.add("roles", json(roles.values()));
        g.add("channels", json(channels.values()));
        g.add("members", json(members.values()));
        g.addProperty("member_count", members.size());
        return g;
    }

    JsonObject ready(String sessionId) {
        return obj("v", 10, "user", bot.deepCopy(), "guilds", arr(obj("id", guildId, "unavailable", true)),
                "session_id", sessionId, "resume_gateway_url", "wss://gateway.discord.gg", "private_channels", arr(),
                "relationships", arr(), "presences", arr(), "session_type", "normal", "geo_ordered_rtc_regions", arr(),
                "application", obj("id", bot.get("id").getAsString(), "flags", 0));
    }

    JsonObject newMessage(String channelId, JsonObject body, int flags) {
        JsonObject m = obj("id", nextId(), "type", 0, "channel_id", channelId, "author", bot, "content", "",
                "timestamp", now(), "edited_timestamp", null, "tts", false, "mention_everyone", false,
                "mentions", arr(), "mention_roles", arr(), "attachments", arr(), "embeds", arr(),
                "components", arr(), "pinned", false, "flags", flags);
        applyEdit(m, body);
        if (body.has("nonce")) m.add("nonce", body.get("nonce"));
        return m;
    }

    /** Copies content, embeds (Discord adds type "rich") and components from a create or edit body. */
    static void applyEdit(JsonObject m, JsonObject body) {
        if (body.has("content")) m.add("content", body.get("content").isJsonNull() ? new JsonPrimitive("") : body.get("content"));
        if (body.has("components")) m.add("components", body.get("components").deepCopy());
        if (body.has("embeds")) {
            JsonArray embeds = body.get("embeds").isJsonNull() ? arr() : body.getAsJsonArray("embeds").deepCopy();
            for (JsonElement e : embeds) if (!e.getAsJsonObject().has("type")) e.getAsJsonObject().addProperty("type", "rich");
            m.add("embeds", embeds);
        }
    }

    private JsonObject interaction(int type, String id, String tok, String userId, String channelId, JsonObject data, JsonObject message) {
        JsonObject member = members.get(userId).deepCopy();
        member.addProperty("permissions", permissions(userId));
        // Locale, context and the attachment limit are fixed values here. Discord fills them from
        // the user, the guild and the place where the interaction happened.
        JsonObject i = obj("id", id, "application_id", bot.get("id").getAsString(), "type", type, "token", tok,
                "version", 1, "guild_id", guildId, "channel_id", channelId, "channel", channels.get(channelId),
                "guild", obj("id", guildId, "locale", "en-US", "features", arr()), "guild_locale", "en-US",
                "member", member, "locale", "en-US", "app_permissions", permissions(bot.get("id").getAsString()),
                "entitlements", arr(), "authorizing_integration_owners", obj("0", guildId), "context", 0,
                "attachment_size_limit", 10485760, "data", data);
        if (message != null) i.add("message", message);
        return i;
    }

    private String permissions(String userId) {
        long p = Long.parseLong(roles.get(guildId).get("permissions").getAsString());
        for (JsonElement r : members.get(userId).getAsJsonArray("roles"))
            p |= Long.parseLong(roles.get(r.getAsString()).get("permissions").getAsString());
        return Long.toString((p & 8) != 0 ? (1L << 51) - 1 : p);
    }

    JsonObject memberEvent(String userId) {
        JsonObject m = members.get(userId).deepCopy();
        m.addProperty("guild_id", guildId);
        return m;
    }

    // ---- state changes shared by REST and console ----

    /** Adds or removes a role; returns false when the member already had (or lacked) it. */
    synchronized boolean setRole(String userId, String roleId, boolean add) {
        JsonArray rs = members.get(userId).getAsJsonArray("roles");
        JsonPrimitive r = new JsonPrimitive(roleId);
        if (rs.contains(r) == add) return false;
        if (add) rs.add(r); else rs.remove(r);
        out.accept("role " + (add ? "added " : "removed ") + roleId + " " + userId);
        gateway.dispatch("GUILD_MEMBER_UPDATE", memberEvent(userId));
        return true;
    }

    synchronized String nextId() {
        // Like a Discord snowflake, the high bits hold milliseconds since the Discord epoch
        // shifted left 22 bits. Unlike Discord, the low 22 bits carry no worker, process or
        // increment fields; the id is only raised by one when the clock has not passed the last
        // id.
        lastId = Math.max(lastId + 1, (System.currentTimeMillis() - 1420070400000L) << 22);
        return Long.toString(lastId);
    }

    static String now() {
        return OffsetDateTime.now(ZoneOffset.UTC).format(TIME);
    }

    // ---- console ----

    /** Runs one console command, acting as Discord users and admins. */
    public synchronized void run(String line) {
        String[] a = line.trim().split("\\s+", 3);
        try {
            switch (a[0]) {
                case "" -> { }
                case "click" -> click(a[1]);
                case "submit" -> submit(a[1], a.length > 2 ? a[2] : "");
                case "addrole", "removerole" -> {
                    String[] b = a[2].split("\\s+");
                    if (!members.containsKey(a[1])) out.accept("error: " + a[1] + " is not a member");
                    else if (!roles.containsKey(b[0])) out.accept("error: unknown role " + b[0]);
                    else if (!setRole(a[1], b[0], a[0].equals("addrole"))) out.accept("role unchanged " + b[0] + " " + a[1]);
                }
                case "join" -> {
                    if (members.containsKey(a[1])) { out.accept("error: " + a[1] + " is already a member"); return; }
                    members.put(a[1], member(user(a[1], a[2], false), arr()));
                    gateway.dispatch("GUILD_MEMBER_ADD", memberEvent(a[1]));
                    out.accept("member joined " + a[1] + " " + a[2]);
                }
                case "leave" -> {
                    JsonObject m = members.remove(a[1]);
                    if (m == null) { out.accept("error: " + a[1] + " is not a member"); return; }
                    modals.remove(a[1]);
                    gateway.dispatch("GUILD_MEMBER_REMOVE", obj("guild_id", guildId, "user", m.get("user")));
                    out.accept("member left " + a[1]);
                }
                case "messages" -> {
                    Map<String, JsonObject> ms = messages.get(a[1]);
                    if (ms == null) { out.accept("error: unknown channel " + a[1]); return; }
                    out.accept(ms.size() + " message(s) in " + a[1]);
                    ms.values().forEach(m -> out.accept(m.get("id").getAsString() + " " + describe(m, true)));
                }
                case "members" -> members.forEach((id, m) -> {
                    StringBuilder sb = new StringBuilder(id + " " + m.getAsJsonObject("user").get("username").getAsString() + " roles:");
                    for (JsonElement r : m.getAsJsonArray("roles"))
                        sb.append(' ').append(roles.get(r.getAsString()).get("name").getAsString()).append('(').append(r.getAsString()).append(')');
                    out.accept(sb.toString());
                });
                default -> out.accept("error: unknown command " + a[0]
                        + " (click, submit, addrole, removerole, join, leave, messages, members)");
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            out.accept("error: missing argument for " + a[0]);
        }
    }

    private void click(String userId) {
        if (!members.containsKey(userId)) { out.accept("error: " + userId + " is not a member"); return; }
        JsonObject found = null;
        for (Map<String, JsonObject> ms : messages.values())
            for (JsonObject m : ms.values())
                if (m.get("components").toString().contains("\"custom_id\":\"start_verification\"")
                        && (found == null || Long.parseLong(m.get("id").getAsString()) > Long.parseLong(found.get("id").getAsString())))
                    found = m;
        if (found == null) { out.accept("error: no message with a start_verification button"); return; }
        String channelId = found.get("channel_id").getAsString();
        String id = nextId(), tok = "itok-" + UUID.randomUUID();
        interactions.put(id, new Object[]{tok, userId, channelId, found.get("id").getAsString(), false, 3});
        out.accept("click by " + userId + " on " + channelId + "/" + found.get("id").getAsString());
        gateway.dispatch("INTERACTION_CREATE", interaction(3, id, tok, userId, channelId,
                obj("custom_id", "start_verification", "component_type", 2), found));
    }

    private void submit(String userId, String value) {
        Object[] modal = modals.get(userId);
        if (modal == null || !members.containsKey(userId)) { out.accept("error: no modal open for " + userId); return; }
        JsonObject data = (JsonObject) modal[0];
        JsonArray rows = arr();
        boolean first = true;
        for (JsonElement row : data.getAsJsonArray("components")) {
            JsonArray inputs = arr();
            for (JsonElement c : row.getAsJsonObject().getAsJsonArray("components")) {
                JsonObject in = c.getAsJsonObject();
                // Only the first text input receives the value typed at the console, and any
                // others are submitted empty. On Discord the user fills each field.
                String v = first ? value : "";
                int min = in.has("min_length") ? in.get("min_length").getAsInt() : 0;
                int max = in.has("max_length") ? in.get("max_length").getAsInt() : 4000;
                boolean required = !in.has("required") || in.get("required").getAsBoolean();
                int len = v.codePointCount(0, v.length());
                if ((len > 0 || required) && (len < min || len > max || (required && len == 0))) {
                    out.accept("refused: " + in.get("custom_id").getAsString() + " needs " + min + "-" + max + " characters, got " + len);
                    return;
                }
                inputs.add(obj("type", 4, "custom_id", in.get("custom_id").getAsString(), "value", v));
                first = false;
            }
            rows.add(obj("type", 1, "components", inputs));
        }
        modals.remove(userId);
        String channelId = (String) modal[1], messageId = (String) modal[2];
        JsonObject message = messageId == null ? null : messages.get(channelId).get(messageId);
        String id = nextId(), tok = "itok-" + UUID.randomUUID();
        interactions.put(id, new Object[]{tok, userId, channelId, messageId, false, 5});
        out.accept("submit by " + userId + ": " + data.get("custom_id").getAsString());
        gateway.dispatch("INTERACTION_CREATE", interaction(5, id, tok, userId, channelId,
                obj("custom_id", data.get("custom_id").getAsString(), "components", rows), message));
    }

    /** Summarises a message: one line, or (full) with embed fields and footer on further lines. */
    String describe(JsonObject m, boolean full) {
        StringBuilder sb = new StringBuilder("\"" + text(m, "content") + "\"");
        for (JsonElement e : m.getAsJsonArray("embeds")) {
            JsonObject em = e.getAsJsonObject();
            sb.append(full ? "\n  " : " ").append("embed \"").append(text(em, "title")).append('"');
            if (!full) continue;
            sb.append(": ").append(text(em, "description"));
            if (em.has("fields")) for (JsonElement f : em.getAsJsonArray("fields"))
                sb.append("\n    ").append(text(f.getAsJsonObject(), "name")).append(" = ").append(text(f.getAsJsonObject(), "value"));
            if (em.has("footer")) sb.append("\n    footer: ").append(text(em.getAsJsonObject("footer"), "text"));
        }
        for (JsonElement row : m.getAsJsonArray("components"))
            for (JsonElement c : row.getAsJsonObject().getAsJsonArray("components"))
                sb.append(full ? "\n  " : " ").append("[button ").append(text(c.getAsJsonObject(), "custom_id"))
                        .append(" \"").append(text(c.getAsJsonObject(), "label")).append("\"]");
        return sb.toString();
    }

    static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString().replace("\n", "\\n");
    }

    // ---- tiny JSON builders ----

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], json(kv[i + 1]));
        return o;
    }

    static JsonArray arr(Object... values) {
        return (JsonArray) json(Arrays.asList(values));
    }

    static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement e) return e;
        if (v instanceof String s) return new JsonPrimitive(s);
        if (v instanceof Number n) return new JsonPrimitive(n);
        if (v instanceof Boolean b) return new JsonPrimitive(b);
        JsonArray a = new JsonArray();
        for (Object x : (Collection<?>) v) a.add(json(x));
        return a;
    }
}

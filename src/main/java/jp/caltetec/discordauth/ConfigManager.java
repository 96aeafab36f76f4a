/*
 * Loads one YAML file, config.yml in the plugin data directory, into a map once at construction,
 * writing a sample file first when none exists. Each getter then reads from that in-memory map on
 * every call. It takes a top-level section such as discord or security and converts one key,
 * falling back to a default. A missing section, a missing key or an unparsable value gives the
 * default instead of an error; only the token getter validates strictly and throws. The file is
 * read only in the constructor, so edits take effect only when a new instance is built.
 */
package jp.caltetec.discordauth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.yaml.snakeyaml.Yaml;

public class ConfigManager {

    private final Logger logger;
    private final Path configFile;

    /**
     * Holds the parsed document. An empty file makes SnakeYAML return null, and the constructor
     * replaces that with an empty map so later lookups find nothing instead of failing.
     */
    private Map<String, Object> root;

    public ConfigManager(Path dataDirectory, Logger logger) {
        this.logger = logger;
        try {
            if (!Files.exists(dataDirectory)) {
                Files.createDirectories(dataDirectory);
            }
            // The absolute, normalized path is kept for log and error messages, so the operator
            // sees exactly which file was read.
            this.configFile = dataDirectory.resolve("config.yml").toAbsolutePath().normalize();
            if (!Files.exists(configFile)) {
                // The sample holds the placeholder token, which getToken rejects, so a fresh
                // install fails at the first token read until the file is edited.
                writeDefaultConfig(configFile);
                logger.info("Generated default config.yml – please edit it before restarting!");
            }
            try (InputStream in = Files.newInputStream(configFile)) {
                root = new Yaml().load(in);
            }
            if (root == null) {
                root = new LinkedHashMap<>();
            }
            logger.info("wsnAuthの設定を読み込みました: {}", configFile);
        } catch (IOException e) {
            // I/O failures are rethrown unchecked, so construction fails instead of leaving root
            // unset.
            throw new RuntimeException("Failed to load config.yml", e);
        }
    }

    // ---- helpers ----

    private Map<String, Object> section(String key) {
        // Returns a fresh empty map when the key is absent or holds a scalar or a list, so callers
        // can look up keys without null checks. Anything written into that returned map is not
        // kept.
        Object val = root.get(key);
        if (val instanceof Map) return (Map<String, Object>) val;
        return new LinkedHashMap<>();
    }

    private String str(Map<String, Object> map, String key, String def) {
        // Any non-null value is stringified, so a number like 123 becomes "123"; only an absent or
        // null value gives def.
        Object v = map.get(key);
        return v != null ? String.valueOf(v) : def;
    }

    private long lng(Map<String, Object> map, String key, long def) {
        Object v = map.get(key);
        if (v == null) return def;
        try {
            // Going through String.valueOf accepts both numbers SnakeYAML already parsed (Integer
            // or Long, e.g. an 18-digit role ID) and quoted strings like "123". A decimal such as
            // 1.5, or any text, fails to parse and yields def.
            return Long.parseLong(String.valueOf(v));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private int intVal(Map<String, Object> map, String key, int def) {
        Object v = map.get(key);
        if (v == null) return def;
        try {
            // Works like lng but is int-sized: a value beyond the int range, e.g. 3000000000,
            // throws NumberFormatException and falls back to def.
            return Integer.parseInt(String.valueOf(v));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // ---- getters ----

    public String getToken() {
        Map<String, Object> discord = section("discord");
        // Read raw rather than through str, so a missing key can be reported together with the
        // keys that were found, which helps spot a misspelled or mis-indented entry.
        Object configuredToken = discord.get("token");
        if (configuredToken == null) {
            throw new IllegalArgumentException("discord.tokenが見つかりません: " + configFile + "（discord内で検出したキー: " + discord.keySet() + "）");
        }
        String rawToken = String.valueOf(configuredToken);
        // Leading or trailing spaces and newlines, such as those left by pasting, are stripped;
        // comparing with the raw value only decides whether to warn.
        String token = rawToken.trim();
        if (!rawToken.equals(token)) {
            logger.warn("Discord Botトークンの前後に空白または改行があったため除去しました: {}", configFile);
        }
        // Checked after trimming, so "  Bot abc" becomes "Bot abc" and is rejected.
        if (token.startsWith("Bot ")) {
            throw new IllegalArgumentException("Discord Botトークンの先頭に 'Bot ' は付けないでください: " + configFile);
        }
        if (token.isBlank()) {
            throw new IllegalArgumentException("discord.tokenが空です: " + configFile);
        }
        // Catches the sample value written by writeDefaultConfig. Only the token's length is
        // logged below, not its content.
        if (token.startsWith("YOUR_BOT_TOKEN")) {
            throw new IllegalArgumentException("discord.tokenが初期値のままです: " + configFile);
        }
        logger.info("Discord Botトークンを設定ファイルから読み込みました（{}文字）", token.length());
        return token;
    }

    /**
     * For these IDs, 0 is the fallback when the key is missing or not a number; the sample file
     * documents 0 as disabled for the channel and role IDs.
     */
    public long getGuildId() {
        return lng(section("discord"), "guildId", 0L);
    }

    public long getAdminId() {
        return lng(section("discord"), "adminId", 0L);
    }

    public long getVerificationChannelId() {
        return lng(section("discord"), "verificationChannelId", 0L);
    }

    public long getVerifiedRoleId() {
        return lng(section("discord"), "verifiedRoleId", 0L);
    }

    public long getServerStatusChannelId() {
        // The environment variable wins over the file. A non-numeric value is logged and then the
        // file value, or 0, is used instead.
        String envValue = System.getenv("SERVER_STATUS_CHANNEL_ID");
        if (envValue != null && !envValue.isBlank()) {
            try {
                return Long.parseLong(envValue.trim());
            } catch (NumberFormatException e) {
                logger.warn("[wsnAuth] SERVER_STATUS_CHANNEL_ID is not a valid Discord channel ID: {}", envValue);
            }
        }
        return lng(section("discord"), "serverStatusChannelId", 0L);
    }

    public String getInviteUrl() {
        return str(section("discord"), "inviteUrl", "");
    }

    /**
     * The defaults of 3 failures, 5 minutes and 1 account match the sample file, so deleting a key
     * keeps the documented behaviour.
     */
    public int getMaxFailures() {
        return intVal(section("security"), "maxFailures", 3);
    }

    public long getBlockMinutes() {
        return lng(section("security"), "blockMinutes", 5L);
    }

    public int getMaxAccountsPerUser() {
        return intVal(section("security"), "maxAccountsPerUser", 1);
    }

    public boolean isDebug() {
        // String.valueOf turns a missing key into "null", and parseBoolean accepts only "true"
        // ignoring case. So YAML true or "TRUE" enables debug, while an absent key or a value like
        // 1 leaves it off.
        Object v = root.get("debug");
        return Boolean.parseBoolean(String.valueOf(v));
    }

    /** role-sync: List of roleId → LP group mappings */
    public List<RoleSyncEntry> getRoleSyncEntries() {
        // Builds a new list on every call, in the order of the YAML list. Items are skipped
        // silently when they are not maps, when their roleId is missing, zero or non-numeric, or
        // when their group is missing or empty, so a typo drops only that one mapping.
        List<RoleSyncEntry> entries = new ArrayList<>();
        Object raw = root.get("role-sync");
        if (!(raw instanceof List)) return entries;
        for (Object item : (List<?>) raw) {
            if (!(item instanceof Map)) continue;
            Map<String, Object> map = (Map<String, Object>) item;
            long roleId = lng(map, "roleId", 0L);
            String group = str(map, "group", "");
            if (roleId != 0L && !group.isEmpty()) {
                entries.add(new RoleSyncEntry(roleId, group));
            }
        }
        return entries;
    }

    /**
     * Immutable pair of a Discord role ID and the LuckPerms group it maps to; the YAML key is
     * group but the field is lpGroup.
     */
    public static class RoleSyncEntry {
        public final long roleId;
        public final String lpGroup;
        public RoleSyncEntry(long roleId, String lpGroup) {
            this.roleId  = roleId;
            this.lpGroup = lpGroup;
        }
    }

    /**
     * 初回生成時のサンプル config.yml を書き出す。
     */
    private void writeDefaultConfig(Path file) throws IOException {
        // Written as literal text rather than a dumped map, so the explanatory comments survive in
        // the written file.
        String content = "# wsnAuth configuration\n\n" +
                "discord:\n" +
                "  # Discord Bot Token (from Discord Developer Portal)\n" +
                "  token: \"YOUR_BOT_TOKEN_HERE\"\n" +
                "  # Discord Server (Guild) ID\n" +
                "  guildId: 0\n" +
                "  # (Optional) Admin user ID for notifications\n" +
                "  adminId: 0\n" +
                "  # Channel where the 'Start Verification' button will be posted (0 = disabled)\n" +
                "  verificationChannelId: 0\n" +
                "  # Role granted to Discord users after Minecraft account verification (0 = disabled)\n" +
                "  verifiedRoleId: 0\n" +
                "  # Channel where the server status panel will be posted (0 = disabled)\n" +
                "  # This can also be set with the SERVER_STATUS_CHANNEL_ID environment variable.\n" +
                "  serverStatusChannelId: 0\n" +
                "  # Discord invite URL shown when a verified account is not in the server\n" +
                "  inviteUrl: \"https://discord.gg/your-invite\"\n" +
                "security:\n" +
                "  # Max failed verification-code submissions per Discord account\n" +
                "  maxFailures: 3\n" +
                "  # Block duration in minutes after reaching maxFailures\n" +
                "  blockMinutes: 5\n" +
                "  # Max Minecraft accounts allowed per Discord user\n" +
                "  maxAccountsPerUser: 1\n" +
                "\n" +
                "# Enable detailed debug logging\n" +
                "debug: false\n" +
                "\n" +
                "# Discord Role <-> LuckPerms group mappings\n" +
                "# Add as many entries as you want.\n" +
                "# When a Discord member gains/loses the role, the LP group is automatically added/removed.\n" +
                "role-sync:\n" +
                "  - roleId: 111111111111111111\n" +
                "    group: \"member\"\n" +
                "  - roleId: 222222222222222222\n" +
                "    group: \"vip\"\n";
        // Files.newOutputStream creates the file or truncates an existing one; here it is reached
        // only when the file did not exist.
        try (OutputStream out = Files.newOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }
}

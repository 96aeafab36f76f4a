/*
 * Loads a YAML message catalog from messages.yml in the data directory and serves its texts as
 * plain strings or Adventure Components. On first run the file is created, either by copying a
 * bundled resource of the same name or, if that resource is absent, by writing built-in default
 * text. The constructor loads the catalog once and stores the parsed tree in root, which every
 * getter reads. A lookup walks nested maps by dot-separated keys, then fills {0}-style
 * placeholders with MessageFormat, then turns legacy color codes into a Component. An IOException
 * while loading is logged and leaves root empty, so later lookups return a "Missing message"
 * string instead of throwing.
 */
package jp.caltetec.discordauth;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.slf4j.Logger;
import org.yaml.snakeyaml.Yaml;

public class MessageManager {

        private final Logger logger;
        /**
         * Holds the nested maps parsed from YAML. It starts empty, so if loading fails, every key
         * resolves to the missing-message text.
         */
        private Map<String, Object> root = new LinkedHashMap<>();

        /**
         * The directory is not created here. If it does not exist, writing the file throws
         * IOException, which loadMessages logs.
         */
        public MessageManager(Path dataDirectory, Logger logger) {
                this.logger = logger;
                loadMessages(dataDirectory);
        }

        /**
         * The cast of the parsed document to a String-keyed map cannot be checked at runtime.
         */
        @SuppressWarnings("unchecked")
        private void loadMessages(Path dataDirectory) {
                Path messagesFile = dataDirectory.resolve("messages.yml");

                try {
                        // The file is written only when absent, so edits made to an existing file
                        // survive restarts.
                        if (!Files.exists(messagesFile)) {
                                // The bundled default is looked up at the root of this class's
                                // class loader.
                                try (InputStream in = getClass().getClassLoader().getResourceAsStream("messages.yml")) {
                                        if (in != null) {
                                                Files.copy(in, messagesFile);
                                        } else {
                                                // With no bundled resource, the built-in catalog is
                                                // written as UTF-8.
                                                Files.writeString(messagesFile, defaultMessages(), StandardCharsets.UTF_8);
                                        }
                                }
                        }

                        // The file is read from disk even when it was just created, so both paths
                        // parse the same content.
                        try (InputStream in = Files.newInputStream(messagesFile)) {
                                Object loaded = new Yaml().load(in);
                                // An empty file parses to null, and a top-level list is not a Map;
                                // either way root keeps its previous value.
                                if (loaded instanceof Map<?, ?>) {
                                        root = (Map<String, Object>) loaded;
                                }
                        }
                } catch (IOException e) {
                        logger.error("Failed to load messages file", e);
                }
        }

        /**
         * Splits the key on literal dots and descends one map level per part. For example,
         * "discord.verification.complete.minecraft" goes through three maps to a string. If an
         * intermediate node is not a map, or a part is absent, the method returns the
         * missing-message text rather than null.
         */
        public String getRaw(String key) {
                Object current = root;
                for (String part : key.split("\\.")) {
                        if (!(current instanceof Map<?, ?> map)) {
                                return "Missing message: " + key;
                        }
                        // A key present with a YAML null value is treated the same as an absent
                        // key.
                        current = map.get(part);
                        if (current == null) {
                                return "Missing message: " + key;
                        }
                }
                // String.valueOf also accepts numbers and booleans. A key that stops at a map
                // returns that map's toString.
                return String.valueOf(current);
        }

        /**
         * In MessageFormat templates, single quotes act as escapes, so a literal apostrophe must
         * be doubled. Number arguments are locale-formatted: Integer 123456 becomes "123,456",
         * while the String "123456" stays as is.
         */
        public String get(String key, Object... args) {
                String template = getRaw(key);
                return MessageFormat.format(template, args);
        }

        public Component getComponent(String key, Object... args) {
                // legacySection parses codes that start with the section sign into colored
                // Component text.
                return LegacyComponentSerializer.legacySection().deserialize(get(key, args));
        }

        /**
         * Built-in catalog with top-level keys kick, discord and error, using two-space
         * indentation. Inside double-quoted YAML scalars, the escaped \n becomes a real newline
         * when parsed.
         */
        private String defaultMessages() {
                return "kick:\n  auth_required: \"\u00a7f\u4ee5\u4e0b\u306e\u30b3\u30fc\u30c9\u3092Discord\u306e \u00a7b#\u2705\u30a2\u30ab\u30a6\u30f3\u30c8\u8a8d\u8a3c \u00a7f\u30c1\u30e3\u30f3\u30cd\u30eb\u306b\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044\\n\\n\u00a7f\u8a8d\u8a3c\u30b3\u30fc\u30c9: \u00a7e{0}\u00a7f\"\n  verification_failed: \"\u00a7c\u8a8d\u8a3c\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\"\n  not_in_discord_server: \"\u00a7cDiscord\u30b5\u30fc\u30d0\u30fc\u3078\u306e\u53c2\u52a0\u304c\u78ba\u8a8d\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002\u30b5\u30fc\u30d0\u30fc\u306b\u53c2\u52a0\u3057\u3066\u304f\u3060\u3055\u3044\u3002\"\n  discord_check_error: \"\u00a7cDiscord\u30b5\u30fc\u30d0\u30fc\u3078\u306e\u53c2\u52a0\u78ba\u8a8d\u4e2d\u306b\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002\u6642\u9593\u3092\u7f6e\u3044\u3066\u518d\u63a5\u7d9a\u3057\u3066\u304f\u3060\u3055\u3044\u3002\"\n\ndiscord:\n  start_verification:\n    button: \"\u8a8d\u8a3c\u3092\u958b\u59cb\"\n    message: \"\u30b5\u30fc\u30d0\u30fc\u306b\u53c2\u52a0\u3059\u308b\u306b\u306f\u3001\u4ee5\u4e0b\u306e\u30dc\u30bf\u30f3\u3092\u30af\u30ea\u30c3\u30af\u3057\u3066\u8a8d\u8a3c\u3092\u958b\u59cb\u3057\u3066\u304f\u3060\u3055\u3044\u3002\"\n  verification_modal:\n    title: \"\u8a8d\u8a3c\u30b3\u30fc\u30c9\u3092\u5165\u529b\"\n    label: \"Minecraft\u30b5\u30fc\u30d0\u30fc\u306b\u5165\u3063\u3066\u8868\u793a\u3055\u308c\u305f6\u6841\u306e\u30b3\u30fc\u30c9\"\n    placeholder: \"XXXXXX\"\n  verification:\n    complete:\n      minecraft: \"\u00a7aDiscord\u8a8d\u8a3c\u304c\u5b8c\u4e86\u3057\u307e\u3057\u305f\uff01\u30b5\u30fc\u30d0\u30fc\u306b\u518d\u63a5\u7d9a\u3057\u3066\u304f\u3060\u3055\u3044\u3002\"\n      discord: \"\u2705 \u8a8d\u8a3c\u304c\u5b8c\u4e86\u3057\u307e\u3057\u305f\uff01\u30b5\u30fc\u30d0\u30fc\u306b\u518d\u63a5\u7d9a\u3057\u3066\u304f\u3060\u3055\u3044\"\n\nerror:\n  invalid_code: \"\u7121\u52b9\u307e\u305f\u306f\u671f\u9650\u5207\u308c\u306e\u30b3\u30fc\u30c9\u3067\u3059\u3002\u30b5\u30fc\u30d0\u30fc\u306b\u518d\u63a5\u7d9a\u3057\u3066\u65b0\u3057\u3044\u30b3\u30fc\u30c9\u3092\u53d6\u5f97\u3057\u3066\u304f\u3060\u3055\u3044\"\n  already_verified: \"\u65e2\u306b\u8a8d\u8a3c\u6e08\u307f\u3067\u3059\u3002\"\n  max_accounts_reached: \"\u3053\u306eDiscord ID\u306b\u9023\u643a\u3067\u304d\u308b\u30a2\u30ab\u30a6\u30f3\u30c8\u306e\u6700\u5927\u6570\u306b\u9054\u3057\u307e\u3057\u305f\"\n";
        }
}

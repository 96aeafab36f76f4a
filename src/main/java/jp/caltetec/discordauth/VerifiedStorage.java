/*
 * Holds the map from each Minecraft UUID to one VerifiedData record, so a UUID has at most one
 * Discord link while one Discord id may own several UUIDs. The constructor fills the map from
 * JSON, and afterwards only tryAdd and remove change it, each rewriting the whole map through
 * save. Lookups by UUID are direct, while lookups by Discord id or Minecraft name scan every
 * record in map order. tryAdd counts and inserts under one lock, so the count it checks cannot
 * change before the put.
 */
package jp.caltetec.discordauth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Keeps the Minecraft-Discord links in verified.json. The file is read once when constructed and
 * written again after every change. All access is synchronized, since logins and Discord events
 * arrive on different threads.
 */
public class VerifiedStorage {

        /**
         * Pretty printing writes the JSON indented, one field per line, so the file stays readable
         * by hand.
         */
        private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

        private final Path file;
        private final Logger logger;
        /**
         * A LinkedHashMap keeps loaded entries in file order and appends new links, so findFirst
         * and the id lists follow that order. Re-putting an existing UUID replaces its value but
         * keeps its position.
         */
        private final Map<UUID, VerifiedData> links = new LinkedHashMap<>();

        public VerifiedStorage(Path file, Logger logger) {
                this.file = file;
                this.logger = logger;
                // No file yet means a first start with no links.
                if (!Files.exists(file)) {
                        return;
                }
                try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                        // The TypeToken keeps the generic types, so Gson builds UUID keys and
                        // VerifiedData values. An empty file or a JSON null gives null, hence the
                        // check.
                        Map<UUID, VerifiedData> loaded = GSON.fromJson(in, new TypeToken<Map<UUID, VerifiedData>>() {}.getType());
                        if (loaded != null) {
                                links.putAll(loaded);
                        }
                } catch (IOException | RuntimeException e) {
                        // RuntimeException is caught as well, so malformed JSON is logged instead
                        // of failing construction. putAll runs only after a full parse, so a
                        // failed load leaves the map empty rather than half filled.
                        logger.error("Failed to load {}", file, e);
                }
        }

        public synchronized boolean isVerified(UUID uuid) {
                return links.containsKey(uuid);
        }

        public synchronized VerifiedData getData(UUID uuid) {
                return links.get(uuid);
        }

        /**
         * Minecraft names are case-insensitive, so the stored name is compared ignoring case.
         */
        public synchronized VerifiedData getDataByMinecraftUsername(String minecraftUsername) {
                // Returns the first match in map order, or null when no record matches.
                return links.values().stream()
                                .filter(data -> data.minecraftUsername.equalsIgnoreCase(minecraftUsername))
                                .findFirst()
                                .orElse(null);
        }

        /**
         * Comparison is exact, so the id must match the stored string character for character.
         * With no match the result is an empty list, never null.
         */
        public synchronized List<UUID> getUUIDsByDiscordId(String discordId) {
                return links.entrySet().stream()
                                .filter(entry -> entry.getValue().discordId.equals(discordId))
                                .map(Map.Entry::getKey)
                                .collect(Collectors.toList());
        }

        /**
         * The nested call re-enters the same monitor, which Java locks allow.
         */
        public synchronized int getVerifiedCount(String discordId) {
                return getUUIDsByDiscordId(discordId).size();
        }

        /**
         * Links the account unless the Discord user already has maxAccounts linked accounts.
         */
        public synchronized boolean tryAdd(UUID uuid, String discordId, String discordUsername,
                                           String minecraftUsername, int maxAccounts) {
                // Example: with maxAccounts 1 and one link already stored, 1 >= 1 refuses. A
                // maxAccounts of 0 or less refuses every add. Re-linking a UUID already counted
                // under this Discord id is also refused at the limit.
                if (getVerifiedCount(discordId) >= maxAccounts) {
                        return false;
                }
                // The timestamp is in epoch milliseconds.
                links.put(uuid, new VerifiedData(discordId, discordUsername, minecraftUsername, System.currentTimeMillis()));
                // A save failure is only logged; the link stays in memory and true is still
                // returned.
                save();
                return true;
        }

        public synchronized void remove(UUID uuid) {
                if (links.remove(uuid) != null) {
                        save();
                }
        }

        private void save() {
                // The whole file is truncated and rewritten on each call. The caller holds the
                // lock, so two saves cannot interleave.
                try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                        GSON.toJson(links, out);
                } catch (IOException e) {
                        logger.error("Failed to save {}", file, e);
                }
        }

        /**
         * Gson fills these final fields reflectively on load, and the field names are the JSON
         * keys, so renaming one breaks reading existing files.
         */
        public static final class VerifiedData {
                public final String discordId;
                public final String discordUsername;
                public final String minecraftUsername;
                public final long timestamp;

                public VerifiedData(String discordId, String discordUsername, String minecraftUsername, long timestamp) {
                        this.discordId = discordId;
                        this.discordUsername = discordUsername;
                        this.minecraftUsername = minecraftUsername;
                        this.timestamp = timestamp;
                }
        }
}

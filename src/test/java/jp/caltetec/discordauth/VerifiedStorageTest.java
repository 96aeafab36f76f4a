/*
 * Checks VerifiedStorage's per-Discord-user limit and its lookups. Each test writes verified.json
 * in its own temporary folder, and calling storage() again builds a new instance that reads that
 * file back.
 */
package jp.caltetec.discordauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.helpers.NOPLogger;

class VerifiedStorageTest {

    @TempDir
    Path dir;

    private final UUID alice = UUID.randomUUID();
    private final UUID bob = UUID.randomUUID();

    private VerifiedStorage storage() {
        return new VerifiedStorage(dir.resolve("verified.json"), NOPLogger.NOP_LOGGER);
    }

    @Test
    void accountLimitPerDiscordUser() {
        VerifiedStorage storage = storage();
        // The limit is an argument of each call, so the same storage refuses Bob with 1 below and
        // accepts him with 2.
        assertTrue(storage.tryAdd(alice, "100", "user", "Alice", 1));
        assertFalse(storage.tryAdd(bob, "100", "user", "Bob", 1));
        assertTrue(storage.tryAdd(bob, "100", "user", "Bob", 2));
        assertEquals(2, storage.getVerifiedCount("100"));
    }

    @Test
    void linksSurviveANewInstanceAndAreFoundByEveryKey() {
        // Separate instances share only the file, so these links survive only through save.
        storage().tryAdd(alice, "100", "user", "Alice", 1);
        storage().tryAdd(bob, "200", "other", "Bob", 1);

        VerifiedStorage storage = storage();
        assertTrue(storage.isVerified(alice));
        // The lowercase name still finds "Alice", because names are compared ignoring case.
        VerifiedStorage.VerifiedData data = storage.getDataByMinecraftUsername("alice");
        assertEquals("100", data.discordId);
        assertEquals("user", data.discordUsername);
        assertTrue(data.timestamp > 0);
        assertEquals(List.of(bob), storage.getUUIDsByDiscordId("200"));
        assertNull(storage.getDataByMinecraftUsername("Carol"));

        storage.remove(alice);
        // Fresh instances prove the removal was saved, not just applied in memory.
        assertFalse(storage().isVerified(alice));
        assertEquals(0, storage().getVerifiedCount("100"));
    }
}

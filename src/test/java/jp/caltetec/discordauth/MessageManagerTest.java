/*
 * Checks that MessageManager writes a default messages.yml on first start and looks keys up by
 * dotted path. It also checks that an existing file is kept as written.
 */
package jp.caltetec.discordauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.helpers.NOPLogger;

class MessageManagerTest {

    @TempDir
    Path dir;

    @Test
    void firstStartWritesDefaultsAndLooksUpNestedKeys() {
        MessageManager messages = new MessageManager(dir, NOPLogger.NOP_LOGGER);
        assertTrue(Files.exists(dir.resolve("messages.yml")));
        // Placeholders such as {0} are left unformatted by getRaw.
        assertTrue(messages.getRaw("kick.auth_required").contains("{0}"));
        assertTrue(messages.getRaw("discord.verification.complete.discord").startsWith("✅"));
    }

    @Test
    void missingKeysAndKeptFile() throws IOException {
        Files.writeString(dir.resolve("messages.yml"), "error:\n  invalid_code: bad code {0}\n");
        MessageManager messages = new MessageManager(dir, NOPLogger.NOP_LOGGER);
        // get fills {0} with the first extra argument.
        assertEquals("bad code 42", messages.get("error.invalid_code", "42"));
        // A key absent from a kept file is not filled from the defaults; it yields the "Missing
        // message:" text.
        assertEquals("Missing message: kick.auth_required", messages.getRaw("kick.auth_required"));
        // A path that runs past a string value is treated as missing too.
        assertEquals("Missing message: error.invalid_code.x", messages.getRaw("error.invalid_code.x"));
    }
}

/*
 * Checks that ConfigManager validates the bot token and replaces missing or malformed values with
 * defaults. Each case writes its own YAML into a fresh temporary folder.
 */
package jp.caltetec.discordauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.helpers.NOPLogger;

class ConfigManagerTest {

    @TempDir
    Path dir;

    /**
     * The file is written before construction, so ConfigManager reads it instead of creating the
     * default.
     */
    private ConfigManager config(String yaml) throws IOException {
        Files.writeString(dir.resolve("config.yml"), yaml);
        return new ConfigManager(dir, NOPLogger.NOP_LOGGER);
    }

    @Test
    void tokenChecks() throws IOException {
        // First start: the default file is written and its placeholder token is refused.
        ConfigManager first = new ConfigManager(dir, NOPLogger.NOP_LOGGER);
        assertTrue(Files.exists(dir.resolve("config.yml")));
        assertTrue(assertThrows(IllegalArgumentException.class, first::getToken).getMessage().contains("初期値"));

        // A token that is only spaces is refused.
        assertThrows(IllegalArgumentException.class, () -> config("discord:\n  token: \"  \"\n").getToken());
        // A token carrying a leading "Bot " prefix is refused rather than stripped.
        assertThrows(IllegalArgumentException.class, () -> config("discord:\n  token: \" Bot abc\"\n").getToken());
        // No token key at all is also refused.
        assertThrows(IllegalArgumentException.class, () -> config("discord:\n  guildId: 1\n").getToken());
        // The YAML escape yields a real newline, and the surrounding whitespace is trimmed: "
        // abc.def\n" becomes "abc.def".
        assertEquals("abc.def", config("discord:\n  token: \" abc.def\\n\"\n").getToken());
    }

    @Test
    void missingOrBadValuesFallBackToDefaults() throws IOException {
        // "discord: 5" is a scalar, not a section, so guildId and inviteUrl fall back to 0 and "".
        // "abc" falls back to 3. 3000000000 exceeds int and gives 1. The quoted "7" is still
        // parsed. TRUE counts as true.
        ConfigManager config = config("discord: 5\nsecurity:\n  maxFailures: abc\n  maxAccountsPerUser: 3000000000\n"
                + "  blockMinutes: \"7\"\ndebug: TRUE\n");
        assertEquals(0L, config.getGuildId());
        assertEquals("", config.getInviteUrl());
        assertEquals(3, config.getMaxFailures());
        assertEquals(1, config.getMaxAccountsPerUser());
        assertEquals(7L, config.getBlockMinutes());
        assertTrue(config.isDebug());
        assertFalse(config("").isDebug());
        assertTrue(config("").getRoleSyncEntries().isEmpty());
    }

    @Test
    void roleSyncSkipsIncompleteEntries() throws IOException {
        // Six entries go in and two survive. Entries are dropped for role id 0, a non-numeric id,
        // a missing group, or a plain string. The quoted "33" parses, and the original order is
        // kept.
        List<ConfigManager.RoleSyncEntry> entries = config("role-sync:\n"
                + "  - roleId: 11\n    group: member\n"
                + "  - roleId: 0\n    group: zero\n"
                + "  - roleId: x\n    group: bad\n"
                + "  - roleId: 22\n"
                + "  - just-a-string\n"
                + "  - roleId: \"33\"\n    group: vip\n").getRoleSyncEntries();
        assertEquals(2, entries.size());
        assertEquals(11L, entries.get(0).roleId);
        assertEquals("member", entries.get(0).lpGroup);
        assertEquals(33L, entries.get(1).roleId);
        assertEquals("vip", entries.get(1).lpGroup);
    }
}

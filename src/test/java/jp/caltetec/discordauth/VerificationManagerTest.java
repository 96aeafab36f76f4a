/*
 * Checks that VerificationManager issues six-digit codes and that each code works once and only
 * for the latest request of its player.
 */
package jp.caltetec.discordauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class VerificationManagerTest {

    private final VerificationManager manager = new VerificationManager();
    private final UUID alice = UUID.randomUUID();

    @Test
    void newCodeReplacesTheOldOneAndIsSingleUse() {
        String first = manager.generateCode(alice, "Alice");
        String second = manager.generateCode(alice, "Alice");
        assertTrue(second.matches("\\d{6}"));
        // Two random codes may coincide, so the old code is only checked when it differs.
        if (!first.equals(second)) {
            assertNull(manager.consumeCode(first));
        }

        VerificationManager.ConsumedVerification consumed = manager.consumeCode(second);
        assertEquals(alice, consumed.uuid);
        assertEquals("Alice", consumed.username);
        // Consuming removes the code, so the second attempt gets null.
        assertNull(manager.consumeCode(second));
    }

    @Test
    void unknownAndRemovedCodesAreRefused() {
        assertNull(manager.consumeCode("123456"));
        String code = manager.generateCode(alice, "Alice");
        manager.removeCode(alice);
        assertNull(manager.consumeCode(code));
    }
}

/*
 * Issues six-digit verification codes to players and redeems them, keeping two maps in step:
 * player UUID to pending entry (code, username, creation time), and code to UUID. Generating a
 * code for a player replaces that player's earlier code and purges expired ones. Consuming a code
 * removes it whether or not it turns out valid, so each code works at most once. Codes expire
 * after five minutes. All changes to the maps happen under codeLock, while hasPendingCode reads
 * without it.
 */
package jp.caltetec.discordauth;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class VerificationManager {

        /**
         * 5 * 60 * 1000 = 300000 ms, which fits in int arithmetic before widening to long.
         */
        private static final long CODE_EXPIRATION_MS = 5 * 60 * 1000;
        /**
         * nextInt returns 0 to 999999, and %06d pads it. For example, 42 becomes "000042".
         */
        private static final int CODE_SPACE = 1_000_000;
        private static final SecureRandom RANDOM = new SecureRandom();

        /**
         * Guards both maps together, because separate concurrent maps cannot make the paired
         * updates atomic.
         */
        private final Object codeLock = new Object();
        private final Map<UUID, PendingVerification> pendingByUuid = new ConcurrentHashMap<>();
        private final Map<String, UUID> uuidByCode = new ConcurrentHashMap<>();

        public String generateCode(UUID uuid, String username) {
                String code;
                synchronized (codeLock) {
                        // Dropping the player's previous code first leaves at most one live code
                        // per player and frees that code for reuse.
                        removeCodeInternal(uuid);
                        removeExpiredCodes();
                        // Redraws until the code is not held by any remaining pending player.
                        do {
                                code = String.format("%06d", RANDOM.nextInt(CODE_SPACE));
                        } while (uuidByCode.containsKey(code));

                        pendingByUuid.put(uuid, new PendingVerification(code, username, System.currentTimeMillis()));
                        uuidByCode.put(code, uuid);
                }
                return code;
        }

        public ConsumedVerification consumeCode(String code) {
                synchronized (codeLock) {
                        // The code mapping is removed before validation, so an expired code is
                        // also used up.
                        UUID uuid = uuidByCode.remove(code);
                        if (uuid == null) {
                                return null;
                        }

                        PendingVerification pending = pendingByUuid.remove(uuid);
                        // The code comparison rejects a stale mapping whose player has since been
                        // given a different code.
                        if (pending == null || !pending.code.equals(code) || isExpired(pending)) {
                                return null;
                        }

                        return new ConsumedVerification(uuid, pending.username);
                }
        }

        /**
         * Does nothing if the player has no pending code.
         */
        public void removeCode(UUID uuid) {
                synchronized (codeLock) {
                        removeCodeInternal(uuid);
                }
        }

        public boolean hasPendingCode(UUID uuid) {
                // Reads without the lock. An expired entry can stay in the map until the next
                // generateCode, but it reports false here.
                PendingVerification pending = pendingByUuid.get(uuid);
                return pending != null && !isExpired(pending);
        }

        private void removeCodeInternal(UUID uuid) {
                PendingVerification pending = pendingByUuid.remove(uuid);
                if (pending != null) {
                        // The two-argument remove deletes the mapping only if the code still
                        // points to this player.
                        uuidByCode.remove(pending.code, uuid);
                }
        }

        private void removeExpiredCodes() {
                // ConcurrentHashMap iteration tolerates removal during forEach. Callers hold
                // codeLock.
                pendingByUuid.forEach((uuid, pending) -> {
                        if (isExpired(pending)) {
                                removeCodeInternal(uuid);
                        }
                });
        }

        private boolean isExpired(PendingVerification pending) {
                // The comparison is strict: a code created at t=0 is still valid at t=300000 and
                // expired at t=300001.
                return System.currentTimeMillis() - pending.createdAt > CODE_EXPIRATION_MS;
        }

        private static final class PendingVerification {
                private final String code;
                private final String username;
                private final long createdAt;

                private PendingVerification(String code, String username, long createdAt) {
                        this.code = code;
                        this.username = username;
                        this.createdAt = createdAt;
                }
        }

        /**
         * Returned by consumeCode for a code that is known, matching and unexpired. Otherwise
         * consumeCode returns null.
         */
        public static final class ConsumedVerification {
                public final UUID uuid;
                public final String username;

                private ConsumedVerification(UUID uuid, String username) {
                        this.uuid = uuid;
                        this.username = username;
                }
        }
}

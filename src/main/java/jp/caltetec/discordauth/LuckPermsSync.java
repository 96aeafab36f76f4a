/*
 * Wraps the LuckPerms API so Discord role mappings can add or remove a player's group, and stays
 * usable when LuckPerms is absent. The API handle stays null until initialize succeeds; while it
 * is null, addGroup and removeGroup return an already completed future and do nothing. Otherwise
 * each call loads the user asynchronously, changes one inheritance node and saves only when that
 * change took effect. Failures are logged instead of being propagated.
 */
package jp.caltetec.discordauth;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.types.InheritanceNode;

import org.slf4j.Logger;

/**
 * LuckPerms API ラッパー。
 * LuckPerms が利用できない環境でも安全にフォールバックする。
 */
public class LuckPermsSync {

    private final Logger logger;
    /**
     * Null until initialize succeeds; isAvailable checks only this field, so after a failed lookup
     * every group call is a no-op.
     */
    private LuckPerms luckPerms;

    public LuckPermsSync(Logger logger) {
        this.logger = logger;
    }

    /**
     * プロキシ起動後（ProxyInitializeEvent）に呼ぶこと。
     */
    public void initialize() {
        try {
            // LuckPermsProvider.get throws IllegalStateException when the API is not loaded; that
            // case is caught and logged, leaving luckPerms null.
            luckPerms = LuckPermsProvider.get();
            logger.info("[wsnAuth] LuckPerms API connected successfully.");
        } catch (IllegalStateException e) {
            logger.warn("[wsnAuth] LuckPerms not found – role-sync will be disabled. ({})", e.getMessage());
        }
    }

    public boolean isAvailable() {
        return luckPerms != null;
    }

    /**
     * プレイヤーに LP グループを付与する（非同期）。
     *
     * @param playerUuid 対象プレイヤーの UUID
     * @param groupName  LPグループ名（例: "vip"）
     */
    public CompletableFuture<Void> addGroup(UUID playerUuid, String groupName) {
        if (!isAvailable()) return CompletableFuture.completedFuture(null);
        return luckPerms.getUserManager().loadUser(playerUuid)
                .thenAccept(user -> {
                    if (user == null) {
                        logger.warn("[wsnAuth] Could not load LP user for UUID {}", playerUuid);
                        return;
                    }
                    InheritanceNode node = InheritanceNode.builder(groupName).build();
                    // wasSuccessful is false when the player already has the group, so no
                    // redundant save or log happens.
                    if (user.data().add(node).wasSuccessful()) {
                        luckPerms.getUserManager().saveUser(user);
                        logger.info("[wsnAuth] Added LP group '{}' to {}", groupName, playerUuid);
                    }
                })
                .exceptionally(ex -> {
                    // The error is logged and the returned future completes normally with null, so
                    // callers chaining on it do not see an exception.
                    logger.error("[wsnAuth] Failed to add group '{}' to {}", groupName, playerUuid, ex);
                    return null;
                });
    }

    /**
     * プレイヤーから LP グループを削除する（非同期）。
     *
     * @param playerUuid 対象プレイヤーの UUID
     * @param groupName  LPグループ名
     */
    public CompletableFuture<Void> removeGroup(UUID playerUuid, String groupName) {
        if (!isAvailable()) return CompletableFuture.completedFuture(null);
        return luckPerms.getUserManager().loadUser(playerUuid)
                .thenAccept(user -> {
                    if (user == null) {
                        logger.warn("[wsnAuth] Could not load LP user for UUID {}", playerUuid);
                        return;
                    }
                    InheritanceNode node = InheritanceNode.builder(groupName).build();
                    // Removing a group the player does not have is not successful, so nothing is
                    // saved or logged.
                    if (user.data().remove(node).wasSuccessful()) {
                        luckPerms.getUserManager().saveUser(user);
                        logger.info("[wsnAuth] Removed LP group '{}' from {}", groupName, playerUuid);
                    }
                })
                .exceptionally(ex -> {
                    logger.error("[wsnAuth] Failed to remove group '{}' from {}", groupName, playerUuid, ex);
                    return null;
                });
    }

    /**
     * 指定グループに所属しているかチェックする。
     */
    public boolean hasGroup(User user, String groupName) {
        // Matches only inheritance nodes stored directly on the user, ignoring case, so "VIP"
        // matches the group vip. Groups reached through other groups are not checked.
        return user.data().toCollection().stream()
                .anyMatch(n -> n instanceof InheritanceNode inheritanceNode
                        && inheritanceNode.getGroupName().equalsIgnoreCase(groupName));
    }
}

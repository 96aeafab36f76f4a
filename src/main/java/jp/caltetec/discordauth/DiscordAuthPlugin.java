/*
 * Velocity plugin entry point that wires the components together in its constructor and then
 * reacts to proxy events. Config, storage, messages, verification codes and the LuckPerms wrapper
 * are built first. They are handed, along with the config values read once, to a single
 * DiscordService. At login, a linked player is let in only after an asynchronous guild-membership
 * check, while an unlinked player is refused with a kick message carrying a fresh verification
 * code. LuckPerms is connected at proxy initialization, and the Discord side is asked to publish
 * offline status and stop at shutdown.
 */
package jp.caltetec.discordauth;

import com.google.inject.Inject;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventTask;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.slf4j.Logger;

@Plugin(id = "discordauth", name = "wsnAuth", version = "2.0.0", description = "Velocity Discord authentication with LuckPerms role-sync", authors = {
        "PluginAuthor" })
public class DiscordAuthPlugin {

    private final ProxyServer server;
    private final Logger logger;
    private final VerifiedStorage storage;
    private final DiscordService discordService;
    private final MessageManager messageManager;
    private final ConfigManager config;
    private final VerificationManager verificationManager;
    private final LuckPermsSync luckPermsSync;

    // Construction order matters because the config must exist before DiscordService. getToken
    // throws for a missing, blank, placeholder or Bot-prefixed token, which aborts plugin loading
    // before any command is registered.
    @Inject
    public DiscordAuthPlugin(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;

        try {
            if (Files.notExists(dataDirectory)) {
                Files.createDirectories(dataDirectory);
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to create plugin data directory", e);
        }

        this.config = new ConfigManager(dataDirectory, logger);
        this.storage = new VerifiedStorage(dataDirectory.resolve("verified.json"), logger);
        this.messageManager = new MessageManager(dataDirectory, logger);
        this.verificationManager = new VerificationManager();
        this.luckPermsSync = new LuckPermsSync(logger);
        // The config getters are evaluated once here and passed as plain values, so DiscordService
        // keeps these settings for its whole lifetime.
        this.discordService = new DiscordService(
                config.getToken(),
                server,
                logger,
                storage,
                verificationManager,
                config.getGuildId(),
                config.getAdminId(),
                config.getVerificationChannelId(),
                config.getVerifiedRoleId(),
                config.getServerStatusChannelId(),
                config.isDebug(),
                config.getMaxAccountsPerUser(),
                config.getMaxFailures(),
                config.getBlockMinutes(),
                messageManager,
                config.getRoleSyncEntries(),
                luckPermsSync,
                dataDirectory.resolve("server-status-message.txt"),
                this);

        // Registered in the constructor, so both commands exist before ProxyInitializeEvent fires.
        server.getCommandManager().register(server.getCommandManager().metaBuilder("unlink").build(),
                new UnlinkCommand());
        server.getCommandManager().register(server.getCommandManager().metaBuilder("discord").build(),
                new DiscordCommand());

        logger.info("wsnAuth v2.0.0 initialized!");
    }

    // Lets a player remove their own link, which is looked up by the player's UUID. The Discord
    // role is withdrawn only when no Minecraft account remains linked to that Discord ID.
    private class UnlinkCommand implements SimpleCommand {
        @Override
        public void execute(Invocation invocation) {
            // Console and other non-player sources have no UUID to unlink, so they only get a
            // plain message.
            if (!(invocation.source() instanceof Player player)) {
                invocation.source().sendMessage(Component.text("Only players can use this command."));
                return;
            }
            UUID uuid = player.getUniqueId();

            if (!discordService.isVerified(uuid)) {
                player.sendMessage(Component.text("§cYou are not linked to any Discord account."));
                return;
            }

            // リンク解除前にDiscord IDを取得
            VerifiedStorage.VerifiedData data = storage.getData(uuid);
            storage.remove(uuid);

            // When data is null, the stored link is still removed but no role change is attempted.
            if (data != null && storage.getVerifiedCount(data.discordId) == 0) {
                // This was the last verified account for this Discord user
                discordService.removeVerifiedRole(data.discordId);
            }

            player.sendMessage(Component.text("§aSuccessfully unlinked your Discord account!"));
            logger.info("Player {} ({}) unlinked their Discord account.", player.getUsername(), uuid);
        }

    }

    // Admin lookup of a player's link by Minecraft username; only the first argument is used and
    // any extra ones are ignored.
    private class DiscordCommand implements SimpleCommand {
        @Override
        public boolean hasPermission(Invocation invocation) {
            // Velocity consults this before execute, so sources without discordauth.admin cannot
            // run the command.
            return invocation.source().hasPermission("discordauth.admin");
        }

        @Override
        public void execute(Invocation invocation) {
            String[] args = invocation.arguments();
            if (args.length == 0) {
                invocation.source().sendMessage(Component.text("§cUsage: /discord <player>"));
                return;
            }

            String targetName = args[0];
            VerifiedStorage.VerifiedData data = storage.getDataByMinecraftUsername(targetName);

            if (data != null) {
                invocation.source()
                        .sendMessage(Component.text(
                                "§b[DiscordAuth] §fData for §e" + targetName + "§f:"));
                invocation.source().sendMessage(Component.text("§7Discord Username: §a" + data.discordUsername));
                invocation.source().sendMessage(Component.text("§7Discord ID: §a" + data.discordId));
                // new Date(long) treats timestamp as milliseconds since the epoch and prints it in
                // the proxy's default time zone.
                invocation.source().sendMessage(Component.text(
                        "§7Linked At: §a" + new Date(data.timestamp)));
            } else {
                invocation.source().sendMessage(Component.text("§cNo linked account found for " + targetName));
            }
        }
    }

    // Runs first among login listeners. Returning an EventTask makes Velocity wait for the async
    // guild check before the login continues; returning null means the result was settled
    // synchronously.
    @Subscribe(order = PostOrder.FIRST)
    public EventTask onLogin(LoginEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();

        // 1. 認証済みかチェック
        if (discordService.isVerified(playerId)) {
            VerifiedStorage.VerifiedData data = storage.getData(playerId);
            // If isVerified is true but no data is stored, null is returned and the login proceeds
            // unchanged.
            if (data != null) {
                // orTimeout bounds the Discord call at 10 seconds. A timeout or any other failure
                // is mapped to ERROR, so the player is refused with the check-error message rather
                // than admitted.
                return EventTask.resumeWhenComplete(
                        discordService.checkGuildMember(data.discordId)
                                .orTimeout(10, TimeUnit.SECONDS)
                                .exceptionally(error -> DiscordService.GuildMemberCheckResult.ERROR)
                                .thenAccept(memberCheck -> {
                                    // A player who is no longer a guild member is refused even
                                    // though linked.
                                    if (memberCheck == DiscordService.GuildMemberCheckResult.NOT_MEMBER) {
                                        event.setResult(ResultedEvent.ComponentResult.denied(
                                                buildNotInDiscordServerKickReason()));
                                    } else if (memberCheck == DiscordService.GuildMemberCheckResult.ERROR) {
                                        event.setResult(ResultedEvent.ComponentResult.denied(
                                                legacyComponent(messageManager.getRaw("kick.discord_check_error"))));
                                    } else {
                                        // Any other result lets the login stand, and the verified
                                        // role and role-sync mapping are applied again on each
                                        // such login.
                                        discordService.grantVerifiedRole(data.discordId);
                                        discordService.syncRolesForPlayer(playerId, data.discordId);
                                    }
                                }));
            }
            return null;
        }

        // 2. Not verified -> Generate code and kick with message
        String code = verificationManager.generateCode(playerId, player.getUsername());
        String authRequiredTemplate = messageManager.getRaw("kick.auth_required");
        // A new code is generated for every refused login and shown through the kick message. If
        // the template lacks {0}, the text is used unchanged and carries no code.
        if (authRequiredTemplate.contains("{0}")) {
            authRequiredTemplate = authRequiredTemplate.replace("{0}", code);
        }
        Component kickReason = legacyComponent(authRequiredTemplate);
        event.setResult(ResultedEvent.ComponentResult.denied(kickReason));
        return null;
    }

    // The invite is optional. A blank inviteUrl gives the plain message; otherwise two line breaks
    // and an aqua, underlined link that opens the URL when clicked are appended.
    private Component buildNotInDiscordServerKickReason() {
        Component message = legacyComponent(messageManager.getRaw("kick.not_in_discord_server"));
        String inviteUrl = config.getInviteUrl();
        if (inviteUrl == null || inviteUrl.isBlank()) {
            return message;
        }

        Component inviteLink = legacyComponent("§b§n" + inviteUrl)
                .clickEvent(ClickEvent.openUrl(inviteUrl));
        return message.append(Component.newline())
                .append(Component.newline())
                .append(inviteLink);
    }

    private Component legacyComponent(String text) {
        // Message texts use § colour codes, e.g. "§cText" becomes red text, so raw strings are
        // parsed with the section-sign legacy serializer.
        return LegacyComponentSerializer.legacySection().deserialize(text);
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        // LuckPerms is looked up here rather than in the constructor. If it is absent, role-sync
        // is disabled instead of plugin startup failing.
        luckPermsSync.initialize();
        discordService.startServerStatusPanel();
        logger.info("[wsnAuth] LuckPerms initialization complete.");
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
    }

    @Subscribe
    public void onShutdown(ProxyShutdownEvent event) {
        // The offline status is published before shutdown is called, so the status update is sent
        // ahead of the service being stopped.
        discordService.publishOfflineStatus();
        discordService.shutdown();
    }
}

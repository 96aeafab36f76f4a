/*
 * Connects a Discord bot to a Velocity proxy so that Minecraft players can verify their accounts,
 * have their Discord roles mirrored into LuckPerms groups, and see a live server status panel. The
 * constructor starts the bot, waits until it is ready, caches the role-to-group mappings and makes
 * sure the verification prompt exists. The verify button opens a code modal, and the submitted
 * code is redeemed through VerificationManager and stored in VerifiedStorage. Failed code attempts
 * are counted per Discord user. A repeating task rebuilds the status embed and edits a single
 * panel message whose ID is kept in a file.
 */
package jp.caltetec.discordauth;

import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.awt.Color;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.ISnowflake;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.guild.member.GuildMemberRoleAddEvent;
import net.dv8tion.jda.api.events.guild.member.GuildMemberRoleRemoveEvent;
import net.dv8tion.jda.api.events.interaction.ModalInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.exceptions.ErrorResponseException;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.callbacks.IReplyCallback;
import net.dv8tion.jda.api.interactions.components.buttons.Button;
import net.dv8tion.jda.api.interactions.components.text.TextInput;
import net.dv8tion.jda.api.interactions.components.text.TextInputStyle;
import net.dv8tion.jda.api.interactions.modals.Modal;
import net.dv8tion.jda.api.requests.ErrorResponse;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.utils.MemberCachePolicy;
import net.dv8tion.jda.api.utils.messages.MessageCreateBuilder;
import net.dv8tion.jda.api.utils.messages.MessageCreateData;

import org.slf4j.Logger;

/**
 * Registered as its own JDA listener, so the button, modal and role event overrides below run on
 * JDA's event threads, while the status panel is driven by the proxy scheduler.
 */
public class DiscordService extends ListenerAdapter {
    private final JDA jda;
    private final Logger logger;
    private final ProxyServer server;
    private final VerifiedStorage verifiedStorage;
    private final MessageManager messageManager;
    private final VerificationManager verificationManager;
    private final LuckPermsSync luckPermsSync;
    private final PremiumVanishHook premiumVanishHook;

    private final long allowedGuildId;
    private final long adminId;
    private final long verificationChannelId;
    private final long verifiedRoleId;
    private final long serverStatusChannelId;
    private final boolean debug;
    private final int maxAccountsPerUser;
    private final int maxVerificationFailures;
    private final long verificationBlockMillis;
    private final Path serverStatusMessageFile;
    /**
     * Plugin object passed to the Velocity scheduler as the owner of the repeating status task.
     */
    private final Object schedulerOwner;
    /**
     * Held true from the start of a panel update until its last asynchronous callback finishes.
     * Every exit path of an update must reset it, or every later update is skipped.
     */
    private final AtomicBoolean serverStatusUpdateRunning = new AtomicBoolean(false);
    /**
     * Starts empty, which never equals a real signature because those always begin with "proxy-".
     * The first update therefore always writes the panel.
     */
    private final AtomicReference<String> lastServerStatusSignature = new AtomicReference<>("");

    /**
     * Discord role ID to LuckPerms group name. It is filled only during construction, and later
     * code only reads it. Several roles may map to the same group.
     */
    private final Map<Long, String> roleToGroupCache = new HashMap<>();
    /**
     * Failure counters keyed by Discord user ID. An entry exists only from the first failed code
     * until a successful verification or until an expired block is noticed.
     */
    private final Map<String, VerificationAttemptState> verificationAttempts = new ConcurrentHashMap<>();

    public DiscordService(String token, ProxyServer server, Logger logger, VerifiedStorage verifiedStorage,
                          VerificationManager verificationManager, long guildId, long adminId, long verifyChannelId,
                          long verifiedRoleId, long serverStatusChannelId, boolean debug, int maxAccountsPerUser, int maxVerificationFailures,
                          long verificationBlockMinutes, MessageManager messageManager, List<ConfigManager.RoleSyncEntry> roleSyncEntries,
                          LuckPermsSync luckPermsSync, Path serverStatusMessageFile, Object schedulerOwner) {
        this.server = server;
        this.logger = logger;
        this.verifiedStorage = verifiedStorage;
        this.verificationManager = verificationManager;
        this.allowedGuildId = guildId;
        this.adminId = adminId;
        this.verificationChannelId = verifyChannelId;
        this.verifiedRoleId = verifiedRoleId;
        this.serverStatusChannelId = serverStatusChannelId;
        this.debug = debug;
        this.maxAccountsPerUser = maxAccountsPerUser;
        // Clamped so that a configured 0 or a negative value still blocks after one failure
        // instead of never or at once.
        this.maxVerificationFailures = Math.max(1, maxVerificationFailures);
        // Also clamped to at least one minute. For example, 0 becomes 1 minute, or 60000 ms, and
        // 10 becomes 600000 ms.
        this.verificationBlockMillis = TimeUnit.MINUTES.toMillis(Math.max(1, verificationBlockMinutes));
        this.messageManager = messageManager;
        this.luckPermsSync = luckPermsSync;
        this.premiumVanishHook = new PremiumVanishHook(server, logger);
        this.serverStatusMessageFile = serverStatusMessageFile;
        this.schedulerOwner = schedulerOwner;

        try {
            this.jda = JDABuilder.createDefault(token,
                            GatewayIntent.GUILD_MEMBERS,
                            GatewayIntent.GUILD_MESSAGES,
                            GatewayIntent.GUILD_MESSAGE_REACTIONS)
                    // Role events reach onGuildMemberRoleAdd/Remove only for cached members.
                    .setMemberCachePolicy(MemberCachePolicy.ALL)
                    .addEventListeners(this)
                    .build();
            
            // Blocks until the gateway is connected and the guild cache is loaded. cacheRoleIds
            // and checkVerificationChannel look up the guild and channel from that cache and would
            // get null without this wait.
            jda.awaitReady();
            logger.info("Discord bot started successfully!");

            cacheRoleIds(roleSyncEntries);
            checkVerificationChannel();
        } catch (Exception e) {
            // Any failure, including an interrupted wait, aborts construction, so a DiscordService
            // object never exists without a started bot.
            throw new RuntimeException("Failed to start Discord bot", e);
        }
    }

    /** BOT起動時にロールIDをキャッシュ（名前変更に非依存） */
    private void cacheRoleIds(List<ConfigManager.RoleSyncEntry> entries) {
        // Only roles that exist in the guild when the bot starts are cached. A role created later
        // is ignored until the next start, and a missing guild leaves the cache empty, which
        // disables role sync.
        Guild guild = jda.getGuildById(allowedGuildId);
        if (guild == null) {
            logger.error("[wsnAuth] Guild {} not found – role-sync cannot cache roles!", allowedGuildId);
            return;
        }
        for (ConfigManager.RoleSyncEntry entry : entries) {
            Role role = guild.getRoleById(entry.roleId);
            if (role != null) {
                roleToGroupCache.put(entry.roleId, entry.lpGroup);
                logger.info("[wsnAuth] Cached role '{}' ({}) -> LP group '{}'", role.getName(), entry.roleId, entry.lpGroup);
            } else {
                logger.warn("[wsnAuth] Role ID {} not found in guild – skipping.", entry.roleId);
            }
        }
        logger.info("[wsnAuth] Role-sync cache ready: {} mapping(s) loaded.", roleToGroupCache.size());
    }

    /**
     * Posts the verification prompt with its button unless one is already among the channel's last
     * 10 messages. An ID of 0 turns this off, and an unknown channel is silently skipped.
     */
    private void checkVerificationChannel() {
        if (verificationChannelId == 0)
            return;
        TextChannel channel = jda.getTextChannelById(verificationChannelId);
        if (channel != null) {
            channel.getHistory().retrievePast(10).queue(messages -> {
                // Only the first button of each message is checked, and its ID must match the one
                // onButtonInteraction handles. A prompt older than the last 10 messages is not
                // seen, so a duplicate is posted.
                boolean hasButton = messages.stream()
                        .anyMatch(m -> !m.getButtons().isEmpty()
                                && "start_verification".equals(m.getButtons().get(0).getId()));
                if (!hasButton) {
                    MessageCreateData msg = new MessageCreateBuilder()
                            .setContent(messageManager.getRaw("discord.start_verification.message"))
                            .setActionRow(Button.primary("start_verification",
                                    messageManager.getRaw("discord.start_verification.button")))
                            .build();
                    channel.sendMessage(msg).queue();
                }
            });
        }
    }

    /** 認証済みプレイヤーへVerifiedロールを付与 */
    public void grantVerifiedRole(String discordId) {
        if (verifiedRoleId == 0) return;

        Guild guild = jda.getGuildById(allowedGuildId);
        if (guild == null) {
            logger.warn("[wsnAuth] Guild {} not found while granting verified role to {}.", allowedGuildId, discordId);
            return;
        }

        Role role = guild.getRoleById(verifiedRoleId);
        if (role == null) {
            logger.warn("[wsnAuth] Verified role {} was not found in guild {}.", verifiedRoleId, allowedGuildId);
            return;
        }

        guild.retrieveMemberById(discordId).queue(member -> {
            // Skipping the request when the role is already held avoids a pointless REST call and
            // a second role-add event.
            if (member.getRoles().contains(role)) {
                if (debug) logger.info("[wsnAuth] Discord user {} already has verified role '{}'.", discordId, role.getName());
                return;
            }

            guild.addRoleToMember(member, role).queue(
                    success -> logger.info("[wsnAuth] Granted verified role '{}' to Discord user {}.", role.getName(), discordId),
                    error -> logger.warn("[wsnAuth] Could not grant verified role '{}' to Discord user {}: {}",
                            role.getName(), discordId, error.getMessage())
            );
        }, error -> logger.warn("[wsnAuth] Could not fetch Discord member {} for verified role grant: {}",
                discordId, error.getMessage()));
    }

    /**
     * Mirror of grantVerifiedRole. It removes the role only when the member currently has it, with
     * the same 0-disables rule and the same asynchronous, log-only error handling.
     */
    public void removeVerifiedRole(String discordId) {
        if (verifiedRoleId == 0) return;

        Guild guild = jda.getGuildById(allowedGuildId);
        if (guild == null) {
            logger.warn("[wsnAuth] Guild {} not found while removing verified role from {}.", allowedGuildId, discordId);
            return;
        }

        Role role = guild.getRoleById(verifiedRoleId);
        if (role == null) {
            logger.warn("[wsnAuth] Verified role {} was not found in guild {}.", verifiedRoleId, allowedGuildId);
            return;
        }

        guild.retrieveMemberById(discordId).queue(member -> {
            if (!member.getRoles().contains(role)) {
                if (debug) logger.info("[wsnAuth] Discord user {} does not have verified role '{}'.", discordId, role.getName());
                return;
            }

            guild.removeRoleFromMember(member, role).queue(
                    success -> logger.info("[wsnAuth] Removed verified role '{}' from Discord user {}.", role.getName(), discordId),
                    error -> logger.warn("[wsnAuth] Could not remove verified role '{}' from Discord user {}: {}",
                            role.getName(), discordId, error.getMessage())
            );
        }, error -> logger.warn("[wsnAuth] Could not fetch Discord member {} for verified role removal: {}",
                discordId, error.getMessage()));
    }

    /**
     * Runs one update right away and then repeats every 5 seconds. Runs that overlap a
     * still-pending update return at once because of the serverStatusUpdateRunning guard.
     */
    public void startServerStatusPanel() {
        if (serverStatusChannelId == 0) return;

        updateServerStatusPanel(false);
        server.getScheduler()
                .buildTask(schedulerOwner, () -> updateServerStatusPanel(false))
                .repeat(5, TimeUnit.SECONDS)
                .schedule();
    }

    /**
     * Blocks the caller instead of queuing. Statuses for an offline proxy are built without
     * network calls, and the edit or send uses complete(). This path ignores the running flag and
     * the signature. If the saved message can no longer be edited, the error is only logged and no
     * new panel is created.
     */
    public void publishOfflineStatus() {
        if (serverStatusChannelId == 0) return;
        TextChannel channel = jda.getTextChannelById(serverStatusChannelId);
        if (channel == null) return;

        try {
            List<ServerStatus> statuses = collectServerStatuses(true).get(5, TimeUnit.SECONDS);
            MessageEmbed embed = buildServerStatusEmbed(statuses, true);
            String savedMessageId = readStatusMessageId();
            if (savedMessageId != null) {
                channel.editMessageEmbedsById(savedMessageId, embed).complete();
            } else {
                writeStatusMessageId(channel.sendMessageEmbeds(embed).complete().getId());
            }
        } catch (Exception e) {
            logger.warn("[wsnAuth] Failed to publish offline server status: {}", e.getMessage());
        }
    }

    public void shutdown() {
        jda.shutdown();
    }

    /**
     * Entry point for each scheduled refresh. The compareAndSet makes sure only one update is in
     * flight. The flag is then reset by whichever callback ends the chain: an unchanged signature,
     * exceptionally, or the edit, create or search callbacks further down.
     */
    private void updateServerStatusPanel(boolean proxyOffline) {
        if (!serverStatusUpdateRunning.compareAndSet(false, true)) return;

        TextChannel channel = jda.getTextChannelById(serverStatusChannelId);
        if (channel == null) {
            logger.warn("[wsnAuth] Server status channel {} was not found.", serverStatusChannelId);
            serverStatusUpdateRunning.set(false);
            return;
        }

        collectServerStatuses(proxyOffline)
                .thenAccept(statuses -> {
                    String signature = buildServerStatusSignature(statuses, proxyOffline);
                    // Skips Discord entirely when nothing visible has changed. Because the
                    // signature leaves out the embed timestamp, the panel's time shows the last
                    // change, not the last check.
                    if (signature.equals(lastServerStatusSignature.get())) {
                        serverStatusUpdateRunning.set(false);
                        return;
                    }

                    MessageEmbed embed = buildServerStatusEmbed(statuses, proxyOffline);
                    updateSingleServerStatusMessage(channel, embed, signature);
                })
                .exceptionally(ex -> {
                    logger.warn("[wsnAuth] Failed to update server status panel: {}", ex.getMessage());
                    serverStatusUpdateRunning.set(false);
                    return null;
                });
    }

    /**
     * Prefers the message ID saved on disk. If that message cannot be fetched, for example because
     * it was deleted, the channel is searched instead.
     */
    private void updateSingleServerStatusMessage(TextChannel channel, MessageEmbed embed, String signature) {
        String savedMessageId = readStatusMessageId();
        if (savedMessageId != null) {
            channel.retrieveMessageById(savedMessageId).queue(
                    message -> editServerStatusMessage(message, embed, signature),
                    ex -> findOrCreateServerStatusMessage(channel, embed, signature)
            );
            return;
        }

        findOrCreateServerStatusMessage(channel, embed, signature);
    }

    private void findOrCreateServerStatusMessage(TextChannel channel, MessageEmbed embed, String signature) {
        // Looks at the last 50 messages for panels this bot posted. For example, with three
        // matches the newest is kept and saved, and the other two are deleted.
        channel.getHistory().retrievePast(50).queue(messages -> {
            List<Message> panels = messages.stream()
                    .filter(this::isServerStatusMessage)
                    .sorted(Comparator.comparing(Message::getTimeCreated).reversed())
                    .collect(Collectors.toList());

            if (!panels.isEmpty()) {
                Message activePanel = panels.get(0);
                writeStatusMessageId(activePanel.getId());
                deleteDuplicateStatusPanels(panels.subList(1, panels.size()));
                editServerStatusMessage(activePanel, embed, signature);
            } else {
                createServerStatusMessage(channel, embed, signature);
            }
        }, ex -> {
            logger.warn("[wsnAuth] Could not search for existing server status panel: {}", ex.getMessage());
            serverStatusUpdateRunning.set(false);
        });
    }

    private void editServerStatusMessage(Message message, MessageEmbed embed, String signature) {
        message.editMessageEmbeds(embed).queue(success -> {
            writeStatusMessageId(success.getId());
            lastServerStatusSignature.set(signature);
            serverStatusUpdateRunning.set(false);
        }, ex -> {
            logger.warn("[wsnAuth] Could not edit server status panel: {}", ex.getMessage());
            serverStatusUpdateRunning.set(false);
        });
    }

    private void deleteDuplicateStatusPanels(List<Message> duplicates) {
        for (Message duplicate : duplicates) {
            duplicate.delete().queue(
                    success -> {},
                    ex -> {
                        if (debug) logger.warn("[wsnAuth] Could not delete duplicate server status panel {}: {}",
                                duplicate.getId(), ex.getMessage());
                    }
            );
        }
    }

    /**
     * A message counts as a panel only if this bot wrote it and one embed has a title starting
     * with the panel prefix and a footer equal to the panel footer. The prefix matches both the
     * online and the offline titles set in buildServerStatusEmbed. Changing either string there
     * breaks recognition of existing panels.
     */
    private boolean isServerStatusMessage(Message message) {
        if (message.getAuthor().getIdLong() != jda.getSelfUser().getIdLong()) return false;

        return message.getEmbeds().stream().anyMatch(embed -> {
            String title = embed.getTitle();
            MessageEmbed.Footer footer = embed.getFooter();
            return title != null
                    && title.startsWith("WSN サーバーステータス")
                    && footer != null
                    && "wsnAuth ライブステータス".equals(footer.getText());
        });
    }

    /**
     * Compact fingerprint of what the panel shows. For example, an online proxy with "lobby" up
     * and players alice and bob gives "proxy-online|lobby:true::alice,bob". The detail is empty
     * because online statuses carry "".
     */
    private String buildServerStatusSignature(List<ServerStatus> statuses, boolean proxyOffline) {
        StringBuilder signature = new StringBuilder(proxyOffline ? "proxy-offline" : "proxy-online");
        for (ServerStatus status : statuses) {
            signature.append('|')
                    .append(status.name).append(':')
                    .append(status.online).append(':')
                    .append(status.detail).append(':')
                    .append(String.join(",", status.players));
        }
        return signature.toString();
    }

    /**
     * Servers are sorted by name so the signature and the embed fields keep a stable order. When
     * the proxy is offline, every server is reported offline at once without pinging.
     */
    private CompletableFuture<List<ServerStatus>> collectServerStatuses(boolean proxyOffline) {
        List<RegisteredServer> registeredServers = server.getAllServers().stream()
                .sorted(Comparator.comparing(registeredServer -> registeredServer.getServerInfo().getName()))
                .collect(Collectors.toList());

        if (proxyOffline) {
            return CompletableFuture.completedFuture(registeredServers.stream()
                    .map(registeredServer -> ServerStatus.offline(registeredServer.getServerInfo().getName(), "Velocityプロキシが停止中です"))
                    .collect(Collectors.toList()));
        }

        List<CompletableFuture<ServerStatus>> futures = new ArrayList<>();
        for (RegisteredServer registeredServer : registeredServers) {
            // Each ping gets a 5-second timeout. Any failure, including that timeout, becomes an
            // offline status through exceptionally, so none of these futures completes
            // exceptionally.
            CompletableFuture<ServerStatus> future = registeredServer.ping()
                    .orTimeout(5, TimeUnit.SECONDS)
                    .thenApply(ping -> ServerStatus.online(
                            registeredServer.getServerInfo().getName(),
                            registeredServer.getPlayersConnected().stream()
                                    .filter(player -> !premiumVanishHook.isInvisible(player))
                                    .map(player -> player.getUsername())
                                    .sorted(String.CASE_INSENSITIVE_ORDER)
                                    .collect(Collectors.toList())
                    ))
                    .exceptionally(ex -> ServerStatus.offline(
                            registeredServer.getServerInfo().getName(),
                            "応答がありません"
                    ));
            futures.add(future);
        }

        // allOf waits for every ping. join then cannot throw because each future already recovered
        // from errors, and the result keeps the sorted server order.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenApply(ignored -> futures.stream()
                        .map(CompletableFuture::join)
                        .collect(Collectors.toList()));
    }

    private MessageEmbed buildServerStatusEmbed(List<ServerStatus> statuses, boolean proxyOffline) {
        // The player total counts only the visible players collected above.
        int onlineServers = (int) statuses.stream().filter(status -> status.online).count();
        int totalPlayers = statuses.stream().mapToInt(status -> status.players.size()).sum();
        // Red when the proxy is down or no server answered, which includes an empty server list.
        // Green otherwise.
        Color color = proxyOffline || onlineServers == 0 ? new Color(220, 53, 69) : new Color(46, 204, 113);

        EmbedBuilder embed = new EmbedBuilder()
                .setTitle(proxyOffline ? "WSN サーバーステータス - プロキシ停止中" : "WSN サーバーステータス")
                .setDescription(String.format("**%d/%d** サーバー稼働中 | **%d** 人が参加中",
                        onlineServers, statuses.size(), totalPlayers))
                .setColor(color)
                .setTimestamp(Instant.now())
                .setFooter("wsnAuth ライブステータス");

        if (statuses.isEmpty()) {
            embed.addField("登録済みエンドサーバーなし",
                    "Velocityに登録されているエンドサーバーがありません。",
                    false);
            return embed.build();
        }

        for (ServerStatus status : statuses) {
            String icon = status.online ? "🟢" : "🔴";
            String state = status.online ? "オンライン" : "オフライン";
            // The joined names are cut to 850 characters, which keeps the field value, prefix
            // included, within Discord's 1024-character field limit.
            String players = status.players.isEmpty()
                    ? "参加者なし"
                    : status.players.size() + "人: " + abbreviate(String.join(", ", status.players), 850);
            String value = status.online
                    ? "`" + state + "` | " + players
                    : "`" + state + "` | " + status.detail;

            embed.addField(icon + " " + status.name, value, false);
        }

        return embed.build();
    }

    /**
     * Returns the value unchanged if it fits. Otherwise it keeps maxLength-3 characters and
     * appends "...". For example, 900 characters with a limit of 850 become 847 characters plus
     * "...", which is exactly 850.
     */
    private String abbreviate(String value, int maxLength) {
        if (value.length() <= maxLength) return value;
        return value.substring(0, Math.max(0, maxLength - 3)) + "...";
    }

    /**
     * Used when no existing panel was found. The new message ID is saved so the next update edits
     * this message instead of searching again.
     */
    private void createServerStatusMessage(TextChannel channel, MessageEmbed embed, String signature) {
        channel.sendMessageEmbeds(embed).queue(message -> {
            writeStatusMessageId(message.getId());
            lastServerStatusSignature.set(signature);
            serverStatusUpdateRunning.set(false);
        }, ex -> {
            logger.warn("[wsnAuth] Could not create server status panel: {}", ex.getMessage());
            serverStatusUpdateRunning.set(false);
        });
    }

    /**
     * A missing file, blank content or a read error all return null, which sends the caller to the
     * channel search.
     */
    private String readStatusMessageId() {
        try {
            if (!Files.exists(serverStatusMessageFile)) return null;
            String value = Files.readString(serverStatusMessageFile).trim();
            return value.isEmpty() ? null : value;
        } catch (IOException e) {
            logger.warn("[wsnAuth] Could not read server status message id: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Replaces the whole file with the ID. If writing fails, the error is only logged, and later
     * updates fall back to the channel search.
     */
    private void writeStatusMessageId(String messageId) {
        try {
            Files.writeString(serverStatusMessageFile, messageId);
        } catch (IOException e) {
            logger.warn("[wsnAuth] Could not save server status message id: {}", e.getMessage());
        }
    }

    /**
     * Snapshot of one backend server. Online entries have an empty detail, and offline entries
     * have an empty player list. The signature and the embed rely on this.
     */
    private static class ServerStatus {
        private final String name;
        private final boolean online;
        private final List<String> players;
        private final String detail;

        private ServerStatus(String name, boolean online, List<String> players, String detail) {
            this.name = name;
            this.online = online;
            this.players = players;
            this.detail = detail;
        }

        private static ServerStatus online(String name, List<String> players) {
            return new ServerStatus(name, true, players, "");
        }

        private static ServerStatus offline(String name, String detail) {
            return new ServerStatus(name, false, List.of(), detail);
        }
    }

    /** Discord側でロールが追加されたとき → LuckPerms同期 */
    @Override
    public void onGuildMemberRoleAdd(GuildMemberRoleAddEvent event) {
        // Events from other guilds the bot belongs to are ignored. The member from the event
        // already has the updated roles, so no extra fetch is needed.
        if (event.getGuild().getIdLong() != allowedGuildId) return;
        String discordId = event.getUser().getId();
        syncRolesForDiscordMember(discordId, event.getMember());
    }

    /** Discord側でロールが削除されたとき → LuckPerms同期 */
    @Override
    public void onGuildMemberRoleRemove(GuildMemberRoleRemoveEvent event) {
        // Same handling as a role add. Each change re-evaluates every managed group, not just the
        // role that changed.
        if (event.getGuild().getIdLong() != allowedGuildId) return;
        String discordId = event.getUser().getId();
        syncRolesForDiscordMember(discordId, event.getMember());
    }

    /**
     * プレイヤーのDiscordロールをLuckPermsグループに同期する。
     * チェックはロールIDリストに基づいて行う。
     */
    public void syncRolesForPlayer(UUID uuid, String discordId) {
        // Does nothing when no role mappings were cached or LuckPerms is not available. The member
        // fetch is asynchronous, so the sync happens after this method returns.
        if (roleToGroupCache.isEmpty() || !luckPermsSync.isAvailable()) return;

        Guild guild = jda.getGuildById(allowedGuildId);
        if (guild == null) return;

        guild.retrieveMemberById(discordId).queue(member -> {
            if (member == null) return;
            syncRolesForUuid(uuid, member);
            if (debug) logger.info("[wsnAuth] Role-sync completed for UUID {} (Discord: {})", uuid, discordId);
        }, error -> logger.warn("[wsnAuth] Could not fetch Discord member {} for role-sync: {}", discordId, error.getMessage()));
    }

    /**
     * Outcome of a membership lookup. ERROR is kept apart from NOT_MEMBER so that callers can tell
     * a Discord failure from a confirmed absence.
     */
    public enum GuildMemberCheckResult {
        MEMBER,
        NOT_MEMBER,
        ERROR
    }

    /**
     * Resolves asynchronously and never completes exceptionally. Every error is turned into a
     * result value.
     */
    public CompletableFuture<GuildMemberCheckResult> checkGuildMember(String discordId) {
        Guild guild = jda.getGuildById(allowedGuildId);
        if (guild == null) {
            logger.warn("[wsnAuth] Guild {} not found while checking Discord membership.", allowedGuildId);
            return CompletableFuture.completedFuture(GuildMemberCheckResult.ERROR);
        }

        return guild.retrieveMemberById(discordId).submit()
                .handle((member, throwable) -> {
                    if (throwable == null && member != null) {
                        return GuildMemberCheckResult.MEMBER;
                    }

                    // Exceptions from a submitted future may arrive wrapped in
                    // CompletionException. The cause is unwrapped so that Discord's UNKNOWN_MEMBER
                    // response can be told apart from other errors, which all become ERROR.
                    Throwable cause = throwable instanceof CompletionException ? throwable.getCause() : throwable;
                    if (cause instanceof ErrorResponseException responseException
                            && responseException.getErrorResponse() == ErrorResponse.UNKNOWN_MEMBER) {
                        return GuildMemberCheckResult.NOT_MEMBER;
                    }

                    logger.warn("[wsnAuth] Discordサーバー参加確認に失敗しました (Discord ID: {}): {}",
                            discordId, cause != null ? cause.getMessage() : "不明なエラー");
                    return GuildMemberCheckResult.ERROR;
                });
    }

    // --- プレイヤー認証フローのブリッジ ---

    public String generateVerificationCode(UUID playerId, String username) {
        return verificationManager.generateCode(playerId, username);
    }

    public boolean isVerified(UUID playerId) {
        return verifiedStorage.isVerified(playerId);
    }

    public void removePendingCode(UUID playerId) {
        verificationManager.removeCode(playerId);
    }

    // --- Discord インタラクション ---

    @Override
    public void onButtonInteraction(ButtonInteractionEvent event) {
        // Buttons created outside this class may have no ID. Those are ignored instead of
        // answered.
        String buttonId = event.getButton().getId();
        if (buttonId == null)
            return;
        if ("start_verification".equals(buttonId)) {
            if (debug)
                logger.info("Button 'start_verification' clicked by {}", event.getUser().getName());
            // The field ID "code" is read back in onModalInteraction, and the modal ID
            // "verify_modal" is what that method filters on. The input accepts exactly 6
            // characters.
            TextInput codeInput = TextInput
                    .create("code", messageManager.getRaw("discord.verification_modal.label"), TextInputStyle.SHORT)
                    .setPlaceholder(messageManager.getRaw("discord.verification_modal.placeholder"))
                    .setMinLength(6).setMaxLength(6).setRequired(true).build();
            Modal modal = Modal
                    .create("verify_modal", messageManager.getRaw("discord.verification_modal.title"))
                    .addActionRow(codeInput).build();
            event.replyModal(modal).queue();
        } else {
            if (debug)
                logger.warn("Unknown button ID: {}", buttonId);
            event.reply("Error: Unknown button.").setEphemeral(true).queue();
        }
    }

    @Override
    public void onModalInteraction(ModalInteractionEvent event) {
        // Modals with other IDs are left for other handlers.
        if (!"verify_modal".equals(event.getModalId()))
            return;

        String discordId = event.getUser().getId();
        // Checked before the code is consumed, so a blocked user cannot use up pending codes or
        // add further failures.
        if (isVerificationBlocked(discordId)) {
            event.reply("認証の失敗回数が多すぎます。しばらくしてから再度お試しください。").setEphemeral(true).queue();
            return;
        }

        String code = event.getValue("code").getAsString();
        // The code is consumed before the result is checked, so even the already-verified path
        // below uses up the code.
        VerificationManager.ConsumedVerification pending = verificationManager.consumeCode(code);
        UUID playerId = pending == null ? null : pending.uuid;
        if (debug)
            logger.info("Modal 'verify_modal' submitted. Code: {}, PlayerID: {}", code, playerId);

        if (playerId == null) {
            // Only unknown codes count as failures. The already-verified and account-limit replies
            // do not.
            recordVerificationFailure(discordId);
            event.reply(messageManager.getRaw("error.invalid_code")).setEphemeral(true).queue();
            return;
        }
        if (isVerified(playerId)) {
            event.reply(messageManager.getRaw("error.already_verified")).setEphemeral(true).queue();
            return;
        }

        if (!completeVerification(event, pending))
            return;

        // Clears the failure count only after a successful verification. A refusal from
        // completeVerification keeps the counter.
        verificationAttempts.remove(discordId);
    }

    /**
     * Stores the link first. If tryAdd refuses because the Discord user has reached
     * maxAccountsPerUser, the user gets an error and no role is granted. On success, the verified
     * role is granted and the LuckPerms groups are synced, both asynchronously, before the
     * confirmation reply.
     */
    private boolean completeVerification(IReplyCallback event, VerificationManager.ConsumedVerification pending) {
        UUID playerId = pending.uuid;
        String discordId = event.getUser().getId();
        String discordUsername = event.getUser().getName();
        String minecraftUsername = pending.username;
        // A missing Minecraft name is stored as "Unknown" instead of null.
        if (minecraftUsername == null)
            minecraftUsername = "Unknown";

        if (debug)
            logger.info("Completing verification for DiscordID: {}, UUID: {}", discordId, playerId);

        if (!verifiedStorage.tryAdd(playerId, discordId, discordUsername, minecraftUsername, maxAccountsPerUser)) {
            event.reply(messageManager.getRaw("error.max_accounts_reached")).setEphemeral(true).queue();
            return false;
        }

        grantVerifiedRole(discordId);
        syncRolesForPlayer(playerId, discordId);

        event.reply(messageManager.getRaw("discord.verification.complete.discord")).setEphemeral(true).queue();
        return true;
    }

    /**
     * Discordイベント用: VerifiedStorageに登録されたプレイヤーにのみ反映する。
     */
    private void syncRolesForDiscordMember(String discordId, Member member) {
        verifiedStorage.getUUIDsByDiscordId(discordId)
                .forEach(uuid -> syncRolesForUuid(uuid, member));
    }

    /**
     * Discordのロール状態をLuckPermsグループに反映する。
     */
    private void syncRolesForUuid(UUID uuid, Member member) {
        Set<Long> memberRoleIds = member.getRoles().stream()
                .map(ISnowflake::getIdLong)
                .collect(Collectors.toSet());

        // 管理対象のグループをすべて対象に、所持ロールに応じて add/remove
        Set<String> groups = new HashSet<>(roleToGroupCache.values());
        for (String group : groups) {
            boolean hasMappedRole = roleToGroupCache.entrySet().stream()
                    .anyMatch(e -> e.getValue().equals(group) && memberRoleIds.contains(e.getKey()));
            if (hasMappedRole) {
                luckPermsSync.addGroup(uuid, group);
            } else {
                luckPermsSync.removeGroup(uuid, group);
            }
        }
    }

    /**
     * A stored blockedUntil of 0 means failures are being counted but no block is active yet. Once
     * the block has expired, the entry is dropped, which resets the count to zero. The
     * two-argument remove only removes this exact state object, so a state replaced in the
     * meantime stays.
     */
    private boolean isVerificationBlocked(String discordId) {
        VerificationAttemptState state = verificationAttempts.get(discordId);
        if (state == null) return false;

        // Locks the state because recordVerificationFailure can change it at the same time from
        // another event thread.
        synchronized (state) {
            if (state.blockedUntil == 0) return false;
            if (System.currentTimeMillis() >= state.blockedUntil) {
                verificationAttempts.remove(discordId, state);
                return false;
            }
            return true;
        }
    }

    private void recordVerificationFailure(String discordId) {
        // computeIfAbsent creates at most one state per user even when failures arrive
        // concurrently. For example, with a limit of 3 and a 10-minute block, the third failure
        // sets blockedUntil to now plus 600000 ms.
        VerificationAttemptState state = verificationAttempts.computeIfAbsent(discordId, id -> new VerificationAttemptState());
        synchronized (state) {
            state.failures++;
            if (state.failures >= maxVerificationFailures) {
                state.blockedUntil = System.currentTimeMillis() + verificationBlockMillis;
            }
        }
    }

    /**
     * Mutable counter per Discord user. Both fields are read and written only while holding the
     * object's monitor.
     */
    private static final class VerificationAttemptState {
        private int failures;
        private long blockedUntil;
    }
}

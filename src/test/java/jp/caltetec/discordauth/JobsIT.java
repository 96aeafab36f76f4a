/*
 * Runs the plug-in's features as one ordered story against a DiscordStub and a StubProxy, which
 * both print into one shared list through print. Later tests rely on what earlier ones left. Bob
 * is linked in test 2, so test 4 hits his limit and tests 5 to 8 act on his link. Alice is linked
 * in test 9 and is the player test 11 logs in. Each console command resets mark, and expect,
 * eventually and find then search only the lines printed since then, waiting because the plug-in
 * reacts asynchronously.
 */
package jp.caltetec.discordauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.discord.DiscordStub;
import stubs.velocity.StubProxy;

/**
 * Every job of the plug-in, end to end: the packaged jar loaded by the stand-in proxy, talking to
 * the stand-in Discord, both driven through their consoles. The ids are those of
 * stubs/discord/seed.json and config.yml. The tests share one proxy and run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsIT {

    /**
     * Discord user ids, then role ids, then channel ids, matching the seed data named above.
     */
    private static final String ALICE = "1250000000000000202";
    private static final String BOB = "1250000000000000203";
    private static final String CAROL = "1250000000000000204";
    private static final String VERIFIED = "1250000000000000302";
    private static final String MEMBER = "1250000000000000303";
    private static final String VIP = "1250000000000000304";
    private static final String VERIFY_CHANNEL = "1250000000000000401";
    private static final String STATUS_CHANNEL = "1250000000000000402";

    /**
     * Both consoles print from their own threads while the test thread reads. The copy-on-write
     * list lets reads work on snapshots while lines are added.
     */
    private static final List<String> lines = new CopyOnWriteArrayList<>();
    /**
     * Index of the first line the next check may match. It is moved before every command, so older
     * output cannot satisfy a later expect.
     */
    private static volatile int mark;
    private static DiscordStub discord;
    private static StubProxy proxy;
    private static ServerSocket lobby;
    private static Path run;

    @BeforeAll
    static void start() throws Exception {
        discord = new DiscordStub(Path.of("stubs/discord/seed.json"),
                Path.of("stubs/discord/target/discord-stub.p12"), JobsIT::print);
        discord.start();
        // This socket only listens, which is enough for the proxy to see lobby as online. Test 6
        // closes it to take lobby offline.
        lobby = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        int closedPort;
        // Binding and closing at once yields a free port with no listener, so survival is always
        // reported offline.
        try (ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            closedPort = closed.getLocalPort();
        }
        run = runFolder();
        // The proxy reads its backend servers from this file, pointing lobby and survival at the
        // two ports above.
        Files.writeString(run.resolve("servers.properties"),
                "lobby=127.0.0.1:" + lobby.getLocalPort() + "\nsurvival=127.0.0.1:" + closedPort + "\n");
        Files.createDirectories(run.resolve("plugins/discordauth"));
        Files.copy(Path.of("stubs/discord/config.yml"), run.resolve("plugins/discordauth/config.yml"));
        proxy = new StubProxy(run, JobsIT::print);
        proxy.start();
    }

    @AfterAll
    static void stop() throws IOException {
        // Order matters: the proxy stops first, so its final panel edit can still reach Discord.
        proxy.shutdown();
        discord.stop();
        lobby.close();
    }

    @Test
    @Order(1)
    void startPostsTheVerificationButtonAndRefusesThePlaceholderToken() throws Exception {
        // mark is still 0, so lines printed during startup in start() count here.
        expect("message created " + VERIFY_CHANNEL + "/\\d+: .*\\[button start_verification");
        expect("message created " + STATUS_CHANNEL + "/");

        Path fresh = runFolder();
        // The fresh folder has no config, so the default with its placeholder token is written and
        // the plug-in refuses to load. messages.yml is written before that refusal.
        mark = lines.size();
        new StubProxy(fresh, JobsIT::print).start();
        expect("Can't create plugin discordauth: discord.tokenが初期値のままです");
        assertTrue(Files.exists(fresh.resolve("plugins/discordauth/messages.yml")));
    }

    @Test
    @Order(2)
    void linkingGrantsTheRoleSyncsGroupsAndLetsThePlayerIn() {
        // An unlinked player's login is kicked with a six-digit code.
        String code = codeFor("Bob");
        submit(BOB, code);
        expect("reply to " + BOB + ": ✅");
        expect("role added " + VERIFIED + " " + BOB);
        // Group sync happens after the reply, so the check is repeated until it shows up.
        eventually(() -> proxy("groups Bob"), "groups Bob: member$");

        proxy("login Bob");
        expect("Bob joined lobby");
    }

    @Test
    @Order(3)
    void wrongCodesBlockTheDiscordUser() {
        // Three wrong codes are enough to block Carol, so even her valid code is refused
        // afterwards.
        for (int i = 0; i < 3; i++) {
            submit(CAROL, "000000");
            expect("reply to " + CAROL + ": 無効または期限切れのコードです");
        }
        String code = codeFor("Carol");
        submit(CAROL, code);
        expect("reply to " + CAROL + ": 認証の失敗回数が多すぎます");
    }

    @Test
    @Order(4)
    void aSecondAccountIsRefusedAtTheLimit() {
        // Bob already holds the link from test 2, so a code for another player submitted by him is
        // refused at the limit.
        String code = codeFor("Dave");
        submit(BOB, code);
        expect("reply to " + BOB + ": このDiscord IDに連携できるアカウントの最大数に達しました");
    }

    @Test
    @Order(5)
    void discordRoleChangesSyncLuckPermsGroups() {
        // A Discord role change reaches the plug-in as a gateway event, and the groups follow it
        // asynchronously.
        discord("addrole " + BOB + " " + VIP);
        eventually(() -> proxy("groups Bob"), "groups Bob: member, vip$");
        discord("removerole " + BOB + " " + MEMBER);
        eventually(() -> proxy("groups Bob"), "groups Bob: vip$");
    }

    @Test
    @Order(6)
    void statusPanelFollowsServersAndPlayers() throws IOException {
        String messages = "messages " + STATUS_CHANNEL;
        // The panel must stay a single message. Lobby shows Bob, who logged in during test 2, and
        // survival is offline.
        eventually(() -> discord(messages), "^1 message");
        eventually(() -> discord(messages), "🟢 lobby = `オンライン` \\| 1人: Bob\n.*🔴 survival");
        // A vanished player no longer appears in the panel's list.
        proxy("vanish Bob");
        eventually(() -> discord(messages), "🟢 lobby = `オンライン` \\| 参加者なし");
        lobby.close();
        eventually(() -> discord(messages), "🔴 lobby = `オフライン`");
    }

    @Test
    @Order(7)
    void discordCommandShowsTheLinkToAdminsOnly() {
        proxy("discord Bob");
        expect("^Discord ID: " + BOB);
        proxy("discord");
        expect("^Usage: /discord <player>");
        proxy("discord Nobody");
        expect("^No linked account found for Nobody");
        // "as Bob" runs the command as that player, who lacks the admin permission.
        proxy("as Bob discord Bob");
        expect("\\[Bob\\] You do not have permission");
    }

    @Test
    @Order(8)
    void unlinkRemovesTheLinkAndTheVerifiedRole() {
        // From the console there is no player, so unlink is refused.
        proxy("unlink");
        expect("^Only players can use this command.");
        proxy("as Bob unlink");
        expect("\\[Bob\\] Successfully unlinked");
        expect("role removed " + VERIFIED + " " + BOB);
        proxy("as Bob unlink");
        expect("\\[Bob\\] You are not linked");
    }

    @Test
    @Order(9)
    void aLinkedPlayerWhoLeftDiscordIsDeniedWithTheInvite() {
        String code = codeFor("Alice");
        submit(ALICE, code);
        expect("reply to " + ALICE + ": ✅");
        discord("leave " + ALICE);
        // Alice quits and logs in again each round, until the plug-in has seen her leave the
        // guild.
        eventually(() -> {
            proxy("quit Alice");
            proxy("login Alice");
        }, "Alice kicked: .*https://discord.gg/test-guild");
    }

    @Test
    @Order(10)
    void shutdownMarksThePanelOfflineAndARestartReusesItsMessages() {
        // mark is set before shutdown, so the edit printed during it can be matched.
        mark = lines.size();
        proxy.shutdown();
        // Captures the panel message id through the regex group.
        String panel = expect("message edited " + STATUS_CHANNEL + "/(\\d+): .*プロキシ停止中");

        mark = lines.size();
        proxy = new StubProxy(run, JobsIT::print);
        proxy.start();
        // The restart reuses the same run folder, so the plug-in edits its stored panel message
        // instead of posting a new one.
        expect("message edited " + STATUS_CHANNEL + "/" + panel + ": \"\" embed \"WSN サーバーステータス\"");
        // No "message created" line may appear since the restart, which covers the verify button
        // message too.
        assertTrue(lines.subList(mark, lines.size()).stream().noneMatch(line -> line.startsWith("message created")));
        discord("messages " + VERIFY_CHANNEL);
        expect("^1 message");
    }

    @Test
    @Order(11)
    void aFailedMembershipCheckDeniesTheLogin() {
        // DiscordStub.stop clears its fields, so the second stop in stop() does nothing. Alice is
        // linked, so her login needs the now-failing membership check.
        discord.stop();
        proxy("login Alice");
        expect("Alice kicked: Discordサーバーへの参加確認中にエラーが発生しました");
    }

    // ---- console helpers ----

    private static void print(String line) {
        // Every line is echoed to the test output and kept for matching.
        System.out.println(line);
        lines.add(line);
    }

    private static Path runFolder() throws IOException {
        // Each run folder starts with only the packaged plug-in jar, which must be built before
        // these tests run.
        Path dir = Files.createTempDirectory("discordauth-run");
        Files.createDirectories(dir.resolve("plugins"));
        Files.copy(Path.of("target/discordauth-2.0.0.jar"), dir.resolve("plugins/discordauth-2.0.0.jar"));
        return dir;
    }

    private static void proxy(String line) {
        // mark is moved before the command runs, so its own output falls after mark.
        mark = lines.size();
        proxy.run(line);
    }

    private static void discord(String line) {
        mark = lines.size();
        discord.run(line);
    }

    /** The Discord user presses the verification button and submits the modal it opens. */
    private static void submit(String user, String value) {
        discord("click " + user);
        // The modal must contain a code input limited to exactly six characters.
        expect("modal to " + user + ": .*\\[code .* 6-6\\]");
        discord("submit " + user + " " + value);
    }

    /** The code shown to an unlinked player who logs in. */
    private static String codeFor(String player) {
        proxy("login " + player);
        // expect returns group 1 here, which is the six digits.
        return expect(player + " kicked: .*認証コード: (\\d{6})");
    }

    /**
     * Waits up to 20 s for a line printed since the last console command that matches; returns its
     * first group, or the line.
     */
    private static String expect(String regex) {
        String found = find(regex, 20_000);
        if (found == null) {
            fail("no line matching " + regex + " in " + lines.subList(mark, lines.size()));
        }
        return found;
    }

    /** Repeats a step until it prints a matching line (the plug-in's Discord calls are asynchronous). */
    private static void eventually(Runnable step, String regex) {
        // Each round runs the step again, and the step resets mark, so a round only matches lines
        // it caused. Each round waits 500 ms for them.
        long end = System.currentTimeMillis() + 20_000;
        do {
            step.run();
            if (find(regex, 500) != null) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        fail("no line matching " + regex + " in " + lines.subList(mark, lines.size()));
    }

    private static String find(String regex, long millis) {
        // MULTILINE lets ^ and $ anchor at each line of a multi-line entry such as a message dump,
        // and DOTALL lets . cross those newlines.
        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL | Pattern.MULTILINE);
        long end = System.currentTimeMillis() + millis;
        do {
            for (String line : lines.subList(mark, lines.size())) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    // With a group the first group is returned; otherwise the whole line. In test
                    // 10 this yields the panel message id.
                    return matcher.groupCount() > 0 ? matcher.group(1) : line;
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and null returned, which makes expect fail.
                Thread.currentThread().interrupt();
                return null;
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }
}

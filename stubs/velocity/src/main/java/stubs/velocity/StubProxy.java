// Stand-in of the Velocity proxy: loads plugins/*.jar against the Velocity API stand-in, with
// backend servers from servers.properties, offline-mode players and a line console. It hosts the
// LuckPerms and PremiumVanish stand-ins too. Only what the plug-in needs from its host.
package stubs.velocity;

import com.google.gson.Gson;
import com.google.inject.Guice;
import com.google.inject.Key;
import com.velocitypowered.api.command.*;
import com.velocitypowered.api.event.*;
import com.velocitypowered.api.event.connection.*;
import com.velocitypowered.api.event.proxy.*;
import com.velocitypowered.api.plugin.*;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.*;
import com.velocitypowered.api.proxy.server.*;
import com.velocitypowered.api.scheduler.*;

import de.myzelyam.api.vanish.VelocityVanishAPI;

import java.io.*;
import java.lang.reflect.Method;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubProxy implements ProxyServer {

    /** The part of velocity-plugin.json the proxy reads. */
    private record Description(String id, String main) {
    }

    private record Listener(Object target, Method method, PostOrder order) {
    }

    private record Call(CommandSource source, String[] arguments)
            implements SimpleCommand.Invocation {
    }

    private final Path runDir;
    private final Consumer<String> out;
    private final Map<String, Backend> servers = new TreeMap<>();
    private final Map<String, PluginContainer> plugins = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final Map<String, StubPlayer> online = new ConcurrentHashMap<>();
    private final StubLuckPerms luckPerms = new StubLuckPerms();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
    private final CommandSource console = new CommandSource() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print(plain(message));
        }
    };

    public StubProxy(Path runDir, Consumer<String> out) {
        this.runDir = runDir;
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        StubProxy proxy = new StubProxy(Path.of("").toAbsolutePath(), System.out::println);
        proxy.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("shutdown"); ) {
            try {
                proxy.run(line);
            } catch (RuntimeException e) {
                System.out.println("Error: " + message(e));
            }
        }
        proxy.shutdown();
        System.exit(0);
    }

    /** Reads the servers, loads the plug-ins, registers LuckPerms and initializes the plug-ins. */
    public void start() {
        try {
            loadServers();
            loadPlugins();
            luckPerms.register();
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        VelocityVanishAPI.INVISIBLE.clear();
        plugins.put("premiumvanish", () -> Optional.of(new VelocityVanishAPI()));
        fire(new ProxyInitializeEvent());
    }

    /** Runs one console line and returns when its work is done. */
    public void run(String consoleLine) {
        String line = consoleLine.trim();
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "" -> { }
            case "login" -> login(words[1]);
            case "quit" -> quit(words[1]);
            case "as" -> {
                StubPlayer player = online.get(words[1]);
                if (player == null) {
                    print(words[1] + " is not online");
                } else {
                    command(player, words[2]);
                }
            }
            case "vanish" -> {
                if (VelocityVanishAPI.INVISIBLE.remove(offlineId(words[1]))) {
                    print(words[1] + " visible");
                } else {
                    VelocityVanishAPI.INVISIBLE.add(offlineId(words[1]));
                    print(words[1] + " vanished");
                }
            }
            case "groups" -> {
                List<String> groups = luckPerms.groups(offlineId(words[1]));
                String names = groups.isEmpty() ? "(none)" : String.join(", ", groups);
                print("groups " + words[1] + ": " + names);
            }
            case "shutdown" -> shutdown();
            default -> command(console, line);
        }
    }

    /** Fires ProxyShutdownEvent and stops the scheduler. */
    public void shutdown() {
        fire(new ProxyShutdownEvent());
        executor.shutdownNow();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        print("proxy stopped");
    }

    @Override
    public Collection<RegisteredServer> getAllServers() {
        return List.copyOf(servers.values());
    }

    @Override
    public CommandManager getCommandManager() {
        return new CommandManager() {
            @Override
            public CommandMeta.Builder metaBuilder(String alias) {
                return () -> () -> List.of(alias);
            }

            @Override
            public void register(CommandMeta meta, Command command) {
                for (String alias : meta.getAliases()) {
                    commands.put(alias.toLowerCase(Locale.ROOT), command);
                }
            }
        };
    }

    @Override
    public Scheduler getScheduler() {
        return (plugin, task) -> new Scheduler.TaskBuilder() {
            private long period;
            private TimeUnit periodUnit;

            @Override
            public Scheduler.TaskBuilder repeat(long time, TimeUnit unit) {
                period = time;
                periodUnit = unit;
                return this;
            }

            @Override
            public ScheduledTask schedule() {
                // The plugin argument is ignored and a repeating task starts at once with no delay
                // option, unlike Velocity, which ties tasks to their plug-in and also supports a
                // delay before the first run.
                Future<?> future = period > 0
                        ? executor.scheduleAtFixedRate(task, 0, period, periodUnit)
                        : executor.submit(task);
                return () -> future.cancel(false);
            }
        };
    }

    @Override
    public PluginManager getPluginManager() {
        return id -> Optional.ofNullable(plugins.get(id));
    }

    private void loadServers() throws IOException {
        Path file = runDir.resolve("servers.properties");
        if (Files.notExists(file)) {
            return;
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        }
        for (String name : properties.stringPropertyNames()) {
            String address = properties.getProperty(name).trim();
            int colon = address.lastIndexOf(':');
            servers.put(name, new Backend(new ServerInfo(name, new InetSocketAddress(
                    address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))))));
        }
    }

    private void loadPlugins() throws IOException {
        Path dir = runDir.resolve("plugins");
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> files = Files.list(dir)) {
            files.filter(file -> file.toString().endsWith(".jar"))
                    .sorted()
                    .forEach(this::loadPlugin);
        }
    }

    // The main class is built by Guice in the jar's own class loader; a failure skips the plug-in.
    private void loadPlugin(Path jar) {
        String id = jar.getFileName().toString();
        try {
            Description description;
            try (FileSystem zip = FileSystems.newFileSystem(jar);
                 Reader reader = Files.newBufferedReader(zip.getPath("velocity-plugin.json"))) {
                description = new Gson().fromJson(reader, Description.class);
            }
            id = description.id();
            Path dataDirectory = jar.resolveSibling(id);
            Logger logger = LoggerFactory.getLogger(id);
            URL[] urls = {jar.toUri().toURL()};
            ClassLoader loader = new URLClassLoader(urls, StubProxy.class.getClassLoader());
            Object instance = Guice.createInjector(binder -> {
                binder.bind(ProxyServer.class).toInstance(this);
                binder.bind(Logger.class).toInstance(logger);
                binder.bind(Key.get(Path.class, DataDirectory.class)).toInstance(dataDirectory);
            }).getInstance(Class.forName(description.main(), true, loader));
            plugins.put(id, () -> Optional.of(instance));
            for (Method method : instance.getClass().getDeclaredMethods()) {
                Subscribe subscribe = method.getAnnotation(Subscribe.class);
                if (subscribe != null && method.getParameterCount() == 1) {
                    method.setAccessible(true);
                    listeners.add(new Listener(instance, method, subscribe.order()));
                }
            }
            listeners.sort(Comparator.comparing(Listener::order));
        } catch (Exception | LinkageError e) {
            print("Can't create plugin " + id + ": " + message(e));
        }
    }

    // Listeners run in PostOrder order on this thread; an EventTask is awaited before the next one.
    private <E> E fire(E event) {
        for (Listener listener : listeners) {
            Method method = listener.method();
            if (!method.getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                if (method.invoke(listener.target(), event) instanceof EventTask task) {
                    task.future().get(30, TimeUnit.SECONDS);
                }
            } catch (Exception e) {
                print("Error in " + method.getDeclaringClass().getSimpleName() + "."
                        + method.getName() + " (" + event.getClass().getSimpleName() + "): "
                        + message(e));
            }
        }
        return event;
    }

    private void command(CommandSource source, String line) {
        String[] words = line.trim().split("\\s+");
        Call call = new Call(source, Arrays.copyOfRange(words, 1, words.length));
        if (!(commands.get(words[0].toLowerCase(Locale.ROOT)) instanceof SimpleCommand command)) {
            source.sendMessage(Component.text("Unknown command."));
        } else if (!command.hasPermission(call)) {
            source.sendMessage(Component.text("You do not have permission to use this command."));
        } else {
            command.execute(call);
        }
    }

    private void login(String name) {
        if (online.containsKey(name)) {
            print(name + " is already online");
            return;
        }
        StubPlayer player = new StubPlayer(name);
        // Only LoginEvent is fired, on this thread, and the player joins without any
        // PostLoginEvent or server connection events, unlike Velocity, which fires those after a
        // successful login.
        LoginEvent event = fire(new LoginEvent(player));
        if (!event.getResult().isAllowed()) {
            print(name + " kicked: " + plain(event.getResult().getReasonComponent().orElseThrow()));
            return;
        }
        // The player lands on the alphabetically first server, because servers is a TreeMap, not
        // on Velocity's configured try order; with no servers.properties it is null and
        // getPlayersConnected never lists the player.
        player.server = servers.values().stream().findFirst().orElse(null);
        online.put(name, player);
        String server = player.server == null
                ? "(no server)" : player.server.getServerInfo().getName();
        print(name + " joined " + server);
    }

    private void quit(String name) {
        StubPlayer player = online.remove(name);
        if (player == null) {
            print(name + " is not online");
            return;
        }
        fire(new DisconnectEvent(player));
        print(name + " left");
    }

    private void print(String line) {
        out.accept(line);
    }

    // A client shows § codes left in text as formatting, so they are dropped too.
    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component).replaceAll("§.", "");
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8));
    }

    /** The root cause's message (Guice and reflection wrap the plug-in's exception). */
    private static String message(Throwable error) {
        while (error.getCause() != null) {
            error = error.getCause();
        }
        return error.getMessage() != null ? error.getMessage() : error.toString();
    }

    private final class StubPlayer implements Player {
        private final String name;
        private final UUID id;
        private Backend server;

        StubPlayer(String name) {
            this.name = name;
            this.id = offlineId(name);
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public boolean hasPermission(String permission) {
            // Always false, whatever permission is asked, unlike Velocity, where a player's checks
            // go through its permission provider (LuckPerms once installed), so a command gated on
            // permission passes here only for the console.
            return false;
        }

        @Override
        public void sendMessage(Component message) {
            print("[" + name + "] " + plain(message));
        }
    }

    /** A backend server: online while a TCP connect to its address succeeds. */
    private final class Backend implements RegisteredServer {
        private final ServerInfo info;

        Backend(ServerInfo info) {
            this.info = info;
        }

        @Override
        public ServerInfo getServerInfo() {
            return info;
        }

        @Override
        public Collection<Player> getPlayersConnected() {
            return online.values().stream()
                    .filter(player -> player.server == this)
                    .map(Player.class::cast)
                    .toList();
        }

        @Override
        public CompletableFuture<ServerPing> ping() {
            // Only opens a TCP connection with a one-second timeout and completes with an empty
            // ServerPing, unlike Velocity, which runs the Minecraft status handshake and returns
            // the version, players and description the server reports.
            return CompletableFuture.supplyAsync(() -> {
                try (Socket socket = new Socket()) {
                    socket.connect(info.getAddress(), 1000);
                    return new ServerPing();
                } catch (IOException e) {
                    throw new CompletionException(e);
                }
            });
        }
    }
}

// Stand-in for the Paper server (the plugin host, which no registry here serves): plays the host's part for TalveRa.
package standin.server;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;
import org.geysermc.floodgate.FloodgatePlugin;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.player.FloodgatePlayer;

/**
 * A plain stand-in for a Paper server. Started in its working folder, it reads server.properties,
 * creates the world folder, loads each plugin jar in plugins/ by its plugin.yml, enables the plugins
 * and then runs console lines and main-thread tasks on its main thread until {@code stop} or the end
 * of input. Console lines: plugin commands, {@code tab}, {@code connect}, {@code bedrock},
 * {@code disconnect}, {@code op}, {@code deop}, {@code as}, {@code stop} (see {@code help}).
 */
public final class StandInServer implements Server, PluginManager {

    private static final String HELP = String.join("\n",
            "Console lines:",
            "  <command> [args]                          a plugin command (leading / optional), run as the console",
            "  tab <partial command line>                what the command's tab completer offers",
            "  connect <name> [uuid] [ip]                a Java player connects (online mode: uuid required)",
            "  bedrock <gamertag> <xuid> [<javaName> <javaUuid>]   a Bedrock player connects through Floodgate",
            "  disconnect <name>                         the player leaves",
            "  op <name> / deop <name>                   grant or take operator status",
            "  as <name> <command line>                  run a command as an online player",
            "  stop                                      disable the plugins and exit");

    private static final CompletableFuture<Void> DONE = CompletableFuture.completedFuture(null);

    private final File dir;
    private final PrintStream out;
    private final boolean onlineMode;
    private final File worldFolder;
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final BlockingQueue<Runnable> mainQueue = new LinkedBlockingQueue<>();
    private final Thread mainThread;
    private volatile boolean running = true;
    private final CompletableFuture<Void> stopped = new CompletableFuture<>();

    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<JavaPlugin> enabledOrder = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<RegisteredHandler> handlers = new CopyOnWriteArrayList<>();
    private final Map<UUID, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    /**
     * The console holds every permission here; in Bukkit the console is an operator, so a
     * permission whose default is false is still denied to it.
     */
    private final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print(plain(message));
        }
    };

    private record RegisteredHandler(EventPriority priority, Method method, Listener listener, Plugin plugin) {
    }

    private record Profile(UUID id, String name) implements PlayerProfile {
        @Override
        public UUID getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    private StandInServer(File dir, PrintStream out) throws IOException {
        this.dir = dir;
        this.out = out;
        File propertiesFile = new File(dir, "server.properties");
        if (!propertiesFile.exists()) {
            Files.writeString(propertiesFile.toPath(), "online-mode=true\nlevel-name=world\n");
        }
        Properties properties = new Properties();
        try (Reader in = Files.newBufferedReader(propertiesFile.toPath(), StandardCharsets.UTF_8)) {
            properties.load(in);
        }
        // Operators are lowercased names in ops.txt, where the real server keeps them in ops.json
        // by UUID, with an operator level.
        File opsFile = new File(dir, "ops.txt");
        if (opsFile.exists()) {
            ops.addAll(Files.readAllLines(opsFile.toPath(), StandardCharsets.UTF_8));
        }
        onlineMode = Boolean.parseBoolean(properties.getProperty("online-mode", "true").trim());
        worldFolder = new File(dir, properties.getProperty("level-name", "world").trim());
        mainThread = new Thread(this::runMainLoop, "Server thread");
        mainThread.start();
    }

    /**
     * Starts a server in {@code dir}, printing to {@code out}. With {@code floodgate} the Floodgate
     * stand-in is loaded too. Besides the jars in plugins/, every plugin.yml that
     * {@code classpathPlugins} (when not null) finds is loaded from that class loader.
     */
    public static StandInServer start(File dir, PrintStream out, boolean floodgate, ClassLoader classpathPlugins)
            throws Exception {
        StandInServer server = new StandInServer(dir, out);
        CompletableFuture<Void> booted = new CompletableFuture<>();
        server.runOnMain(() -> {
            try {
                server.boot(floodgate, classpathPlugins);
                booted.complete(null);
            } catch (Exception ex) {
                booted.completeExceptionally(ex);
            }
        });
        booted.get();
        return server;
    }

    /** Runs the server in the current folder; arguments: {@code floodgate} to load the Floodgate stand-in. */
    public static void main(String[] args) throws Exception {
        StandInServer server = start(new File("."), System.out, Arrays.asList(args).contains("floodgate"), null);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.running && (line = in.readLine()) != null) {
            server.console(line).join();
        }
        server.stop();
    }

    private void boot(boolean floodgate, ClassLoader classpathPlugins) throws Exception {
        Files.createDirectories(worldFolder.toPath());
        log("Preparing level \"" + worldFolder.getName() + "\" (online-mode=" + onlineMode + ")");
        File pluginFolder = new File(dir, "plugins");
        Files.createDirectories(pluginFolder.toPath());
        if (floodgate) {
            load(new PluginDescription("floodgate", "stand-in", FloodgatePlugin.class.getName(), List.of()),
                    getClass().getClassLoader(), null);
        }
        File[] jars = pluginFolder.listFiles((d, name) -> name.endsWith(".jar"));
        if (jars == null) {
            jars = new File[0];
        }
        Arrays.sort(jars);
        for (File jar : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
            URL pluginYml = loader.findResource("plugin.yml");
            if (pluginYml == null) {
                log("Skipping " + jar.getName() + ": it has no plugin.yml");
                continue;
            }
            load(PluginDescription.read(pluginYml), loader, pluginYml);
        }
        if (classpathPlugins != null) {
            for (URL pluginYml : Collections.list(classpathPlugins.getResources("plugin.yml"))) {
                load(PluginDescription.read(pluginYml), classpathPlugins, pluginYml);
            }
        }
        Set<String> done = new LinkedHashSet<>();
        for (String name : new ArrayList<>(plugins.keySet())) {
            enable(name, done);
        }
        log("Done! For help, type \"help\"");
    }

    private void load(PluginDescription d, ClassLoader loader, URL pluginYml) throws ReflectiveOperationException {
        log("Loading " + d.name + " v" + d.version);
        JavaPlugin plugin = JavaPluginLoader.load(this, d, d.main, loader, pluginYml,
                new File(new File(dir, "plugins"), d.name), pluginLogger(d.name), d.commands);
        plugins.put(d.name, plugin);
        permissionDefaults.putAll(d.permissionDefaults);
        d.commands.forEach((name, aliases) -> {
            commands.put(name.toLowerCase(Locale.ROOT), plugin.getCommand(name));
            aliases.forEach(alias -> commands.put(alias.toLowerCase(Locale.ROOT), plugin.getCommand(name)));
        });
    }

    /** Enables the plugin after the loaded plugins it soft-depends on; a failing onEnable disables it again. */
    private void enable(String name, Set<String> done) {
        if (!done.add(name)) {
            return;
        }
        JavaPlugin plugin = plugins.get(name);
        PluginDescription description = (PluginDescription) plugin.getPluginMeta();
        for (String dependency : description.softDepend) {
            if (plugins.containsKey(dependency)) {
                enable(dependency, done);
            }
        }
        log("Enabling " + name + " v" + description.version);
        try {
            JavaPluginLoader.setEnabled(plugin, true);
            enabledOrder.add(plugin);
        } catch (RuntimeException | LinkageError ex) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + name, ex);
            JavaPluginLoader.setEnabled(plugin, false);
        }
    }

    private void runMainLoop() {
        while (running) {
            try {
                mainQueue.take().run();
            } catch (InterruptedException ex) {
                return;
            } catch (RuntimeException ex) {
                log("Task on the main thread failed: " + ex);
            }
        }
    }

    /** Queues a task for the main thread. */
    void runOnMain(Runnable task) {
        mainQueue.add(task);
    }

    /** Runs one console line on the main thread; the future completes when it is done, a login included. */
    public CompletableFuture<Void> console(String line) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        runOnMain(() -> {
            try {
                handle(line).whenComplete((ignored, error) -> done.complete(null));
            } catch (RuntimeException ex) {
                print("Error: " + ex.getMessage());
                done.complete(null);
            }
        });
        return done;
    }

    /** Disables the plugins and ends the server, as the console line {@code stop} does. */
    public void stop() {
        if (running) {
            console("stop");
        }
        stopped.join();
    }

    private CompletableFuture<?> handle(String line) {
        String[] words = line.strip().split("\\s+");
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "" -> {
                return DONE;
            }
            case "help" -> print(HELP);
            case "stop" -> shutdown();
            case "connect" -> {
                return connectJava(words);
            }
            case "bedrock" -> {
                return connectBedrock(words);
            }
            case "disconnect" -> disconnect(words);
            case "op", "deop" -> op(words);
            case "as" -> {
                StandInPlayer player = words.length > 2 ? playerNamed(words[1]) : null;
                if (player == null) {
                    print(words.length > 2 ? "No player named " + words[1] + " is online." : "Usage: as <name> <command line>");
                } else {
                    dispatch(player, line.strip().split("\\s+", 3)[2]);
                }
            }
            case "tab" -> tab(line.stripLeading().substring(3).stripLeading());
            default -> dispatch(console, line.strip());
        }
        return DONE;
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            print("Unknown command. Type \"help\" for help.");
            return;
        }
        try {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException ex) {
            log("An internal error occurred while running '" + commandLine + "': " + ex);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
        }
    }

    private void tab(String partial) {
        String[] words = partial.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        List<String> offered = command == null ? List.of()
                : command.tabComplete(console, words[0], Arrays.copyOfRange(words, 1, words.length));
        print(offered.isEmpty() ? "No completions." : "Completions: " + String.join(", ", offered));
    }

    private CompletableFuture<?> connectJava(String[] words) {
        if (words.length < 2) {
            print("Usage: connect <name> [uuid] [ip]");
            return DONE;
        }
        UUID given = null;
        String ip = "127.0.0.1";
        for (int i = 2; i < words.length; i++) {
            if (words[i].contains("-")) {
                given = UUID.fromString(words[i]);
            } else {
                ip = words[i];
            }
        }
        // In online mode the given UUID is taken as it stands, with no session check against the
        // authentication service as the real server makes; offline, it is derived from
        // "OfflinePlayer:" and the name.
        UUID uuid = given != null || onlineMode ? given
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8));
        if (uuid == null) {
            print("The server is in online mode: give the account's UUID, connect <name> <uuid> [ip]");
            return DONE;
        }
        return login(words[1], uuid, ip);
    }

    private CompletableFuture<?> connectBedrock(String[] words) {
        FloodgateApi floodgate = FloodgateApi.getInstance();
        if (floodgate == null) {
            print("Floodgate is not running: start the server with the floodgate option.");
            return DONE;
        }
        if (words.length != 3 && words.length != 5) {
            print("Usage: bedrock <gamertag> <xuid> [<javaName> <javaUuid>]");
            return DONE;
        }
        FloodgatePlayer player = floodgate.connect(words[1], Long.parseUnsignedLong(words[2]), ".",
                words.length == 5 ? words[3] : null, words.length == 5 ? UUID.fromString(words[4]) : null);
        return player.isLinked()
                ? login(player.getLinkedPlayer().getJavaUsername(), player.getLinkedPlayer().getJavaUniqueId(), "127.0.0.1")
                : login(player.getJavaUsername(), player.getJavaUniqueId(), "127.0.0.1");
    }

    /**
     * The login: AsyncPlayerPreLoginEvent on a worker thread; refused, the kick message is printed;
     * allowed, the player joins under the event's profile and PlayerJoinEvent fires on the main thread.
     */
    private CompletableFuture<?> login(String name, UUID uuid, String ip) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name, InetAddress.getByName(ip), uuid,
                        new Profile(uuid, name));
                callEvent(event);
                return event;
            } catch (IOException ex) {
                throw new IllegalArgumentException("Not an address: " + ip, ex);
            }
        }, scheduler.workers).thenAcceptAsync(event -> {
            if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
                print(name + " was refused: " + plain(event.kickMessage()));
                leaveFloodgate(uuid);
                return;
            }
            StandInPlayer player = new StandInPlayer(this, event.getPlayerProfile());
            players.put(player.getUniqueId(), player);
            print(player.getName() + " joined the game with UUID " + player.getUniqueId());
            callEvent(new PlayerJoinEvent(player));
        }, this::runOnMain).exceptionally(error -> {
            print("Login of " + name + " failed: " + error.getCause().getMessage());
            return null;
        });
    }

    private void disconnect(String[] words) {
        StandInPlayer player = words.length > 1 ? playerNamed(words[1]) : null;
        if (player == null) {
            print(words.length > 1 ? "No player named " + words[1] + " is online." : "Usage: disconnect <name>");
            return;
        }
        // No PlayerQuitEvent is fired, unlike on the real server, so listeners never learn that
        // the player left.
        players.remove(player.getUniqueId());
        leaveFloodgate(player.getUniqueId());
        print(player.getName() + " left the game.");
    }

    private static void leaveFloodgate(UUID uuid) {
        FloodgateApi floodgate = FloodgateApi.getInstance();
        if (floodgate != null) {
            floodgate.disconnect(uuid);
        }
    }

    /** Grants or takes operator status; ops are kept in ops.txt, a lowercased name a line. */
    private void op(String[] words) {
        if (words.length < 2) {
            print("Usage: " + words[0] + " <name>");
            return;
        }
        boolean op = words[0].equalsIgnoreCase("op");
        if (op) {
            ops.add(words[1].toLowerCase(Locale.ROOT));
        } else {
            ops.remove(words[1].toLowerCase(Locale.ROOT));
        }
        try {
            Files.write(new File(dir, "ops.txt").toPath(), ops, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            log("Could not save ops.txt: " + ex);
        }
        print("Made " + words[1] + (op ? " a server operator." : " no longer a server operator."));
    }

    private StandInPlayer playerNamed(String name) {
        for (StandInPlayer player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** Whether the named player holds the permission: by its plugin.yml default, op when undeclared. */
    boolean permits(String name, String permission) {
        boolean op = ops.contains(name.toLowerCase(Locale.ROOT));
        // Only the plugin.yml default and op status decide here; permission attachments and parent
        // permissions' children, which Bukkit also consults, play no part.
        return switch (permissionDefaults.getOrDefault(permission, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op" -> !op;
            default -> op;
        };
    }

    private void shutdown() {
        log("Stopping the server");
        List<JavaPlugin> order = new ArrayList<>(enabledOrder);
        Collections.reverse(order);
        for (JavaPlugin plugin : order) {
            log("Disabling " + plugin.getPluginMeta().getName());
            try {
                JavaPluginLoader.setEnabled(plugin, false);
            } catch (RuntimeException ex) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling", ex);
            }
        }
        running = false;
        scheduler.shutdown();
        stopped.complete(null);
    }

    private void callEvent(Object event) {
        List<RegisteredHandler> ordered = new ArrayList<>(handlers);
        ordered.sort(Comparator.comparing(RegisteredHandler::priority));
        for (RegisteredHandler handler : ordered) {
            // A handler's ignoreCancelled is not honoured here: a handler still runs after an
            // earlier one cancelled the event, unlike in Bukkit.
            if (!handler.plugin().isEnabled() || !handler.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException ex) {
                Throwable cause = ex instanceof InvocationTargetException ? ex.getCause() : ex;
                handler.plugin().getLogger().log(Level.SEVERE,
                        "Could not pass event " + event.getClass().getSimpleName() + " to it", cause);
            }
        }
    }

    private Logger pluginLogger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!logger.isLoggable(record.getLevel())) {
                    return;
                }
                StringBuilder line = new StringBuilder("[").append(level(record.getLevel())).append("] [")
                        .append(name).append("] ").append(record.getMessage());
                for (Throwable t = record.getThrown(); t != null; t = t.getCause()) {
                    line.append("\n    ").append(t.toString().lines().findFirst().orElse(""));
                }
                print(line.toString());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    private static String level(Level level) {
        return level == Level.SEVERE ? "ERROR" : level == Level.WARNING ? "WARN" : "INFO";
    }

    private void log(String message) {
        print("[INFO] " + message);
    }

    void print(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    // ---- Server ----

    @Override
    public boolean getOnlineMode() {
        return onlineMode;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public List<World> getWorlds() {
        return List.of(() -> worldFolder);
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public Player getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public PlayerProfile createProfileExact(UUID uuid, String name) {
        return new Profile(uuid, name);
    }

    // ---- PluginManager ----

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods, inherited ones included, are found here, while Bukkit also
        // registers the listener class's own non-public @EventHandler methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                handlers.add(new RegisteredHandler(annotation.priority(), method, listener, plugin));
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }
}

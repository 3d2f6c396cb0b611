// Stand-in for a Paper server (the host that loads RealTime), written from RealTime's calls; not the real server.
package standin.server;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads the plug-ins in {@code <folder>/plugins/}, ticks 20 times a second and takes console lines
 * on standard input: {@code java -jar <stand-in server jar> <server folder>}. Tests create it
 * in-process, load the plug-in from their class path through {@link #load(ClassLoader)} and step
 * ticks by hand.
 */
public final class StandInServer implements Server, PluginManager {
    private final File folder;
    private final PrintStream out;
    private final StandInWorld world = new StandInWorld("world");
    private final Ticks ticks = new Ticks(this::report);
    private final AsyncTasks async = new AsyncTasks(this::report);
    private final List<Subscription> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, JavaPlugin> enabled = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, JavaPlugin> commandOwners = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final CommandSender console = new Console();
    private volatile boolean running = true;

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "."), System.out);
        server.loadPlugins();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = input.readLine(); line != null; line = input.readLine()) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
                // The end of input stops the server like the stop command.
            }
            lines.add("stop");
        }, "StandIn console");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (server.running) {
            server.tick(1);
            for (String line = lines.poll(); line != null && server.running; line = lines.poll()) {
                server.dispatch(line);
            }
            next += TimeUnit.MILLISECONDS.toNanos(50);
            long wait = next - System.nanoTime();
            if (wait > 0) {
                TimeUnit.NANOSECONDS.sleep(wait);
            }
        }
        System.exit(0);
    }

    /** Loads every jar in plugins/ through its plugin.yml, as Paper does. */
    public void loadPlugins() {
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        // Jars are loaded and enabled one at a time in file-name order; Paper loads them all first
        // and enables them ordered by depend and softdepend.
        Arrays.stream(jars == null ? new File[0] : jars).sorted().forEach(jar -> {
            try {
                load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
            } catch (Exception exception) {
                print("Could not load " + jar.getName() + ": " + exception);
            }
        });
    }

    /** Reads plugin.yml from the loader, creates the main class, gives it its folder, logger and commands, and enables it. */
    public JavaPlugin load(ClassLoader loader) throws ReflectiveOperationException, java.io.IOException {
        PluginDescriptionFile description;
        try (InputStream stream = loader.getResourceAsStream("plugin.yml")) {
            if (stream == null) {
                throw new IllegalArgumentException("no plugin.yml");
            }
            description = new PluginDescriptionFile(stream);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        String name = description.getName();
        plugin.init(this, description, new File(folder, "plugins/" + name), logger(name));
        description.getCommands().forEach((command, aliases) -> {
            List<String> labels = new ArrayList<>(aliases);
            labels.add(0, command);
            labels.forEach(label -> {
                // A later plug-in declaring the same label takes it over; Bukkit keeps the first
                // owner and leaves the other reachable only under its plugin-name prefix, which is
                // not registered here.
                commands.put(label.toLowerCase(Locale.ROOT), plugin.getCommand(command));
                commandOwners.put(label.toLowerCase(Locale.ROOT), plugin);
            });
        });
        print("[StandIn] Enabling " + name + " v" + description.getVersion());
        enabled.put(name, plugin);
        try {
            plugin.onEnable();
        } catch (Throwable error) {
            report(error);
            disablePlugin(plugin);
        }
        return plugin;
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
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

    /** Runs the given number of ticks on the calling thread. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            ticks.tick();
        }
    }

    /** Runs one console line. */
    public void dispatch(String line) {
        // Trailing spaces stay: "tab rtime " completes the empty argument after rtime.
        String text = line.stripLeading();
        String[] words = text.trim().split(" +");
        try {
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "" -> { }
                case "stop" -> stop();
                case "player" -> player(words[1], Integer.parseInt(words[2]), Integer.parseInt(words[3]),
                    Integer.parseInt(words[4]), BlockFace.valueOf(words[5].toUpperCase(Locale.ROOT)));
                case "as" -> runAs(player(words[1]), text.split(" +", 3)[2]);
                case "tab" -> runAs(console, text);
                case "setblock" -> {
                    Material material = Material.matchMaterial(words[4]);
                    if (material == null) {
                        print("Unknown material " + words[4]);
                    } else {
                        world.getBlockAt(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]))
                            .setType(material, true);
                        print("Block placed");
                    }
                }
                case "block" -> print(world.describe(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3])));
                case "chunk" -> {
                    int chunkX = Integer.parseInt(words[2]);
                    int chunkZ = Integer.parseInt(words[3]);
                    boolean load = words[1].equalsIgnoreCase("load");
                    world.setChunkLoaded(chunkX, chunkZ, load);
                    if (load) {
                        fire(new ChunkLoadEvent(world, world.chunk(chunkX, chunkZ)));
                    }
                    print("Chunk " + chunkX + "," + chunkZ + (load ? " loaded" : " unloaded"));
                }
                case "papi" -> print(Placeholders.apply(text.substring(4).trim()));
                default -> runAs(console, text);
            }
        } catch (RuntimeException exception) {
            print("Bad console line '" + line + "': " + exception);
        }
    }

    /** A plug-in command, or "tab <command>" for its completions. */
    private void runAs(CommandSender sender, String text) {
        boolean tab = text.toLowerCase(Locale.ROOT).startsWith("tab ");
        String commandLine = (tab ? text.substring(4).stripLeading() : text);
        if (commandLine.startsWith("/")) {
            commandLine = commandLine.substring(1);
        }
        String[] parts = tab ? commandLine.split(" ", -1) : commandLine.trim().split(" +");
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        // No permission from plugin.yml is tested before the executor runs, as Bukkit does; both
        // senders here hold every permission anyway.
        if (command == null || !enabled.containsValue(commandOwners.get(label))) {
            print("Unknown command. Type \"help\" for help.");
            return;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            if (tab) {
                print(String.valueOf(command.getTabCompleter().onTabComplete(sender, command, label, args)));
            } else {
                // The executor's false result is ignored; Bukkit then sends the usage text
                // declared in plugin.yml, if any.
                command.getExecutor().onCommand(sender, command, label, args);
            }
        } catch (RuntimeException error) {
            print("An internal error occurred while attempting to perform this command");
            report(error);
        }
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name);
        }
        return player;
    }

    /** Joins (firing PlayerJoinEvent the first time) or moves and turns a player. */
    private void player(String name, int x, int y, int z, BlockFace facing) {
        StandInPlayer player = players.get(name);
        boolean joining = player == null;
        if (joining) {
            player = new StandInPlayer(this, name);
            players.put(name, player);
        }
        player.moveTo(new Location(world, x + 0.5, y, z + 0.5), facing);
        print(name + (joining ? " joined" : " moved") + " at " + x + " " + y + " " + z + " facing " + facing);
        if (joining) {
            fire(new PlayerJoinEvent(player));
        }
    }

    /** Disables the plug-ins and stops the async pool. */
    public void stop() {
        // Plug-ins are disabled in the order they were enabled; Bukkit disables them in reverse.
        new ArrayList<>(enabled.values()).forEach(this::disablePlugin);
        async.shutdown();
        running = false;
        print("[StandIn] Stopped");
    }

    void print(String line) {
        String plain = line.replaceAll("\u00a7.", "");
        output.add(plain);
        out.println(plain);
    }

    /** Every line printed so far, colour codes stripped. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    Ticks ticks() {
        return ticks;
    }

    private void report(Throwable error) {
        print("[SEVERE] [StandIn] " + error);
        for (StackTraceElement element : error.getStackTrace()) {
            print("    at " + element);
        }
    }

    private void fire(Object event) {
        // Handlers run in registration order; Bukkit orders them by EventPriority and honours
        // ignoreCancelled.
        for (Subscription handler : handlers) {
            if (handler.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method.invoke(handler.listener, event);
                } catch (InvocationTargetException error) {
                    report(error.getCause());
                } catch (IllegalAccessException error) {
                    report(error);
                }
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // getMethods finds public methods only; Bukkit also registers non-public handlers declared
        // in the listener class itself, and checks that the parameter is an Event.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Subscription(plugin, listener, method));
            }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!enabled.values().remove(plugin)) {
            return;
        }
        try {
            ((JavaPlugin) plugin).onDisable();
        } catch (Throwable error) {
            report(error);
        }
        handlers.removeIf(handler -> handler.plugin == plugin);
        ticks.cancel(plugin);
        async.cancel(plugin);
    }

    /** PlaceholderAPI counts as present. */
    @Override
    public boolean isPluginEnabled(String name) {
        return name.equals("PlaceholderAPI") || enabled.containsKey(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return ticks;
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return ticks;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return async;
    }

    @Override
    public World getWorld(String name) {
        // The name must match exactly; Bukkit looks worlds up case-insensitively.
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public List<World> getWorlds() {
        return List.of(world);
    }

    @Override
    public String getUpdateFolder() {
        // Fixed here; Bukkit reads it from settings.update-folder in bukkit.yml.
        return "update";
    }

    @Override
    public File getUpdateFolderFile() {
        return new File(folder, "plugins/update");
    }

    private record Subscription(Plugin plugin, Listener listener, Method method) {
    }

    /** The console sender: holds every permission. */
    private final class Console implements CommandSender {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public void sendMessage(Component message) {
            print(LegacyComponentSerializer.legacySection().serialize(message));
        }
    }
}

// The host that runs the mod here: a stand-in of the game and its loader, with a console.
package standin.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPlayHandler;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerPlayHandler;

import standin.netease.NetEaseStandIn;

/**
 * One JVM holds the server and the client. The local player "Steve" has the client; "Alex" is a
 * second server player without one, whose payloads are printed. Console lines (typed, or passed
 * to line()): /command, as <name> /command, screen, click <n|label>, type <text>,
 * slide <n> <0..1>, close, key <letter>, clipboard <text>, wait <seconds>, hud, leave, join, stop, quit.
 */
public final class Host {
    private static final int MAX_DRAIN_TICKS = 20;
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50L);
    private static volatile Host instance;

    private final boolean modded;
    private final Minecraft minecraft = Minecraft.getInstance();
    private final ServerPlayer steve = new ServerPlayer("Steve", true);
    private final ServerPlayer alex = new ServerPlayer("Alex", false);
    private final Map<ServerPlayer, ServerPlayHandler> handlers = new HashMap<>();
    private volatile MinecraftServer server;
    private volatile boolean quit;

    private Host(boolean modded) {
        this.modded = modded;
    }

    /**
     * Starts the host once per JVM: runs the mod's entrypoints, starts the server (with or
     * without the mod) and joins Steve and Alex. Later calls return the same host.
     */
    public static synchronized Host start(boolean modded) {
        if (instance != null) {
            if (instance.modded != modded) {
                throw new IllegalStateException("The host already runs with modded=" + instance.modded);
            }
            return instance;
        }
        Host host = new Host(modded);
        instance = host;
        try {
            host.loadMod();
            host.startServer();
        } catch (RuntimeException | LinkageError failure) {
            instance = null;
            throw failure;
        }
        host.join(host.steve);
        host.join(host.alex);
        host.drain();
        return host;
    }

    /** The started host, or null. */
    public static Host current() {
        return instance;
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    public MinecraftServer server() {
        return server;
    }

    /** Steve, the server player of the local client. */
    public ServerPlayer localServerPlayer() {
        return steve;
    }

    /** The server player with that name (Steve or Alex), or null. */
    public ServerPlayer player(String name) {
        for (ServerPlayer player : List.of(steve, alex)) {
            if (player.getName().getString().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public boolean modded() {
        return modded;
    }

    /** True once a "quit" line ran. */
    public boolean quitRequested() {
        return quit;
    }

    /** Everything printed so far. */
    public String output() {
        return Console.transcript();
    }

    public static Path wavPath() {
        return AudioOutput.wavPath();
    }

    /** Wall-clock millis at which the current sound channel started playing (0 if none yet). */
    public static long channelStartMillis() {
        return AudioOutput.startMillis();
    }

    /** The current sound channel's volume. */
    public static float channelVolume() {
        return AudioOutput.volume();
    }

    /** True while the current sound channel has not stopped. */
    public static boolean channelPlaying() {
        return AudioOutput.playing();
    }

    /** Runs one console line and returns what it printed (without the echoed line). */
    public synchronized String line(String consoleLine) {
        String text = consoleLine == null ? "" : consoleLine.replaceAll("[\\r\\n]+$", "").stripLeading();
        if (text.isBlank() || text.startsWith("#")) {
            return "";
        }
        Console.print("> " + text);
        int mark = Console.mark();
        boolean waited = false;
        try {
            waited = run(text);
        } catch (RuntimeException | LinkageError failure) {
            Console.error("console line", failure);
        }
        if (!waited) {
            drain();
        }
        return Console.since(mark);
    }

    /** Runs real-time ticks (20 per second) until the condition holds or maxSeconds pass. */
    public synchronized boolean waitUntil(BooleanSupplier condition, double maxSeconds) {
        long start = System.nanoTime();
        long deadline = start + (long) (maxSeconds * 1_000_000_000L);
        for (long index = 0; ; index++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            long due = start + index * TICK_NANOS;
            if (due > deadline) {
                return condition.getAsBoolean();
            }
            sleepUntil(due);
            tick();
        }
    }

    /** Runs real-time ticks for the given seconds. */
    public synchronized void waitSeconds(double seconds) {
        long ticks = Math.round(seconds * 20.0D);
        long start = System.nanoTime();
        for (long index = 0; index < ticks; index++) {
            sleepUntil(start + index * TICK_NANOS);
            tick();
        }
    }

    /** One server tick, then one client tick. */
    public synchronized void tick() {
        // Runs the server and the client in turn on one thread. In Minecraft, the integrated
        // server ticks on its own thread, in parallel with the client. Payloads sent during the
        // server half therefore reach the client in this same call, at deliverToClient.
        Wire.deliverToServer(server);
        if (modded) {
            for (ServerTickEvents.EndTick listener : ServerTickEvents.END_SERVER_TICK.listeners()) {
                fire("server tick", () -> listener.onEndTick(server));
            }
        }
        minecraft.runTasks();
        Wire.deliverToClient(minecraft);
        Screen screen = minecraft.screen;
        if (screen != null) {
            fire("screen tick", screen::tick);
        }
        for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) {
            fire("client tick", () -> listener.onEndTick(minecraft));
        }
    }

    /** Draws the open screen into a fresh recording (null when no screen is open). */
    public GuiGraphicsExtractor renderScreen() {
        Screen screen = minecraft.screen;
        if (screen == null) {
            return null;
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
        fire("screen drawing", () -> screen.extractRenderState(graphics, -1, -1, 0.0F));
        return graphics;
    }

    /** Draws every HUD element once into a fresh recording. */
    public GuiGraphicsExtractor renderHud() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
        for (HudElementRegistry.Entry entry : HudElementRegistry.elements()) {
            fire("HUD element " + entry.id(), () -> entry.element().extract(graphics, new DeltaTracker()));
        }
        return graphics;
    }

    public static void main(String[] args) throws IOException {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        boolean modded = !List.of(args).contains("--vanilla");
        NetEaseStandIn.start();
        Host host = start(modded);
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String text;
        while (!host.quit && (text = reader.readLine()) != null) {
            host.line(text);
        }
        System.exit(0);
    }

    // ---- the console lines ----

    /** Runs a line; returns true when it ran real-time ticks itself. */
    private boolean run(String text) {
        if (text.startsWith("/")) {
            command(steve, text);
            return false;
        }
        int space = text.indexOf(' ');
        String verb = space < 0 ? text : text.substring(0, space);
        String rest = space < 0 ? "" : text.substring(space + 1);
        switch (verb) {
            case "as" -> {
                int split = rest.indexOf(' ');
                ServerPlayer player = player(split < 0 ? rest : rest.substring(0, split));
                if (player == null || split < 0) {
                    Console.print("host: use as <Steve|Alex> /command");
                } else {
                    command(player, rest.substring(split + 1));
                }
            }
            case "screen" -> printScreen();
            case "click" -> click(rest.strip());
            case "type" -> type(rest);
            case "slide" -> slide(rest.strip());
            case "close" -> {
                Screen screen = minecraft.screen;
                if (screen == null) {
                    Console.print("host: no screen is open");
                } else {
                    screen.onClose();
                }
            }
            case "key" -> {
                // A letter or digit key's GLFW code is its upper-case ASCII code; the press
                // reaches every mapping bound to it.
                int code = rest.isBlank() ? -1 : Character.toUpperCase(rest.strip().charAt(0));
                List<KeyMapping> bound = KeyMappingHelper.registered().stream()
                        .filter(mapping -> mapping.getKeyCode() == code).toList();
                if (bound.isEmpty()) {
                    Console.print("host: no key mapping is bound to " + rest.strip());
                } else {
                    bound.forEach(KeyMapping::click);
                    // The game reads key presses on its next tick.
                    tick();
                }
            }
            case "clipboard" -> minecraft.keyboardHandler.setClipboard(rest);
            case "wait" -> {
                waitSeconds(Double.parseDouble(rest.strip()));
                return true;
            }
            case "hud" -> printHud();
            case "leave" -> leave(steve);
            case "join" -> join(steve);
            case "stop" -> restartServer();
            case "quit" -> {
                quit = true;
                Console.print("host: bye");
            }
            default -> Console.print("host: unknown line; use /music ..., as <name> /music ..., screen, "
                    + "click <n|label>, type <text>, slide <n> <0..1>, close, key <letter>, clipboard <text>, "
                    + "wait <seconds>, hud, leave, join, stop, quit");
        }
        return false;
    }

    /** The player types a command (with or without the leading '/'). */
    private void command(ServerPlayer player, String typed) {
        if (!server.getPlayerList().getPlayers().contains(player)) {
            Console.print("host: " + player.getName().getString() + " is not online");
            return;
        }
        String input = typed.startsWith("/") ? typed.substring(1) : typed;
        try {
            // On a syntax error, the game also shows the typed input with a marker at the failing
            // position. This host sends only the exception message in red. For any other
            // exception, the game's own wording is "An unexpected error occurred trying to execute
            // that command".
            server.commands().execute(input, new CommandSourceStack(player, server));
        } catch (CommandSyntaxException invalid) {
            player.sendSystemMessage(Component.literal("§c" + invalid.getMessage()));
        } catch (RuntimeException | LinkageError failure) {
            player.sendSystemMessage(Component.literal("§cAn unexpected error occurred running that command"));
            Console.error("command /" + input, failure);
        }
    }

    private void printScreen() {
        Screen screen = minecraft.screen;
        if (screen == null) {
            Console.print("screen: none");
            return;
        }
        Console.print("screen: " + screen.getTitle().getString() + " [" + screen.getClass().getSimpleName() + "]");
        List<AbstractWidget> widgets = screen.widgets();
        for (int index = 0; index < widgets.size(); index++) {
            Console.print("  " + (index + 1) + ". " + describe(widgets.get(index), screen.focused()));
        }
        GuiGraphicsExtractor graphics = renderScreen();
        for (GuiGraphicsExtractor.Drawn drawn : graphics.drawn()) {
            if (drawn.kind().equals("text")) {
                Console.print("  " + drawn);
            }
        }
    }

    private static String describe(AbstractWidget widget, AbstractWidget focused) {
        String label = widget.getMessage().getString();
        String text;
        if (widget instanceof EditBox box) {
            text = "field \"" + box.displayedValue() + "\" hint \"" + box.getHint().getString() + "\"";
        } else if (widget instanceof AbstractSliderButton) {
            text = "slider [" + label + "]";
        } else if (widget instanceof Button) {
            text = "[" + label + "]";
        } else {
            text = widget.getClass().getSimpleName() + " [" + label + "]";
        }
        if (widget == focused) {
            text += " (focused)";
        }
        return widget.active ? text : text + " (inactive)";
    }

    private void printHud() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
        Console.print("hud: " + Minecraft.GUI_WIDTH + "x" + Minecraft.GUI_HEIGHT);
        for (HudElementRegistry.Entry entry : HudElementRegistry.elements()) {
            int first = graphics.drawn().size();
            fire("HUD element " + entry.id(), () -> entry.element().extract(graphics, new DeltaTracker()));
            List<GuiGraphicsExtractor.Drawn> drawn = graphics.drawn().subList(first, graphics.drawn().size());
            Console.print("  " + entry.id() + (drawn.isEmpty() ? ": nothing drawn" : ":"));
            for (GuiGraphicsExtractor.Drawn item : drawn) {
                Console.print("    " + item);
            }
        }
    }

    private void click(String target) {
        Screen screen = minecraft.screen;
        if (screen == null) {
            Console.print("host: no screen is open");
            return;
        }
        AbstractWidget widget = find(screen.widgets(), target);
        if (!(widget instanceof Button button)) {
            Console.print("host: no button " + target);
            return;
        }
        if (!button.active) {
            Console.print("host: [" + button.getMessage().getString() + "] is inactive");
            return;
        }
        button.press();
    }

    /** By number (from 1), else the button whose label equals, starts with or contains the text. */
    private static AbstractWidget find(List<AbstractWidget> widgets, String target) {
        try {
            int number = Integer.parseInt(target);
            return number >= 1 && number <= widgets.size() ? widgets.get(number - 1) : null;
        } catch (NumberFormatException notNumber) {
            // Look for a label below.
        }
        List<AbstractWidget> buttons = new ArrayList<>();
        for (AbstractWidget widget : widgets) {
            if (widget instanceof Button) {
                buttons.add(widget);
            }
        }
        for (AbstractWidget widget : buttons) {
            if (widget.getMessage().getString().equals(target)) {
                return widget;
            }
        }
        for (AbstractWidget widget : buttons) {
            if (widget.getMessage().getString().startsWith(target)) {
                return widget;
            }
        }
        for (AbstractWidget widget : buttons) {
            if (widget.getMessage().getString().contains(target)) {
                return widget;
            }
        }
        return null;
    }

    private void type(String text) {
        Screen screen = minecraft.screen;
        EditBox box = screen != null && screen.focused() instanceof EditBox focused ? focused : null;
        if (box == null && screen != null) {
            for (AbstractWidget widget : screen.widgets()) {
                if (widget instanceof EditBox first) {
                    box = first;
                    break;
                }
            }
        }
        if (box == null) {
            Console.print("host: no text field is open");
            return;
        }
        box.setValue(text);
    }

    private void slide(String arguments) {
        Screen screen = minecraft.screen;
        String[] parts = arguments.split("\\s+");
        if (screen == null || parts.length != 2) {
            Console.print(screen == null ? "host: no screen is open" : "host: use slide <number> <0..1>");
            return;
        }
        AbstractWidget widget = find(screen.widgets(), parts[0]);
        double value = Double.parseDouble(parts[1]);
        if (!(widget instanceof AbstractSliderButton slider) || value < 0.0D || value > 1.0D) {
            Console.print("host: use slide <number of a slider> <0..1>");
            return;
        }
        slider.setValue(value);
    }

    // ---- server, players and ticks ----

    private void loadMod() {
        JsonObject mod;
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) {
                throw new IllegalStateException("fabric.mod.json is not on the classpath");
            }
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot read fabric.mod.json", failure);
        }
        JsonObject entrypoints = mod.has("entrypoints") ? mod.getAsJsonObject("entrypoints") : new JsonObject();
        // Like the loader: every main entrypoint first, then every client one.
        for (Object entrypoint : create(entrypoints, "main")) {
            ((ModInitializer) entrypoint).onInitialize();
        }
        for (Object entrypoint : create(entrypoints, "client")) {
            ((ClientModInitializer) entrypoint).onInitializeClient();
        }
        Console.print("host: mod " + mod.get("id").getAsString() + " " + mod.get("version").getAsString() + " initialized");
    }

    private static List<Object> create(JsonObject entrypoints, String side) {
        List<Object> created = new ArrayList<>();
        JsonArray names = entrypoints.has(side) ? entrypoints.getAsJsonArray(side) : new JsonArray();
        for (JsonElement name : names) {
            // An entrypoint object's "adapter" is ignored, and the value is always loaded as a
            // class with a no-argument constructor. Fabric's default adapter also accepts
            // "Class::method" and "Class::field" references, which would fail here with an
            // IllegalStateException.
            String className = name.isJsonObject() ? name.getAsJsonObject().get("value").getAsString() : name.getAsString();
            try {
                Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
                constructor.setAccessible(true);
                created.add(constructor.newInstance());
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot create entrypoint " + className, failure);
            }
        }
        return created;
    }

    private void startServer() {
        // Only command registration runs when the server starts. Fabric API also fires
        // ServerLifecycleEvents.SERVER_STARTING and SERVER_STARTED around a server start, and
        // neither fires here, on the first start or after "stop".
        server = new MinecraftServer(modded);
        if (modded) {
            for (CommandRegistrationCallback callback : CommandRegistrationCallback.EVENT.listeners()) {
                fire("command registration", () -> callback.register(server.commands(), new CommandBuildContext(),
                        Commands.Selection.INTEGRATED));
            }
        }
        Console.print("host: server started " + (modded ? "with the mod" : "without the mod"));
    }

    private void restartServer() {
        for (ServerPlayer player : List.of(steve, alex)) {
            if (server.getPlayerList().getPlayers().contains(player)) {
                leave(player);
            }
        }
        // Only SERVER_STOPPED fires here. Fabric API fires SERVER_STOPPING before the players are
        // removed and the server shuts down, and that event never runs in this host.
        if (modded) {
            for (ServerLifecycleEvents.Stopped listener : ServerLifecycleEvents.SERVER_STOPPED.listeners()) {
                fire("server stopped", () -> listener.onStopped(server));
            }
        }
        Console.print("host: server stopped");
        startServer();
        join(steve);
        join(alex);
    }

    private void join(ServerPlayer player) {
        String name = player.getName().getString();
        if (server.getPlayerList().getPlayers().contains(player)) {
            Console.print("host: " + name + " is already online");
            return;
        }
        ServerPlayHandler handler = new ServerPlayHandler(player);
        handlers.put(player, handler);
        server.getPlayerList().getPlayers().add(player);
        ClientPlayHandler connection = new ClientPlayHandler();
        if (player.hasClient()) {
            minecraft.level = new ClientLevel();
            minecraft.player = new LocalPlayer(name);
            minecraft.setConnection(connection);
        }
        Console.print("host: " + name + " joined");
        if (modded) {
            for (ServerPlayConnectionEvents.Join listener : ServerPlayConnectionEvents.JOIN.listeners()) {
                fire("server join", () -> listener.onJoin(handler, new PacketSender(), server));
            }
        }
        if (player.hasClient()) {
            for (ClientPlayConnectionEvents.Join listener : ClientPlayConnectionEvents.JOIN.listeners()) {
                fire("client join", () -> listener.onJoin(connection, new PacketSender(), minecraft));
            }
        }
    }

    private void leave(ServerPlayer player) {
        String name = player.getName().getString();
        if (!server.getPlayerList().getPlayers().contains(player)) {
            Console.print("host: " + name + " is not online");
            return;
        }
        Console.print("host: " + name + " left");
        ServerPlayHandler handler = handlers.remove(player);
        if (modded) {
            for (ServerPlayConnectionEvents.Disconnect listener : ServerPlayConnectionEvents.DISCONNECT.listeners()) {
                fire("server disconnect", () -> listener.onDisconnect(handler, server));
            }
        }
        server.getPlayerList().getPlayers().remove(player);
        if (player.hasClient()) {
            ClientPlayHandler connection = minecraft.getConnection();
            for (ClientPlayConnectionEvents.Disconnect listener : ClientPlayConnectionEvents.DISCONNECT.listeners()) {
                fire("client disconnect", () -> listener.onDisconnect(connection, minecraft));
            }
            // Closing the screen is the whole client-side teardown here. The game, after a
            // disconnect, opens a title or disconnected screen rather than leaving none open.
            fire("closing the screen", () -> minecraft.setScreen(null));
            minecraft.level = null;
            minecraft.player = null;
            minecraft.setConnection(null);
            Wire.clear();
        }
    }

    /** Runs ticks without sleeping while payloads or client tasks wait (at most 20). */
    private void drain() {
        // These ticks run back to back, with no 50 ms wait between them, unlike the game's
        // real-time tick loop. Code that measures wall-clock time between ticks sees them run
        // almost at once. The cap of 20 stops a payload ping-pong from looping forever.
        for (int count = 0; count < MAX_DRAIN_TICKS && (Wire.pending() || minecraft.hasTasks()); count++) {
            tick();
        }
    }

    private static void fire(String what, Runnable action) {
        try {
            action.run();
        } catch (RuntimeException | LinkageError failure) {
            Console.error(what, failure);
        }
    }

    private static void sleepUntil(long nanos) {
        long delay = nanos - System.nanoTime();
        if (delay > 0) {
            try {
                TimeUnit.NANOSECONDS.sleep(delay);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}

// Stand-in of the game's Minecraft client class, for running the mod here.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPlayHandler;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;

import standin.host.Console;

/** The client: world, player, open screen, task queue, sound and textures. */
public final class Minecraft {
    /** The GUI size every screen and the HUD get. */
    public static final int GUI_WIDTH = 480;
    public static final int GUI_HEIGHT = 270;

    private static Minecraft instance;

    public volatile LocalPlayer player;
    public volatile ClientLevel level;
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public volatile Screen screen;

    private volatile ClientPlayHandler connection;
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    private Minecraft() {
    }

    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    /** Calls removed() on the old screen and inits the new one; null closes. */
    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null) {
            old.removed();
        }
        screen = next;
        if (next != null) {
            next.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    /** Queues a task for the next client tick; never runs it inline. Any thread may call it. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Non-null while connected to a server. */
    public ClientPlayHandler getConnection() {
        return connection;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    /** Sets or clears the connection (for the host). */
    public void setConnection(ClientPlayHandler handler) {
        connection = handler;
    }

    /** Runs the tasks queued before this call (for the host's client tick). */
    public void runTasks() {
        for (int count = tasks.size(); count > 0; count--) {
            Runnable task = tasks.poll();
            if (task == null) {
                return;
            }
            try {
                task.run();
            } catch (RuntimeException | LinkageError failure) {
                Console.error("client task", failure);
            }
        }
    }

    /** True while execute() tasks wait (for the host). */
    public boolean hasTasks() {
        return !tasks.isEmpty();
    }
}

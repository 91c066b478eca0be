// Stand-in of the game's SoundEngineExecutor, for running the mod here.
package net.minecraft.client.sounds;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.host.Console;

/** Runs sound tasks one by one on its own "Sound engine" thread. */
public final class SoundEngineExecutor implements Executor {
    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
        Thread engine = new Thread(task, "Sound engine");
        engine.setDaemon(true);
        return engine;
    });

    @Override
    public void execute(Runnable task) {
        thread.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException | LinkageError failure) {
                Console.error("sound engine task", failure);
            }
        });
    }
}

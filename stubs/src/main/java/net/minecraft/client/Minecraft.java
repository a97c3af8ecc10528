// Stand-in for the host's Minecraft client: options, the open screen, tasks run on the client thread and its ticks.
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.Queue;

public class Minecraft {
    private static Minecraft instance;

    public final Options options = new Options();
    public final Gui gui = new Gui();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Thread thread = Thread.currentThread();

    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public int guiWidth() {
        return 427;
    }

    public int guiHeight() {
        return 240;
    }

    /** Runs the task on the client thread: now if already there, else at the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            synchronized (tasks) {
                tasks.add(task);
            }
        }
    }

    /** One client tick: the queued tasks, then the open screen's tick. */
    public void tick() {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) break;
            task.run();
        }
        if (gui.screen() != null) gui.screen().tick();
    }
}

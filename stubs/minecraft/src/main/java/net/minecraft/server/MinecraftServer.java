// Stand-in for Minecraft's server: a thread that runs queued tasks and ticks, the world folder, settings, host, players and the network listener.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import net.minecraft.class_1934;
import net.minecraft.class_3242;
import net.minecraft.class_3324;
import net.minecraft.class_5218;

public abstract class MinecraftServer implements Executor {
    private final Path worldDir;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_3324 playerManager = new class_3324(this);
    private final class_3242 networkIo = new class_3242(this);
    private volatile Thread thread;
    private volatile boolean running;
    private volatile boolean onlineMode = true;
    private volatile boolean pvp = true;
    private volatile class_1934 gameMode = class_1934.field_9215;
    private volatile GameProfile hostProfile;
    protected volatile int port = -1;

    protected MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
    }

    /** Host: starts the server thread, which runs the queued tasks and a tick every 50 ms. */
    public void start() {
        running = true;
        thread = new Thread(() -> {
            while (running) {
                long next = System.nanoTime() + 50_000_000L;
                try {
                    for (Runnable task; (task = tasks.poll()) != null; ) {
                        task.run();
                    }
                    method_3748(() -> System.nanoTime() < next);
                } catch (RuntimeException failure) {
                    failure.printStackTrace();
                }
                LockSupport.parkNanos(next - System.nanoTime());
            }
        }, "Server thread");
        thread.setDaemon(true);
        thread.start();
    }

    /** Host: ends the server thread and closes the network listener. */
    public void stop() {
        running = false;
        try {
            if (thread != null) {
                thread.join();
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        networkIo.method_14356();
    }

    /** Runs the task at once on the server thread, else queues it for the server thread. */
    @Override
    public void execute(Runnable task) {
        if (method_18854()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }

    public void method_3748(BooleanSupplier shouldKeepTicking) {
        // This tick only polls the network listener and ignores shouldKeepTicking, unlike
        // Minecraft's, which also ticks the worlds, players and connections.
        networkIo.method_14357();
    }

    /** Saves the players and the worlds; the stand-in holds no world state in memory, so nothing is left to write. */
    public boolean method_39218(boolean suppressLogs, boolean flush, boolean force) {
        return true;
    }

    public abstract int getMaxPlayers();

    public abstract boolean method_3724();

    public boolean method_3828() {
        return onlineMode;
    }

    public void method_3864(boolean onlineMode) {
        this.onlineMode = onlineMode;
    }

    public boolean method_3852() {
        return pvp;
    }

    public void method_3815(boolean pvp) {
        this.pvp = pvp;
    }

    public class_1934 method_3790() {
        return gameMode;
    }

    public void method_3838(class_1934 gameMode) {
        this.gameMode = gameMode;
    }

    /** Secure chat profiles are not enforced. */
    public boolean method_43420() {
        return false;
    }

    /** The profile of the player whose world this is, or null. */
    public GameProfile method_3811() {
        return hostProfile;
    }

    public void method_3853(GameProfile hostProfile) {
        this.hostProfile = hostProfile;
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public class_3242 method_3787() {
        return networkIo;
    }

    public int method_3756() {
        return port;
    }

    public Path method_27050(class_5218 path) {
        return worldDir.resolve(path.method_27423());
    }
}

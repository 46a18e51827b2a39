// Stand-in for Minecraft's client: the current screen, the client-thread task queue, the session and the integrated server.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

public class class_310 {
    private static volatile class_310 instance;
    public final class_327 field_1772 = new class_327();
    public volatile class_437 field_1755;
    /**
     * A fixed scaled size, where Minecraft gives screens the window's current scaled width and
     * height.
     */
    public int width = 427;
    public int height = 240;
    private final Path gameDir;
    private final class_320 session;
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile class_1132 server;

    /** Made on the thread that will be the client thread. */
    public class_310(Path gameDir, String username) {
        this.gameDir = gameDir;
        session = new class_320(username);
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_320 method_1548() {
        return session;
    }

    public class_1132 method_1576() {
        return server;
    }

    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }

    /** Queues the task for the client thread's next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * Setting null never opens the title screen, and the old screen gets no removal call;
     * Minecraft's client does both.
     */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, width, height);
        }
    }

    /** Runs the queued tasks, then ticks the screen. */
    public void method_1574() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        if (field_1755 != null) {
            field_1755.method_25393();
        }
    }

    /** Host: starts an integrated server on the world folder saves/{@code world} of the game folder, hosted by this client's player. */
    public class_1132 startServer(String world) throws IOException {
        class_1132 started = new class_1132(Files.createDirectories(gameDir.resolve("saves").resolve(world)));
        byte[] offline = ("OfflinePlayer:" + session.method_1676()).getBytes(StandardCharsets.UTF_8);
        started.method_3853(new GameProfile(UUID.nameUUIDFromBytes(offline), session.method_1676()));
        started.start();
        return server = started;
    }

    /** Host: stops the integrated server and leaves the world. */
    public void stopServer() {
        class_1132 running = server;
        server = null;
        if (running != null) {
            running.stop();
        }
    }

    /** Host: ticks until {@code done} holds; false when {@code millis} ran out first. */
    public boolean tickUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            method_1574();
            Thread.sleep(5);
        }
        return true;
    }

    /** Host: draws the current screen into a new frame. */
    public class_332 renderFrame() {
        class_332 context = new class_332(width, height);
        if (field_1755 != null) {
            field_1755.method_47413(context, -1, -1, 0.0F);
        }
        return context;
    }
}

// Stand-in for Fabric Loader's launcher: boots Mixin, loads the game through it, runs entrypoints and main.
package net.fabricmc.loader.launch;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import net.fabricmc.api.ClientModInitializer;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/** Usage: {@code java -cp <class path> net.fabricmc.loader.launch.Launcher <MainClass> [args...]}. */
public final class Launcher {
    private static ClassLoader game;

    public static void main(String[] args) throws Throwable {
        if (args.length == 0) {
            System.err.println("Usage: Launcher <MainClass> [args...]");
            System.exit(2);
        }
        ClassLoader loader = boot(args[0]);
        try {
            Class.forName(args[0], true, loader).getMethod("main", String[].class)
                    .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * Boots Mixin with the mods' configs, runs their client entrypoints and returns the class loader that
     * transforms Minecraft's and the mods' classes, and the packages of the given classes.
     */
    public static synchronized ClassLoader boot(String... classes) throws Exception {
        if (game != null) {
            return game;
        }
        // Log at INFO, as the game's own logging setup does.
        if (System.getProperty("org.apache.logging.log4j.level") == null) {
            System.setProperty("org.apache.logging.log4j.level", "INFO");
        }
        ClassLoader parent = Launcher.class.getClassLoader();
        List<String> entrypoints = new ArrayList<>();
        List<String> packages = new ArrayList<>(List.of("net.minecraft.", "com.mojang."));
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (URL url : Collections.list(parent.getResources("fabric.mod.json"))) {
            try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                // The environment member is not read, so a mod marked for servers only is loaded
                // here too, which Fabric skips on a client.
                JsonObject mod = JsonParser.parseReader(in).getAsJsonObject();
                JsonObject points = mod.getAsJsonObject("entrypoints");
                if (points != null && points.has("client")) {
                    // Only string entries of the client list are read; Fabric also accepts
                    // entrypoint objects with value and adapter members, which getAsString rejects
                    // here, and runs main entrypoints before client ones.
                    points.getAsJsonArray("client").forEach(e -> entrypoints.add(e.getAsString()));
                }
                if (mod.has("mixins")) {
                    // Fabric also accepts mixin entries written as objects with a config member;
                    // only strings work here.
                    mod.getAsJsonArray("mixins").forEach(e -> Mixins.addConfiguration(e.getAsString()));
                }
            }
        }
        entrypoints.forEach(name -> packages.add(prefix(name, 2)));
        Arrays.stream(classes).forEach(name -> packages.add(prefix(name, Integer.MAX_VALUE)));

        LauncherService service = (LauncherService) MixinService.getService();
        service.phases.accept(Phase.DEFAULT);
        service.game = new GameClassLoader(parent, packages, service.transformers.createTransformer());
        Thread.currentThread().setContextClassLoader(service.game);
        for (String name : entrypoints) {
            // Fabric also takes entrypoints written as Class::member, which Class.forName cannot
            // load here.
            Object entrypoint = Class.forName(name, true, service.game).getConstructor().newInstance();
            ((ClientModInitializer) entrypoint).onInitializeClient();
        }
        return game = service.game;
    }

    /** A class name's package cut to at most {@code depth} segments, or the name itself if it has none. */
    private static String prefix(String className, int depth) {
        String[] parts = className.split("\\.");
        int n = Math.min(depth, parts.length - 1);
        return n == 0 ? className : String.join(".", Arrays.copyOf(parts, n)) + ".";
    }

    /** Child-first for the given packages, whose classes pass through Mixin; the rest goes to the parent. */
    private static final class GameClassLoader extends ClassLoader {
        private final List<String> packages;
        private final IMixinTransformer transformer;

        GameClassLoader(ClassLoader parent, List<String> packages, IMixinTransformer transformer) {
            super("game", parent);
            this.packages = packages;
            this.transformer = transformer;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (packages.stream().noneMatch(name::startsWith)) {
                return super.loadClass(name, resolve);
            }
            synchronized (getClassLoadingLock(name)) {
                Class<?> type = findLoadedClass(name);
                if (type == null) {
                    byte[] bytes;
                    try {
                        bytes = LauncherService.bytes(getParent(), name);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                    bytes = transformer.transformClassBytes(name, name, bytes);
                    if (bytes == null) {
                        throw new ClassNotFoundException(name);
                    }
                    type = defineClass(name, bytes, 0, bytes.length);
                }
                if (resolve) {
                    resolveClass(type);
                }
                return type;
            }
        }
    }
}

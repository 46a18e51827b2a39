// Stand-in for Minecraft's MutableText, with the en_us language table of Minecraft and of every mod on the class path.
package net.minecraft;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class class_5250 implements class_2561 {
    private static Map<String, String> language;
    private final String key;
    private final String literal;
    private final Object[] args;
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(String key, String literal, Object... args) {
        this.key = key;
        this.literal = literal;
        this.args = args;
    }

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public class_5250 method_27662() {
        class_5250 copy = new class_5250(key, literal, args);
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder text = new StringBuilder(key == null ? literal : translate());
        siblings.forEach(sibling -> text.append(sibling.getString()));
        return text.toString();
    }

    @Override
    public String toString() {
        return getString();
    }

    /** A missing key reads as the key itself; %s and %1$s take the arguments, texts as their strings. */
    private String translate() {
        String pattern = language().getOrDefault(key, key);
        if (args.length == 0) {
            return pattern;
        }
        Object[] values = Arrays.stream(args).map(a -> a instanceof class_2561 text ? text.getString() : a).toArray();
        try {
            // String.format also takes specifiers such as %d that Minecraft's translation parser
            // rejects, which there leaves the pattern unformatted.
            return String.format(Locale.ROOT, pattern, values);
        } catch (IllegalFormatException badPattern) {
            return pattern;
        }
    }

    /** Loads assets/<namespace>/lang/en_us.json for "minecraft" and for the id of every fabric.mod.json. */
    private static synchronized Map<String, String> language() {
        // Loaded once and kept, while Minecraft reloads its language whenever resources reload.
        if (language != null) {
            return language;
        }
        ClassLoader loader = class_5250.class.getClassLoader();
        Map<String, String> table = new HashMap<>();
        try {
            Set<String> namespaces = new LinkedHashSet<>(List.of("minecraft"));
            for (URL mod : Collections.list(loader.getResources("fabric.mod.json"))) {
                try (Reader in = new InputStreamReader(mod.openStream(), StandardCharsets.UTF_8)) {
                    namespaces.add(JsonParser.parseReader(in).getAsJsonObject().get("id").getAsString());
                }
            }
            for (String namespace : namespaces) {
                for (URL file : Collections.list(loader.getResources("assets/" + namespace + "/lang/en_us.json"))) {
                    try (Reader in = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
                        JsonParser.parseReader(in).getAsJsonObject().entrySet()
                                .forEach(entry -> table.put(entry.getKey(), entry.getValue().getAsString()));
                    }
                }
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        return language = table;
    }
}

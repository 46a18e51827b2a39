/*
 * Draws filled rectangles and strings on a rendering context object by finding, via reflection, a
 * method whose name is in a comma-separated candidate list and whose parameters accept the given
 * arguments. The context's own class hierarchy is searched before static helpers on class_437.
 * Matches go into a static cache shared by all instances. fill throws when nothing matches. The
 * string methods instead build a colored text component and pass it to the context's text
 * collector.
 */
package link.e4steam.lan;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_437;

public final class LanScreenGraphics {
    /**
     * Shared across instances and threads; entries are never removed, so the first match for a key
     * stays in use for the life of the class.
     */
    private static final ConcurrentHashMap<String, Method> METHODS = new ConcurrentHashMap<>();
    /**
     * Instance matches are invoked on this object, and static matches receive it as their first
     * argument.
     */
    private final Object context;

    public LanScreenGraphics(Object context) {
        this.context = context;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        // There is no fallback for rectangles, so a missing method fails loudly instead of drawing
        // nothing.
        if (!invokeIfPresent("fill,m_280509_,method_25294,m_93172_", new Object[] { x1, y1, x2, y2, color })) {
            throw new IllegalStateException("LAN fill hook missing");
        }
    }

    public void drawString(Object font, Object text, int x, int y, int color, boolean shadow) {
        // Forces the top byte to 0xFF, so 0x00FF00 becomes opaque 0xFF00FF00 and any alpha the
        // caller passed is overridden.
        color |= 0xFF000000;
        String names = "drawString,m_280614_,method_51439,m_93243_,method_27535,method_25303";
        if (!invokeIfPresent(names, new Object[] { font, text, x, y, color, shadow })) {
            // The fallback has no shadow support, so the shadow flag is dropped here.
            drawTextFallback(text, x, y, color, false);
        }
    }

    public void drawCenteredString(Object font, Object text, int x, int y, int color) {
        color |= 0xFF000000;
        String names = "drawCenteredString,m_280653_,method_27534,m_93215_";
        if (!invokeIfPresent(names, new Object[] { font, text, x, y, color })) {
            drawTextFallback(text, x, y, color, true);
        }
    }

    // Looks up an instance method on the context first, then a static screen helper, and caches the match.
    private boolean invokeIfPresent(String names, Object[] args) {
        // The key joins the context class name, the name list and the argument types, so a match
        // is reused only for calls with the same argument types.
        String key = context.getClass().getName() + names;
        // A null argument adds the text "null" to the key.
        for (Object arg : args) key += "," + (arg == null ? null : arg.getClass().getName());
        Method method = METHODS.get(key);
        if (method == null) {
            method = find(context.getClass(), names, args, false);
            if (method == null) method = find(class_437.class, names, args, true);
            if (method == null) return false;
            // Allows non-public methods to be invoked.
            method.setAccessible(true);
            METHODS.put(key, method);
        }
        try {
            // Recomputed on each call because the cache stores only the Method, not how it was
            // found.
            boolean legacy = Modifier.isStatic(method.getModifiers());
            Object[] actual = arguments(args, legacy, method.getParameterCount());
            method.invoke(legacy ? null : context, actual);
            return true;
        } catch (ReflectiveOperationException failure) {
            // Also wraps exceptions thrown inside the called method, which arrive as
            // InvocationTargetException.
            throw new IllegalStateException("LAN rendering failed", failure);
        }
    }

    // Used when no string drawing method exists: submits a colored copy of the text to the text collector.
    private void drawTextFallback(Object text, int x, int y, int color, boolean centered) {
        try {
            ClassLoader loader = context.getClass().getClassLoader();
            Class<?> componentType = Class.forName("net.minecraft.network.chat.Component", true, loader);
            // Text that is not a Component, such as a plain String, is silently not drawn.
            if (!componentType.isInstance(text)) return;
            String value = (String) componentType.getMethod("getString").invoke(text);
            // Builds a fresh literal from the plain string, so the caller's component is never
            // restyled and its original styling is dropped.
            Object styled = componentType.getMethod("literal", String.class).invoke(null, value);
            Class<?> styleType = Class.forName("net.minecraft.network.chat.Style", true, loader);
            Object style = styleType.getField("EMPTY").get(null);
            style = styleType.getMethod("withColor", int.class).invoke(style, color);
            styled.getClass().getMethod("setStyle", styleType).invoke(styled, style);
            Object collector = context.getClass().getMethod("textRenderer").invoke(context);
            Class<?> collectorType = Class.forName("net.minecraft.client.gui.ActiveTextCollector", true, loader);
            if (centered) {
                Class<?> alignmentType = Class.forName("net.minecraft.client.gui.TextAlignment", true, loader);
                Object center = alignmentType.getField("CENTER").get(null);
                Method accept = collectorType.getMethod("accept", alignmentType, int.class, int.class, componentType);
                accept.invoke(collector, center, x, y, styled);
            } else {
                Method accept = collectorType.getMethod("accept", int.class, int.class, componentType);
                accept.invoke(collector, x, y, styled);
            }
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("LAN text extraction failed", failure);
        }
    }

    /**
     * Names are the outer loop, so an earlier name wins even when a later name is declared lower
     * in the hierarchy; within a class, the first match in reflection order is returned.
     */
    private Method find(Class<?> start, String names, Object[] args, boolean legacy) {
        for (String name : names.split(",")) {
            for (Class<?> type = start; type != null; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    if (!method.getName().equals(name) || Modifier.isStatic(method.getModifiers()) != legacy) continue;
                    Object[] actual = arguments(args, legacy, method.getParameterCount());
                    if (actual.length != method.getParameterCount()) continue;
                    Class<?>[] types = method.getParameterTypes();
                    boolean match = true;
                    for (int i = 0; i < types.length; i++) {
                        // Primitive parameter types reject boxed values under isInstance, so
                        // Integer and Boolean are accepted explicitly; a null argument never
                        // matches.
                        if (!types[i].isInstance(actual[i])
                                && (types[i] != int.class || !(actual[i] instanceof Integer))
                                && (types[i] != boolean.class || !(actual[i] instanceof Boolean))) {
                            match = false;
                            break;
                        }
                    }
                    if (match) return method;
                }
            }
        }
        return null;
    }

    // Static helpers take the context as first argument and have no trailing shadow flag.
    private Object[] arguments(Object[] args, boolean legacy, int count) {
        int length = args.length;
        // For example, drawString's (font, text, x, y, color, shadow) becomes (context, font,
        // text, x, y, color) for a static helper, and fill's five ints become six values.
        if (legacy && length > 0 && args[length - 1] instanceof Boolean) --length;
        Object[] actual = new Object[length + (legacy ? 1 : 0)];
        if (legacy) actual[0] = context;
        System.arraycopy(args, 0, actual, legacy ? 1 : 0, length);
        return actual;
    }
}

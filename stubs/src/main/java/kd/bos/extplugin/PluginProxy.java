/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The extensions registered on an extension point; none unless a host registers one. */
public class PluginProxy<T> {
    private static final Map<String, List<Object>> REGISTERED = new ConcurrentHashMap<>();
    private final List<T> plugins;

    private PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    @SuppressWarnings("unchecked")
    public static <T> PluginProxy<T> create(Object defaultPlugin, Class<T> type, String point) {
        List<T> plugins = new ArrayList<>();
        for (Object plugin : REGISTERED.getOrDefault(point, new ArrayList<>())) {
            plugins.add((T) plugin);
        }
        return new PluginProxy<>(plugins);
    }

    public List<T> getPlugins() {
        return plugins;
    }

    /** Registers an extension on a point, or with null clears the point (stand-in only). */
    public static void register(String point, Object plugin) {
        if (plugin == null) {
            REGISTERED.remove(point);
        } else {
            REGISTERED.computeIfAbsent(point, k -> new ArrayList<>()).add(plugin);
        }
    }
}

// Stand-in for the platform: the plugins registered at an extension point; here the ones that java.util.ServiceLoader
// finds for the interface (META-INF/services), else the given default plugin.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

public class PluginProxy<T> {
    private final List<T> plugins = new ArrayList<>();

    private PluginProxy(T defaultPlugin, Class<T> type) {
        ServiceLoader.load(type).forEach(plugins::add);
        if (plugins.isEmpty() && defaultPlugin != null) {
            plugins.add(defaultPlugin);
        }
    }

    public static <T> PluginProxy<T> create(Class<T> type, String extensionPoint) {
        return new PluginProxy<>(null, type);
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extensionPoint, Object filter) {
        return new PluginProxy<>(defaultPlugin, type);
    }

    public List<T> getPlugins() {
        return plugins;
    }

    /** Calls fn on every plugin and returns the results. */
    public <R> List<R> callReplace(Function<T, R> fn) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(fn.apply(plugin));
        }
        return results;
    }
}

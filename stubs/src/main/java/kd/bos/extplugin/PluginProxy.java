// Stand-in for the host API: the plug-ins registered for an extension point. They are the classes named, comma-separated,
// in the system property "calx.ext." + the extension point's name; none by default.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final List<T> plugins;

    private PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object filter) {
        List<T> plugins = new ArrayList<>();
        String names = System.getProperty("calx.ext." + extPointName, "");
        for (String name : names.split(",")) {
            if (!name.trim().isEmpty()) {
                try {
                    plugins.add(type.cast(Class.forName(name.trim()).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create plug-in " + name + " of " + extPointName, e);
                }
            }
        }
        if (plugins.isEmpty() && defaultPlugin != null) {
            plugins.add(defaultPlugin);
        }
        return new PluginProxy<>(plugins);
    }

    public List<T> getPlugins() {
        return plugins;
    }

    /** Calls every plug-in and returns their results in order. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T p : plugins) {
            results.add(call.apply(p));
        }
        return results;
    }
}

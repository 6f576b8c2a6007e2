// Stand-in for the platform: the plugins of a view, to fire their events or find one by class name.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

public class FormViewPluginProxy {

    private final List<IFormPlugin> plugins = new ArrayList<>();

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public IFormPlugin getPlugin(String className) {
        return plugins.stream().filter(p -> p.getClass().getName().equals(className)).findFirst().orElse(null);
    }

    public void fire(Consumer<IFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    public void fireRegisterListener(EventObject e) {
        fire(p -> p.registerListener(e));
    }

    public void fireAfterCreateNewData(EventObject e) {
        fire(p -> p.afterCreateNewData(e));
    }

    public void fireAfterBindData(EventObject e) {
        fire(p -> p.afterBindData(e));
    }
}

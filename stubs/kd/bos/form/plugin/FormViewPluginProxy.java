// Stand-in, not the real class: only what this project calls; the plug-ins of a view (the list a view's proxy keeps;
// the runner's views register those serving the request), getPlugin the one of that class name.
package kd.bos.form.plugin;

import java.util.List;

public class FormViewPluginProxy {

    private final List<IFormPlugin> plugIns = new java.util.ArrayList<>();

    public IFormPlugin getPlugin(String pluginName) {
        return plugIns.stream().filter(p -> p.getClass().getName().equals(pluginName)).findFirst().orElse(null);
    }

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }
}

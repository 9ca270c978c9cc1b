// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.plugin;

import java.util.List;

public class FormViewPluginProxy {

    public IFormPlugin getPlugin(String pluginName) {
        return null;
    }

    public List<IFormPlugin> getPlugIns() {
        return null;
    }
}

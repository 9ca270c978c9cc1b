// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.plugin;

public class Plugin {

    public Plugin() {
    }

    public String getClassName() {
        return null;
    }

    public boolean isEnabled() {
        return false;
    }

    /**
     * The name is dropped here, and getClassName still gives null.
     */
    public void setClassName(String name) {
    }
}

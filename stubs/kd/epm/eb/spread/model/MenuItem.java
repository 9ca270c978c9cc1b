// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.model;

public class MenuItem {

    public MenuItem() {
    }

    public MenuItem(Object menuName) {
    }

    public String getName() {
        return null;
    }

    public void addSubMenuItem(MenuItem menuItem) {
    }
}

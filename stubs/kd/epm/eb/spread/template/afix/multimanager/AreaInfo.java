// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.afix.multimanager;

public class AreaInfo {

    public MultiAreaManager getMultiAreaManager() {
        return null;
    }

    public int getRelativerow() {
        return 0;
    }

    public int getRelativecol() {
        return 0;
    }

    public int getRow_start() {
        return 0;
    }

    public int getCol_start() {
        return 0;
    }
}

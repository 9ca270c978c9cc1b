// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dimension.dimensionrelation;

public class PropertyInfo {

    public Object getNumber() {
        return null;
    }

    public Object getId() {
        return null;
    }

    public Object getName() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dimension.dimensionrelation;

public class PropertyInfo {

    public String getNumber() {
        return null;
    }

    public Object getId() {
        return null;
    }

    public String getName() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.entity.property;

public class CustomProperty {

    public String getNumber() {
        return null;
    }

    public Object getDimId() {
        return null;
    }

    public Object getId() {
        return null;
    }

    public String getName() {
        return null;
    }
}

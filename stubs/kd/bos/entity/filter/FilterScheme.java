// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.filter;

public class FilterScheme {

    public String getScheme() {
        return null;
    }

    public String getId() {
        return null;
    }

    public boolean isDefault() {
        return false;
    }
}

// Stand-in, not the real class: only what this project calls; keeps whether null or default (zero) cells are left out.
package kd.epm.eb.common.olapdao;

public class OlapReadOption {

    public OlapReadOption() {
    }

    private boolean excludeNullOrDefault;

    public void setExcludeNullOrDefault(boolean excludeNullOrDefault) {
        this.excludeNullOrDefault = excludeNullOrDefault;
    }

    public boolean isExcludeNullOrDefault() {
        return excludeNullOrDefault;
    }
}

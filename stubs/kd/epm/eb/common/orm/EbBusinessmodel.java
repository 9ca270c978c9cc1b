// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.orm;

public class EbBusinessmodel {

    public String getNameString() {
        return null;
    }

    public Long getIdLong() {
        return null;
    }
}

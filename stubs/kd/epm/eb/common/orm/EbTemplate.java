// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.orm;

public class EbTemplate {

    public String getNumberString() {
        return null;
    }

    public String getNameString() {
        return null;
    }
}

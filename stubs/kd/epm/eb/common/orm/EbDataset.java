// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.orm;

public class EbDataset {

    public Object getNameString() {
        return null;
    }

    public Long getIdLong() {
        return null;
    }

    public Object getNumberString() {
        return null;
    }

    public Object getBizmodelidLong() {
        return null;
    }
}

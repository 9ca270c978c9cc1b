// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.orm;

public class EbDataset {

    public String getNameString() {
        return null;
    }

    public Long getIdLong() {
        return null;
    }

    public String getNumberString() {
        return null;
    }

    public Long getBizmodelidLong() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.olapdao;

public class OlapWriteOption {

    public OlapWriteOption() {
    }

    public void setDataLockThrowErr(boolean dataLockThrowErr) {
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.billimpexp.col;

public class ItemClassCol extends BaseDataCol {

    public boolean isCombineQ() {
        return false;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applytemplatecolumn;

public class ColumnStyle {

    public ColumnStyle() {
    }

    public void setHyperlink(boolean hyperlink) {
    }
}

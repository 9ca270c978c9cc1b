// Stand-in, not the real class (its real name is unknown): a cell's merge span, with plain defaults.
package kd.epm.eb.spread.template.spreadmanager.sheet;

public class SpanInfo {

    public int getRowcount() {
        return 0;
    }

    public int getColcount() {
        return 0;
    }
}

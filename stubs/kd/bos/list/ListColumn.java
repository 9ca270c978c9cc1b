// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.list;

public class ListColumn {

    public ListColumn() {
    }

    public Object getKey() {
        return null;
    }

    public void setVisible(int value) {
    }
}

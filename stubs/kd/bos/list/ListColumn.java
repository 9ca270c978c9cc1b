// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.list;

public class ListColumn extends kd.bos.form.control.Control implements IListColumn {

    public ListColumn() {
    }

    public String getKey() {
        return null;
    }

    public void setVisible(int value) {
    }
}

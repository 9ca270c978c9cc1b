// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.datamodel;

public class TableValueSetter {

    public TableValueSetter() {
    }

    public TableValueSetter(String[] strings) {
    }

    public TableValueSetter(String string) {
    }

    public void addField(String string) {
    }

    public void addRow(Object[] objects) {
    }

    public Object get(String string, int i) {
        return null;
    }

    public void addRow(Long tempid) {
    }

    public void set(String string, Object flag, int i) {
    }
}

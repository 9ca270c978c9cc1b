// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity;

public class ValueTextItem {

    public ValueTextItem() {
    }

    public ValueTextItem(Object value, Object text) {
    }

    public String getValue() {
        return null;
    }
}

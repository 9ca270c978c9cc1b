// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.chart;

public class ItemValue {

    public ItemValue() {
    }

    public ItemValue(Object object, Object object2, String string) {
    }
}

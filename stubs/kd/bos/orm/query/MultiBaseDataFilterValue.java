// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.orm.query;

public class MultiBaseDataFilterValue {

    public Object getValue() {
        return null;
    }
}

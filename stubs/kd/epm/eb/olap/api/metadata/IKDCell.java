// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.api.metadata;

public class IKDCell {

    public Object getValue() {
        return null;
    }

    public void setValue(Object object) {
    }

    public Object getMeta() {
        return null;
    }
}

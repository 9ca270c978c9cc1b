// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dimension.property;

public class PropertyMemObj {

    public PropertyMemObj() {
    }

    public PropertyMemObj(Object longValue, Object string, Object string2, int value) {
    }

    public Object getId() {
        return null;
    }

    public void setDseq(Object intValue) {
    }

    public String getNumber() {
        return null;
    }

    public String getName() {
        return null;
    }

    public Object getDseq() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.filter;

public class CompareType {

    public Object getOperate() {
        return null;
    }

    public Object getValue() {
        return null;
    }

    public Object getClassName() {
        return null;
    }

    public Object getId() {
        return null;
    }
}

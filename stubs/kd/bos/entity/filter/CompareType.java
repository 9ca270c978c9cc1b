// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.filter;

public class CompareType {

    public String getOperate() {
        return null;
    }

    public Object getValue() {
        return null;
    }

    public String getClassName() {
        return null;
    }

    public String getId() {
        return null;
    }
}

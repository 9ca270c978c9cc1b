// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.property;

public class FieldProp {

    public boolean isMustInput() {
        return false;
    }

    public Object getName() {
        return null;
    }
}

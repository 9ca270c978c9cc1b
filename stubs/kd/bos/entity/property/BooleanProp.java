// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.property;

public class BooleanProp {

    public BooleanProp() {
    }

    /**
     * The setters here store nothing.
     */
    public void setName(String name) {
    }

    public void setDbIgnore(boolean dbIgnore) {
    }
}

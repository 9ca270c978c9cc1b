// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.algo;

public class Field {

    public Field() {
    }

    public Field(String string, Object stringType) {
    }

    public String getName() {
        return null;
    }
}

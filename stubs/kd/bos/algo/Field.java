// Stand-in, not the real class: only what this project calls; a field keeps its name.
package kd.bos.algo;

public class Field {

    private String name;

    public Field() {
    }

    public Field(String fieldName, Object stringType) {
        name = fieldName;
    }

    public String getName() {
        return name;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dao.variable;

public class VariableDto {

    public Object getId() {
        return null;
    }

    public Object getName() {
        return null;
    }

    public Object getNumber() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dao.variable;

public class VariableDto {

    public Long getId() {
        return null;
    }

    public String getName() {
        return null;
    }

    public String getNumber() {
        return null;
    }
}

// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.edit;

public class ExecuterangePojo {

    public ExecuterangePojo setDisabledBoolean(boolean flag) {
        return this;
    }
}

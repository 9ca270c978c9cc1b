// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pageinteraction;

import java.util.List;

public class CommandParam {

    public CommandParam() {
    }

    public CommandParam(Object entityId, Object entityId2, String string, Object objects) {
    }

    public CommandParam(Object formId, String string, String string2) {
    }

    public String getOperation() {
        return null;
    }

    public List<Object> getParam() {
        return null;
    }

    public void setParam(List params) {
    }
}

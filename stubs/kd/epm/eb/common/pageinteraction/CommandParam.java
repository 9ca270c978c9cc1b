// Stand-in, not the real class: only what this project calls; a message from one page to another (source and target
// form id, operation, parameters), delivered by SubPage.sendMsg.
package kd.epm.eb.common.pageinteraction;

import java.util.List;

public class CommandParam {

    Object target;
    private String operation;
    private List<Object> param = new java.util.ArrayList<>();

    public CommandParam() {
    }

    public CommandParam(Object entityId, Object entityId2, String string, Object objects) {
        this.target = entityId2;
        this.operation = string;
        param = objects instanceof Object[] ? java.util.Arrays.asList((Object[]) objects) : java.util.Collections.singletonList(objects);
    }

    public CommandParam(Object formId, String string, String string2) {
        this.target = string;
        this.operation = string2;
    }

    public String getOperation() {
        return operation;
    }

    public List<Object> getParam() {
        return param;
    }

    public void setParam(List params) {
        param = params;
    }
}

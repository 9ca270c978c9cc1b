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

    public CommandParam(Object sourceFormId, Object targetFormId, String operation, Object params) {
        this.target = targetFormId;
        this.operation = operation;
        param = params instanceof Object[] ? java.util.Arrays.asList((Object[]) params) : java.util.Collections.singletonList(params);
    }

    public CommandParam(Object formId, String targetFormId, String operation) {
        this.target = targetFormId;
        this.operation = operation;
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
